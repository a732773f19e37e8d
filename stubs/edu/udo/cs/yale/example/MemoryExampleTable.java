package edu.udo.cs.yale.example;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MemoryExampleTable of YALE 3, which is not served: data rows in
 * memory, the columns given by the attributes.
 */
public class MemoryExampleTable {

	final List<Attribute> attributes = new ArrayList<Attribute>();
	final List<DoubleArrayDataRow> rows = new ArrayList<DoubleArrayDataRow>();

	public MemoryExampleTable(List<Attribute> attributes) {
		for (Attribute a : attributes)
			addAttribute(a);
	}

	void addAttribute(Attribute a) {
		a.tableIndex = this.attributes.size();
		this.attributes.add(a);
	}

	public void addDataRow(DoubleArrayDataRow row) {
		rows.add(row);
	}

	/**
	 * an example set of all rows; the given special attributes (each may be
	 * null) are left out of the regular ones.
	 */
	public ExampleSet createCompleteExampleSet(Attribute label, Attribute predictedLabel, Attribute weight,
			Attribute id) {
		List<Attribute> regular = new ArrayList<Attribute>();
		for (Attribute a : attributes)
			if (a != label && a != predictedLabel && a != weight && a != id)
				regular.add(a);
		return new ExampleSet(this, regular, label, predictedLabel);
	}
}
