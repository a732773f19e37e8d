/*
 * Pairs a z-value with its level, one bit per level, so that values of different resolutions can
 * be compared, subtracted and converted by shifting.
 */
package dm.data.database.filterDBs;

import java.math.BigInteger;

public class ZValue implements Comparable<ZValue> {
	
	public BigInteger decimalValue;
	public int level;
	
	public ZValue(BigInteger decimalValue, int level) {
		this.decimalValue = decimalValue;
		this.level = level;
	}

	/**
	 * Compares both at the coarser level by shifting the finer value right; [5,3] against [2,2]
	 * shifts 5 to 2 and returns 0, while equals also needs equal levels.
	 */
	public int compareTo(ZValue o) {
		int l = level;
		if (l>o.level)
			l=o.level;
		BigInteger i1 = decimalValue.shiftRight(level-l);
		BigInteger i2 = o.decimalValue.shiftRight(o.level-l);
		return i1.compareTo(i2);
	}
	
	public int hashCode() {
		return decimalValue.hashCode();
	}

	public boolean equals(Object obj) {
		ZValue zv = (ZValue)obj;
		if (level == zv.level &&
				decimalValue.equals(zv.decimalValue))
			return true;
		return false;
	}
	
	/**
	 * Shifts both values to maxLevel first, then subtracts.
	 */
	public BigInteger subtract(ZValue zv, int maxLevel) {
		BigInteger i1 = decimalValue;
		if (level<maxLevel) i1 = decimalValue.shiftLeft(maxLevel-level);
		else if (maxLevel<level) i1 = decimalValue.shiftRight(level-maxLevel);
		BigInteger i2 = zv.decimalValue;
		if (zv.level<maxLevel) i2 = zv.decimalValue.shiftLeft(maxLevel-zv.level);
		else if (maxLevel<zv.level) i2 = zv.decimalValue.shiftRight(zv.level-maxLevel);
		return i1.subtract(i2);
	}
	
	public ZValue toLevel(int nextLevel) {
		BigInteger i = decimalValue;
		if (level<nextLevel) i = decimalValue.shiftLeft(nextLevel-level);
		else if (nextLevel<level) i = decimalValue.shiftRight(level-nextLevel);
		return new ZValue(i,nextLevel);
	}
	
	public String toString() {
		return "["+decimalValue+","+level+"]";
	}
}
