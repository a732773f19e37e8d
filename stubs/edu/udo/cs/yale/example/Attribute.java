package edu.udo.cs.yale.example;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Attribute of YALE 3, which is not served: a named column of an
 * example table, nominal (values are indices into the mapped strings) or
 * numerical. Only the members used by dm.algorithms.yale.
 */
public class Attribute {

	private final String name;
	private final int valueType;
	private final List<String> mapping = new ArrayList<String>();
	int tableIndex = -1;

	Attribute(String name, int valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	public String getName() {
		return name;
	}

	public boolean isNominal() {
		return valueType == AttributeFactory.NOMINAL;
	}

	/** maps the value to its index, adding it if new */
	public int mapString(String value) {
		int index = mapping.indexOf(value);
		if (index < 0) {
			mapping.add(value);
			index = mapping.size() - 1;
		}
		return index;
	}

	/** the index of the positive class of a binominal attribute: the second mapped value */
	public int getPositiveIndex() {
		return 1;
	}

	/** the index of the negative class of a binominal attribute: the first mapped value */
	public int getNegativeIndex() {
		return 0;
	}

	Attribute copyType(String newName) {
		Attribute a = new Attribute(newName, valueType);
		a.mapping.addAll(mapping);
		return a;
	}
}
