/*
 * Reads a raw file of little-endian 16-bit samples, up to one 512 by 512 slice. The samples go
 * either into a caller's array or into a histogram of values printed in ascending order. Each
 * method opens the file itself and stops after 512*512 samples or at end of file, whichever comes
 * first.
 */
package experiments.mt.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class MadeIt {
	/* reads a little-endian short */
	public static final short readShort(InputStream in) throws IOException {
        // The first byte read is the low one: bytes 0x34 then 0x12 give 0x1234 = 4660. If either
        // read returns -1 the OR is negative and EOFException is thrown.
        int ch2 = in.read();
        int ch1 = in.read();
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        return (short) ((ch1 << 8) + (ch2 << 0));
    }

	public static void fill(int [] pixels) throws IOException {
		String filename = "C:/TEMP/MHT/new/Volume/23000AA0YI.0004566444.9.1.img";
		BufferedInputStream is = 
			new BufferedInputStream(
				new FileInputStream(
						new File(filename)));
		Map<Short,Long> hist = new TreeMap<Short, Long>();
		int stop = 512*512;
		int now=0;
		// pixels needs at least 262144 entries; the assert checks this only when assertions are
		// enabled. Each short is sign-extended into the int, so 0xFFFF is stored as -1.
		assert pixels.length==stop;
		// A file shorter than a slice ends the loop through EOFException, leaving the remaining
		// entries untouched.
		try {
			for (;;) {
				short s = readShort(is);
				pixels[now] = s;
				
				if (++now==stop) {
					break;
				}
			}
		} catch (EOFException e) {
			
		}
	}
	
	public static void fill(short [] pixels) throws IOException {
		String filename = "C:/TEMP/MHT/new/Volume/23000AA0YI.0004566444.9.1.img";
		BufferedInputStream is = 
			new BufferedInputStream(
				new FileInputStream(
						new File(filename)));
		Map<Short,Long> hist = new TreeMap<Short, Long>();
		int stop = 512*512;
		int now=0;
		// Same as the int version, but the raw shorts are stored unchanged.
		assert pixels.length==stop;
		try {
			for (;;) {
				short s = readShort(is);
				pixels[now] = s;
				
				if (++now==stop) {
					break;
				}
			}
		} catch (EOFException e) {
			
		}
	}
	
	public static void main(String[] args) throws IOException {
		String filename = "C:/TEMP/MHT/new/Volume/23000AA0YI.0004566444.9.1.img";
		BufferedInputStream is = 
			new BufferedInputStream(
				new FileInputStream(
						new File(filename)));
		Map<Short,Long> hist = new TreeMap<Short, Long>();
		int stop = 512*512;
		int now=0;
		try {
			for (;;) {
				short s = readShort(is);
				Long count = hist.get(s);
				if (count==null) {
					hist.put(s, new Long(1));
				} else {
					hist.put(s, count+1);
				}
				
				if (++now==stop) {
					break;
				}
			}
		} catch (EOFException e) {
		}

		for (Iterator<Map.Entry<Short, Long>> iterator = hist.entrySet()
				.iterator(); iterator.hasNext();) {
			Map.Entry<Short, Long> e = iterator.next();
			// Keys are signed shorts, so negative values print before positive ones.
			System.out.println(String.format("%5d: %10d",e.getKey(), e.getValue()));
		}
	}
}
