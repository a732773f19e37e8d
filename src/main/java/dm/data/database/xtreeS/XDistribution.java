/*
 * Holds one candidate split of node entries into two groups, each with a bounding MBR that widens
 * as entries are added, plus the axis the split was made along. The measures (summed surface,
 * overlap volume, overlap-to-volume ratio and the share of data entries lying in the overlap) are
 * all computed from mbr1 and mbr2. Both groups therefore need at least one entry before any
 * measure is asked for.
 */
package dm.data.database.xtreeS;

import dm.data.database.index.mbrtree.MBR;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A possible Distribution utilized by the {@link XSplitter}. Stores two groups
 * of {@link XNodeEntry}s along with their {@link MBR}s.
 * 
 * @param <EntryType>
 *            The type of the stored {@link XNodeEntry}s inside the
 *            tree.
 */
public final class XDistribution<EntryType extends XNodeEntry> {
	private Collection<EntryType> group1, group2;
	private MBR mbr1, mbr2;
	/**
	 * Only stored and returned; no method here reads it.
	 */
	private final int splitAxis;

	public XDistribution(int initalCapacity, int splitAxis) {
		group1 = new ArrayList<EntryType>(initalCapacity);
		group2 = new ArrayList<EntryType>(initalCapacity);
		this.splitAxis = splitAxis;
	}

	public void addToGroup1(EntryType node) {
		// The first entry starts the group box from a clone of its MBR, and later entries widen
		// that box through mergeInto.
		if (mbr1 == null)
			mbr1 = node.getMBR().clone();
		else
			mbr1.mergeInto(node.getMBR());

		group1.add(node);
	}

	public void addToGroup2(EntryType node) {
		if (mbr2 == null)
			mbr2 = node.getMBR().clone();
		else
			mbr2.mergeInto(node.getMBR());

		group2.add(node);
	}

	public double getSurface() {
		return mbr1.getSurface() + mbr2.getSurface();
	}

	public double getIntersectionVolume() {
		return mbr1.getIntersectionVolume(mbr2);
	}

	public double getRatioOfXVolume() {
		// For example, an overlap of 2 with group volumes 4 and 6 gives 2 / 10 = 0.2.
		return getIntersectionVolume() / (mbr1.getVolume() + mbr2.getVolume());
	}

	/**
	 * Returns {data entries seen, data entries whose MBR intersects mbr}. It descends recursively
	 * into the child entries of each directory entry's node, so every leaf-level entry below the
	 * group is counted.
	 */
	private int[] countXingDataEntries(Collection<? extends XNodeEntry> entries,
			MBR mbr) throws IOException {
		int[] numOf = new int[2];
		for (XNodeEntry entry : entries) {
			if (entry instanceof XDataNodeEntry) {
				numOf[0]++;
				if (mbr.intersects(entry.getMBR()))
					numOf[1]++;
			} else {
				// Any entry that is not a data entry is treated as a directory entry.
				XNode node = ((XDirectoryNodeEntry) entry).getNode();
				int[] v = countXingDataEntries(node.getChildEntries(), mbr);
				numOf[0] += v[0];
				numOf[1] += v[1];
			}
		}
		return numOf;
	}

	public double getRatioOfDataInXVolume() throws IOException {
		MBR xMBR = mbr1.intersect(mbr2);
		// With no overlap between the two boxes the share is 0.0, and no subtree is walked.
		if (xMBR == null)
			return 0.0;
		else {
			int[] numOf1 = countXingDataEntries(group1, xMBR);
			int[] numOf2 = countXingDataEntries(group2, xMBR);
			// For example, 3 of 4 data entries intersecting in group 1 and 1 of 6 in group 2 gives
			// 4 / 10 = 0.4.
			return ((double) numOf1[1] + numOf2[1]) / ((double) numOf1[0] + numOf2[0]);
		}

	}

	public int getSplitAxis() {
		return splitAxis;
	}

	public Collection<EntryType> getGroup1() {
		return group1;
	}

	public Collection<EntryType> getGroup2() {
		return group2;
	}

	public MBR getMBR1() {
		return mbr1;
	}

	public MBR getMBR2() {
		return mbr2;
	}

	public final void setGroup1(Collection<EntryType> group1) {
		this.group1 = group1;
	}

	public final void setGroup2(Collection<EntryType> group2) {
		this.group2 = group2;
	}

	public final void setMbr1(MBR mbr1) {
		this.mbr1 = mbr1;
	}

	public final void setMbr2(MBR mbr2) {
		this.mbr2 = mbr2;
	}
}
