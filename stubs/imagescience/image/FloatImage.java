package imagescience.image;

import ij.process.FloatProcessor;

/**
 * Stand-in for FloatImage of the imagescience library, which is not served:
 * an image with float elements.
 */
public class FloatImage extends Image {

	/** Creates a float copy of the given image. */
	public FloatImage(Image image) {
		super(image.ip.duplicate().convertToFloat());
	}

	/** Wraps the given float processor. */
	public FloatImage(FloatProcessor fp) {
		super(fp);
	}
}
