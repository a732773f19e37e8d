package ir.garnevik.other;

/**
 * One descriptor of an image: its name ("type" or "type_variant") and values.
 */
public class DescriptorInfo {
	public String name;
	public double[] data;

	public DescriptorInfo(String name, double[] data) {
		this.name = name;
		this.data = data;
	}
}
