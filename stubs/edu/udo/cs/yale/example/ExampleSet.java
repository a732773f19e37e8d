package edu.udo.cs.yale.example;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for ExampleSet of YALE 3, which is not served: the rows of a memory
 * example table with regular attributes, a label and a predicted label
 * ("prediction").
 */
public class ExampleSet implements Iterable<Example> {

	private final MemoryExampleTable table;
	private final List<Attribute> regular;
	private final Attribute label;
	private Attribute predictedLabel;

	ExampleSet(MemoryExampleTable table, List<Attribute> regular, Attribute label, Attribute predictedLabel) {
		this.table = table;
		this.regular = regular;
		this.label = label;
		this.predictedLabel = predictedLabel;
	}

	public List<Attribute> getRegularAttributes() {
		return regular;
	}

	public Attribute getLabel() {
		return label;
	}

	public int size() {
		return table.rows.size();
	}

	/** the predicted label, created in the table like the given label if not there yet */
	public Attribute createPredictedLabel(Attribute trainLabel) {
		if (predictedLabel == null) {
			predictedLabel = trainLabel.copyType("prediction");
			table.addAttribute(predictedLabel);
		}
		return predictedLabel;
	}

	public Attribute getAttribute(String name) {
		for (Attribute a : regular)
			if (a.getName().equals(name))
				return a;
		if (label != null && label.getName().equals(name))
			return label;
		if (predictedLabel != null && predictedLabel.getName().equals(name))
			return predictedLabel;
		return null;
	}

	public Iterator<Example> iterator() {
		final Iterator<DoubleArrayDataRow> rows = table.rows.iterator();
		return new Iterator<Example>() {
			public boolean hasNext() {
				return rows.hasNext();
			}

			public Example next() {
				return new Example(rows.next());
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
