/*
 * Moves images into and out of an ImagePanel by drag and drop. canImport accepts a drop offering
 * the custom polygon flavour, a file list or a plain image. importData reads the image and polygon
 * and puts both on the target panel. createTransferable exports the panel's current image and
 * polygon, and only copy drags are allowed.
 */
package ir.brarezo;

import ir.beldelix.ArrayUtils;

import java.awt.Polygon;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

@SuppressWarnings("serial")
class ImageTransferHandler extends TransferHandler {
	private final Logger logger = Logger
			.getLogger(ImagePanel.class.getName());

	private final DataFlavor[] types = { ImagePolygonTransferable.POLY_FLAVOR,
			DataFlavor.javaFileListFlavor, DataFlavor.imageFlavor };

	@Override
	public boolean canImport(TransferSupport support) {
		for (DataFlavor f : types) {
			if (ArrayUtils.indexOf(support.getDataFlavors(), f) >= 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support))
			return false;
		try {
			// Any exception, including a failed cast when the target is not an ImagePanel or the
			// data is not a BufferedImage, is logged and the drop reports failure.
			ImagePanel tc = (ImagePanel) support.getComponent();
			BufferedImage img = getImg(support.getTransferable());
			Polygon poly = getPoly(support.getTransferable());

			// Both values are always set, so dropping a plain image or file clears any polygon the
			// panel showed.
			tc.setImage(img);
			tc.setPolygon(poly).repaint();
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "DND Error", e);
			return false;
		}
	}

	private Polygon getPoly(Transferable t) throws UnsupportedFlavorException,
			IOException {
		if (t.isDataFlavorSupported(ImagePolygonTransferable.POLY_FLAVOR))
			return (Polygon) t
					.getTransferData(ImagePolygonTransferable.POLY_FLAVOR);
		else
			return null;
	}

	private BufferedImage getImg(Transferable t)
			throws UnsupportedFlavorException, IOException {
		// The image flavour takes precedence over a file list. From a list only the first file is
		// read, and an empty list gives null, which leaves the panel without an image.
		if (t.isDataFlavorSupported(DataFlavor.imageFlavor))
			return (BufferedImage) t.getTransferData(DataFlavor.imageFlavor);
		else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			List<File> list = (List<File>) t
					.getTransferData(DataFlavor.javaFileListFlavor);
			if (list.size() > 0) {
				return ImageIO.read(list.get(0));
			}
		}
		return null;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		return new ImagePolygonTransferable((ImagePanel) c);
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY;
	}

}
