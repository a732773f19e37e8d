package ir.Seldenex.ixbelix;

import java.io.Serializable;

/** helper class for inverted file and ranking; represents an Object with a double value
*/
public class Tuple implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public Object object;
	public double value;
	
	public Tuple(Object object, double value)
	{
		this.object = object;
		this.value  = value;
	}	
}
