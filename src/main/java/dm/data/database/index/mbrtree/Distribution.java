package dm.data.database.index.mbrtree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class represents a distribution of entries to two groups, a splitAxis
 * along which these groups were split and the MBRs of these groups.
 * 
 */
public final class Distribution<EntryType extends NodeEntry> {
  /**
   * The first group of entries.
   */
  private Collection<EntryType> group1;
  /**
   * The second group of entries.
   */
  private Collection<EntryType> group2;
  /**
   * The MBR of the first group of entries.
   */
  private MBR mbr1;
  /**
   * The MBR of the second group of entries.
   */
  private MBR mbr2;
  /**
   * The splitAxis along which the group of entries was split.
   */
  private final int splitAxis;

  /**
   * Creates a new distribution with given amountOfEntries and given splitAxis.
   * 
   * @param amountOfEntries
   *          the initial capacity of each group
   * @param splitAxis
   *          the splitAxis along which the group of entries was split
   */
  public Distribution(int amountOfEntries, int splitAxis) {
    group1 = new ArrayList<EntryType>(amountOfEntries);
    group2 = new ArrayList<EntryType>(amountOfEntries);
    this.splitAxis = splitAxis;
  }

  /**
   * Adds the specified entry to the first group of entries and updates the MBR
   * accordingly.
   */
  public void addToGroup1(EntryType newEntry) {
    if (mbr1 == null) {
      mbr1 = newEntry.getMBR().clone();
    } else {
      mbr1.mergeInto(newEntry.getMBR());
    }
    group1.add(newEntry);
  }

  /**
   * Adds the specified entry to the second group of entries and updates the MBR
   * accordingly.
   */
  public void addToGroup2(EntryType newEntry) {
    if (mbr2 == null) {
      mbr2 = newEntry.getMBR().clone();
    } else {
      mbr2.mergeInto(newEntry.getMBR());
    }
    group2.add(newEntry);
  }

  /**
   * Returns the overall surface of both groups of this distribution.
   * 
   * @return the overall surface of both groups of this distribution.
   */
  public double getSurface() {
    return mbr1.getSurface() + mbr2.getSurface();
  }

  /**
   * Returns the overlap in volume of both groups of this distribution.
   * 
   * @return the overlap in volume of both groups of this distribution.
   */
  public double getIntersectionVolume() {
    return mbr1.getIntersectionVolume(mbr2);
  }

  /**
   * Returns the ratio of the overlap in volume to the total volume of both groups of this distribution.
   * 
   * @return the ratio of the overlap in volume to the total volume of both groups of this distribution.
   */
  public double getRatioOfXVolume() {
    return getIntersectionVolume() / (mbr1.getVolume() + mbr2.getVolume());
  }

  /**
   * Searches the given collection for data entries and counts them. Also counts the data entries
   * intersecting the given mbr.
   * 
   * @return the amount of data entries and the amount of intersecting data entries.
   * @throws IOException 
   */
  private int[] countXingDataEntries(Collection<? extends NodeEntry> entries, MBR mbr)
      throws IOException {
    int[] numOf = new int[2];// dataEntries, xingDataEntries
    for (NodeEntry entry : entries) {
      if (entry instanceof DataNodeEntry) {
        numOf[0]++;
        if(mbr.intersects(entry.getMBR()))
        {
          numOf[1]++;
        }
      } else {
        Node node = ((DirectoryNodeEntry)entry).getNode();
        int[] v = countXingDataEntries(node.getChildEntries(), mbr);
        numOf[0] += v[0];
        numOf[1] += v[1];
      }
    }
    return numOf;
  }

  /**
   * Returns the ratio of the overlapping data entries to the number of all data entries
   * in this distribution.
   * 
   * @return the ratio of the overlapping data entries to the number of all data entries
   *         in this distribution.
   */
  public double getRatioOfDataInXVolume() throws IOException {
    MBR xMBR = mbr1.intersect(mbr2);
    if (xMBR == null) {
      return 0;
    }

    int[] numOf1 = countXingDataEntries(group1, xMBR);
    int[] numOf2 = countXingDataEntries(group2, xMBR);
    return ((double)numOf1[1] + numOf2[1]) / ((double)numOf1[0] + numOf2[0]);
  }

  /**
   * Returns the splitAxis along which the group entries was split.
   * 
   * @return the splitAxis along which the group entries was split
   */
  public int getSplitAxis() {
    return splitAxis;
  }

  /**
   * Returns the first group entries.
   * 
   * @return the first group entries.
   */
  public Collection<EntryType> getGroup1() {
    return group1;
  }

  /**
   * Returns the second group of entries.
   * 
   * @return the second group of entries.
   */
  public Collection<EntryType> getGroup2() {
    return group2;
  }

  /**
   * Returns the MBR of the first group of entries.
   * 
   * @return the MBR of the first group of entries.
   */
  public MBR getMBR1() {
    return mbr1;
  }

  /**
   * Returns the MBR of the second group of entries.
   * 
   * @return the MBR of the second group of entries.
   */
  public MBR getMBR2() {
    return mbr2;
  }

  /**
   * Sets the first group of entries. The MBR of this group is not updated.
   * 
   * @param group1
   *          The first group of entries.
   */
  public final void setGroup1(Collection<EntryType> group1) {
    this.group1 = group1;
  }

  /**
   * Sets the second group of entries. The MBR of this group is not updated.
   * 
   * @param group2
   *          The second group of entries.
   */
  public final void setGroup2(Collection<EntryType> group2) {
    this.group2 = group2;
  }

  /**
   * Sets the MBR of the first group of entries.
   * 
   * @param mbr1
   *          The MBR of the first group.
   */
  public final void setMbr1(MBR mbr1) {
    this.mbr1 = mbr1;
  }

  /**
   * Sets the MBR of the second group of entries.
   * 
   * @param mbr2
   *          The MBR of the second group.
   */
  public final void setMbr2(MBR mbr2) {
    this.mbr2 = mbr2;
  }
}
