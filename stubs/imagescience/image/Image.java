package imagescience.image;

import ij.ImagePlus;
import ij.process.ImageProcessor;

/**
 * Stand-in for Image of the imagescience library (E. Meijering), which is not
 * served: a 2D image held in an ImageJ processor. Only the members used by
 * ir.Seldenex.phog.CannyWrapper.
 */
public abstract class Image {

	ImageProcessor ip;

	Image(ImageProcessor ip) {
		this.ip = ip;
	}

	/** Wraps the processor of the given image, without copying it. */
	public static Image wrap(ImagePlus imp) {
		return new Image(imp.getProcessor()) {};
	}

	/** Returns an ImagePlus showing the data of this image. */
	public ImagePlus imageplus() {
		return new ImagePlus("", ip);
	}
}
