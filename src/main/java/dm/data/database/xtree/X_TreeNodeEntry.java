/*
 * Abstract X-tree entry holding a bounding rectangle and a counter-made id; equality compares ids
 * only, and printing shows the rectangle.
 */
package dm.data.database.xtree;

import java.io.Serializable;

@SuppressWarnings("serial")
public abstract class X_TreeNodeEntry implements Serializable {

	private static int counter = 1;

	protected X_TreeNodeEntry() {
		// The first entry created gets the id X_TreeNodeEntry_1, the next X_TreeNodeEntry_2, and
		// so on.
		this.id = "X_TreeNodeEntry"+"_" + (counter++);
	}

	protected MinBoundingRect mbr;

	protected String id;

	public boolean equals(Object o) {
		X_TreeNodeEntry entry = (X_TreeNodeEntry) o;
		return this.id.equals(entry.id);
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(mbr + "\n");
		return s.toString();
	}

	public String toString1() {
		return id;
	}


}
