/*
 * Loads one DICOM slice's pixel data in several ways and shows the results one at a time in an
 * applet. init fills an eleven-slot image array with a GIF icon, ImageJ's own rendering of the
 * DICOM file, eight 512×512 memory images built from differently decoded byte pairs or from
 * MadeIt.fill, and one ShortProcessor image. It also prints summed absolute differences that
 * compare these decodings with each other. paint draws the slot chosen by frame. action moves
 * frame forward or back with wrap-around, or replaces the current slot with a blurred or
 * edge-filtered copy, then repaints.
 */
package experiments.mt.io;

import ij.plugin.DICOM;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * This Applet displays images in a crude browser.  The applet
 * shows one image at a time and includes a Next button to step
 * to the next.
 */
public class CrudeImageBrowser extends Applet {
	
    private static final long serialVersionUID = -355876398984149408L;
    /**
     * Slot 0 holds the GIF, slot 1 ImageJ's DICOM image, slots 2–9 the memory-source images and
     * slot 10 the ShortProcessor image; navigation wraps on images.length.
     */
    Image [] images = new Image[11];
	/**
	 * Index of the slot that paint draws; action keeps it in the range 0 to images.length-1.
	 */
	int frame = 0;
	String filename = "C:/TEMP/Thor_Abd.__B41f_1.0__WT_1.3.12.2.1107.5.1.4.54020.30000008052220013501500001481/1.3.12.2.1107.5.1.4.54020.30000008052220013501500002209.dcm";
	Button next;
	Button previous;
	Button blur;
	Button edges;
	/* the transformations in here are not actually needed. It is only
	 * ImageJ that is necessary to display the images!
	 */
	public void init() {
		next = new Button("next =>");
		previous = new Button("<= previous");
		blur = new Button("blur");
		edges = new Button("edges");
		add(previous);
		add(next);
		add(blur);
		add(edges);
		images[0] = new ImageIcon("c:/WORK/a2_bttn_search.gif").getImage();
		System.out.println((images[0]==null));
		byte [] pixelData = null;
		try {
			pixelData = DicomGetter.getPixels(filename);
		} catch (IOException e1) {
			System.err.println("Error when trying to open pixel data");
			e1.printStackTrace();
		}
		
		
		// Each array holds one entry per two bytes of pixel data; the memory images below read 512
		// rows of 512 entries, which a 512×512 slice of 16-bit samples fills exactly.
		int [] first = new int[pixelData.length/2];
		int [] second = new int[pixelData.length/2];
		int [] even = new int[pixelData.length/2];
		int [] uneven = new int[pixelData.length/2];
		int [] sum = new int[pixelData.length/2];
		int [] posSum = new int[pixelData.length/2];
		int [] switched = new int[pixelData.length/2];
		int [] fromIMG = new int[pixelData.length/2];
		/* pixels are written top-left to bottom-right?? */
		
		/* the following is weird... I don't understand it: */
		for (int i=0; i<first.length; i++) {
			/* turns problems for negative numbers??: */
			first[i] = (byte) ((pixelData[2*i]+pixelData[2*i+1] + (2<<14))/4);
			// Unlike the other arrays, this one takes single bytes from the second half of the
			// buffer rather than from byte pairs.
			second[i] = (pixelData[pixelData.length/2+i] );
			even[i] = (pixelData[2*i] );
			uneven[i] = (pixelData[2*i+1] );
			// The byte cast keeps only the low 8 bits, where the shifted first byte contributes
			// nothing, so each entry ends up equal to uneven[i].
			sum[i] = (byte)((pixelData[2*i+0]<<8)+(pixelData[2*i+1]<<0));
			posSum[i] = (byte)((pixelData[2*i+0]+pixelData[2*i+1]+(2<<8))/4);;
			/* this is the correct way: */
			switched[i] = (short)((pixelData[2*i+1]<<8)+((pixelData[2*i+0]&0xff)<<0));
			
		}
		try {
			// init cannot throw checked exceptions, so the IOException is rethrown unchecked.
			MadeIt.fill(fromIMG);
		} catch (IOException e) {
			throw new RuntimeException("IOE", e);
		}
		
		ColorModel colorModel = this.getColorModel();
		DICOM dicom = new DICOM();
		dicom.open(filename);
		if (dicom.getWidth()==0) {
			System.err.println("sth has not worked when loading image!");
		}
		// Every memory-source and ShortProcessor image below uses the colour model of ImageJ's
		// processor, replacing the applet's own model.
		colorModel = dicom.getProcessor().getColorModel();
		images[1] = dicom.getImage();
		images[2] = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(512, 512, colorModel, first  , 0, 512));
		images[3] = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(512, 512, colorModel, second , 0, 512));
		images[4] = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(512, 512, colorModel, even   , 0, 512));
		images[5] = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(512, 512, colorModel, uneven , 0, 512));
		images[6] = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(512, 512, colorModel, sum    , 0, 512));
		images[7] = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(512, 512, colorModel, posSum , 0, 512));
		images[8] = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(512, 512, colorModel, switched, 0, 512));
		images[9] = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(512, 512, colorModel, fromIMG, 0, 512));
		long diff = 0;
		// switched decodes each pair little-endian: the second byte is the signed high byte and
		// the first is masked to 0–255. For example, bytes 0x34, 0x12 give 4660 and 0xFF, 0xFF
		// give -1.
		for (int i=0; i<switched.length; i++) {
			diff+= Math.abs(switched[i]-fromIMG[i]);
		}
		System.out.println("differences: "+diff);
		// The cast requires ImageJ to have opened the file as 16-bit; any other pixel array type
		// throws ClassCastException.
		short [] pixels = (short[])dicom.getProcessor().getPixels();
		diff = 0;
		for (int i=0; i<switched.length; i++) {
			diff+= Math.abs(pixels[i]-fromIMG[i]);
		}
		System.out.println("differences to dicom: "+diff);
		short[] sPixels = new short[pixels.length];
		try {
			MadeIt.fill(sPixels);
		} catch (IOException e) {
			throw new RuntimeException("IOE", e);
		}
		ImageProcessor ip = new ShortProcessor(512, 512, sPixels, colorModel);
		images[10] = ip.createImage();
		setSize(512, 512);
	}
	public void paint(Graphics g) {
		Image image = images[frame];
		if (image != null)
			g.drawImage(image, 0, 0, this);
		
		System.out.println("paint image "+frame);

	}
	public boolean action(Event e, Object args) {
		if( e.target == next ) {
			// Wraps forward, for example from 10 to 0.
			frame = (frame + 1) % images.length;
		}
		if( e.target == previous ) {
			frame--;
			if( frame < 0 ) {
				// Wraps backward from 0 to the last slot, 10.
				frame = images.length - 1;
			}
			// This is reachable only when images has length zero.
			if( frame < 0 ) {
				throw new IllegalArgumentException(
					"must have at least one image in \"images\".");
			}
		}
		if( e.target == blur || e.target == edges ) {
			// This is a 3×3 box blur. The nine weights of 1/9 sum to 1, so overall brightness is
			// kept.
			Kernel kernel = new Kernel(3, 3, new float[] {
				1f/9f, 1f/9f, 1f/9f, 1f/9f, 1f/9f,
				1f/9f, 1f/9f, 1f/9f, 1f/9f});
			if( e.target == edges ) {
				// These Laplacian weights sum to 0, so flat regions become 0 and only intensity
				// changes remain.
				kernel = new Kernel(3, 3, new float[] {
					0f, 1f, 0f, 1f, -4f, 1f, 0f, 1f, 0f});
			}
			BufferedImageOp op = new ConvolveOp(kernel);
			Image img = images[frame];
			BufferedImage bimage = null;
			// ConvolveOp filters only BufferedImages, so any other Image is first drawn into a new
			// opaque one.
			if (img instanceof BufferedImage ) {
				bimage = (BufferedImage)img;
			} else {
				GraphicsEnvironment ge =
					GraphicsEnvironment.getLocalGraphicsEnvironment();
				// A headless environment throws here, and the code falls back to a plain
				// TYPE_INT_RGB image.
				try {
					int transparency = Transparency.OPAQUE;
					GraphicsDevice gs = ge.getDefaultScreenDevice();
					GraphicsConfiguration gc = gs.getDefaultConfiguration();
					bimage = gc.createCompatibleImage(
						img.getWidth(null), img.getHeight(null), transparency);
				} catch (HeadlessException ex) {
				}
				if( bimage == null ) {
					int type = BufferedImage.TYPE_INT_RGB;
					bimage = new BufferedImage(img.getWidth(null),
						img.getHeight(null), type);
				}
				Graphics g = bimage.createGraphics();
				g.drawImage(img, 0, 0, null);
				g.dispose();
			}
			// The filtered copy replaces the slot, so repeated presses compound. ConvolveOp's
			// default zero-fill edge handling blackens the one-pixel border.
			images[frame] = op.filter(bimage, null);
		}
		repaint();
		// Returning true tells the AWT 1.0 event model that the event was handled.
		return true;
	}
}
