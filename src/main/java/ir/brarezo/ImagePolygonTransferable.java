/*
 * Carries an image, and optionally a polygon, out of an ImagePanel during drag and drop. It offers
 * the standard image flavour and a custom flavour. getTransferData returns the polygon or the
 * image depending on which is requested. Both values are fixed when the object is built.
 */
package ir.brarezo;

import ir.beldelix.ArrayUtils;

import java.awt.Polygon;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

class ImagePolygonTransferable implements Transferable {

	/**
	 * Calls getPolyFlavor directly because POLY_FLAVOR, declared below, is still null while this
	 * array is initialised.
	 */
	public final static DataFlavor[] flavours = { DataFlavor.imageFlavor,
			getPolyFlavor() };

	public final static DataFlavor POLY_FLAVOR = getPolyFlavor();
	private final BufferedImage image;
	private final Polygon polygon;

	ImagePolygonTransferable(ImagePanel ip) {
		image = ip.getImage();
		polygon = ip.getPolygon();
	}

	/**
	 * Builds the image-only form, for which requesting the polygon flavour returns null.
	 */
	ImagePolygonTransferable(BufferedImage img) {
		image = img;
		polygon = null;
	}

	private static DataFlavor getPolyFlavor() {
		return new DataFlavor("my/own; class=java.awt.Image", "Image+Polygon");
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);

		if (flavor.equals(POLY_FLAVOR))
			return polygon;
		else if (flavor.equals(DataFlavor.imageFlavor))
			return image;
		else
			// should not happen
			return image;

	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavours;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (ArrayUtils.indexOf(flavours, flavor) > -1)
			return true;
		else
			return false;

	}

}
