package edu.udo.cs.yale.example;

/**
 * Stand-in for AttributeFactory of YALE 3, which is not served. The value types
 * are those of YALE's Ontology: 1 nominal, 4 real.
 */
public class AttributeFactory {

	public static final int NOMINAL = 1;
	public static final int REAL = 4;

	public static Attribute createAttribute(String name, int valueType) {
		return new Attribute(name, valueType);
	}
}
