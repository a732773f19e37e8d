package dm.util;

import java.io.File;
import java.util.Comparator;

/**
 * Compares files by their names in natural order: sequences of digits are
 * compared by their numerical value, all other characters case-insensitively.
 * Thus "slice2.dcm" is sorted before "slice10.dcm", which keeps e.g. the
 * slices of a DICOM series in their correct order.
 * <p>
 * Names that are equal in natural order (e.g. "img01" and "img1") are ordered
 * by their plain string order, and finally by their full paths, so that the
 * ordering is consistent with {@link File#equals(Object)}.
 */
public class FilenameComparator implements Comparator<File> {

	@Override
	public int compare(File f1, File f2) {
		String n1 = f1.getName();
		String n2 = f2.getName();

		int c = compareNatural(n1, n2);
		if (c != 0)
			return c;
		c = n1.compareTo(n2);
		if (c != 0)
			return c;
		return f1.compareTo(f2);
	}

	/**
	 * Compares the two strings in natural order.
	 */
	private static int compareNatural(String s1, String s2) {
		int i1 = 0, i2 = 0;
		int len1 = s1.length(), len2 = s2.length();

		while (i1 < len1 && i2 < len2) {
			char c1 = s1.charAt(i1);
			char c2 = s2.charAt(i2);

			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				// read both numbers
				int end1 = i1, end2 = i2;
				while (end1 < len1 && Character.isDigit(s1.charAt(end1)))
					end1++;
				while (end2 < len2 && Character.isDigit(s2.charAt(end2)))
					end2++;

				// skip leading zeros
				int start1 = i1, start2 = i2;
				while (start1 < end1 - 1 && Character.digit(s1.charAt(start1), 10) == 0)
					start1++;
				while (start2 < end2 - 1 && Character.digit(s2.charAt(start2), 10) == 0)
					start2++;

				// the number with more significant digits is larger
				int digits1 = end1 - start1, digits2 = end2 - start2;
				if (digits1 != digits2)
					return digits1 < digits2 ? -1 : 1;
				for (int k = 0; k < digits1; k++) {
					int d1 = Character.digit(s1.charAt(start1 + k), 10);
					int d2 = Character.digit(s2.charAt(start2 + k), 10);
					if (d1 != d2)
						return d1 < d2 ? -1 : 1;
				}
				i1 = end1;
				i2 = end2;
			} else {
				if (c1 != c2) {
					char u1 = Character.toLowerCase(Character.toUpperCase(c1));
					char u2 = Character.toLowerCase(Character.toUpperCase(c2));
					if (u1 != u2)
						return u1 < u2 ? -1 : 1;
				}
				i1++;
				i2++;
			}
		}
		// the shorter remainder comes first
		return (len1 - i1) - (len2 - i2);
	}
}
