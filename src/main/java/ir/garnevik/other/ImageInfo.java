/*
 * Holds a minimum and a maximum float value as one pair.
 */
package ir.garnevik.other;

public class ImageInfo {
	public float minVal;
	public float maxVal;
	
	public ImageInfo(float min, float max) {
		minVal = min;
		maxVal = max;
	}
}
