/*
 * Opens one DICOM slice with ImageJ's DICOM reader and prints its size. It then prints pixels
 * sampled through several access paths, so their results can be compared. Next come the first and
 * last 100 raw samples, then a histogram of every raw value. Every pixel read below depends on the
 * run call having decoded the stream first.
 */
package experiments.mt.io;

import ij.ImagePlus;
import ij.plugin.DICOM;
import ij.process.ImageProcessor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CmpWithDICOM {

	public static void main(String[] args) throws FileNotFoundException {
		String fn = "C:/TEMP/Thor_Abd.__B41f_1.0__WT_1.3.12.2.1107.5.1.4.54020.30000008052220013501500001481/1.3.12.2.1107.5.1.4.54020.30000008052220013501500002209.dcm";
		DICOM d = new DICOM(new BufferedInputStream(new FileInputStream(fn)));
		// Decodes the stream given to the constructor into this image; the size and pixel reads
		// below depend on it.
		d.run("DICOM");
		System.out.println("w="+d.getWidth()+", h="+d.getHeight());
		
		int [] p = d.getPixel(0, 0);
		System.out.println("p: "+Arrays.toString(p));
		
		ImagePlus ip = d.createImagePlus();
		// ImagePlus.getPixel returns a four-element array; for a grey image only the first entry
		// carries the value.
		p = ip.getPixel(d.getWidth()-1, d.getHeight()-1);
		System.out.println("p: "+Arrays.toString(p));
		
		p = ip.getPixel(d.getWidth()/4, d.getHeight()/2);
		System.out.println("p: "+Arrays.toString(p));
		// Integer division runs before the multiply, so a width of 510 gives 127*3 = 381, not 382.
		p = ip.getPixel(d.getWidth()/4*3, d.getHeight()/2);
		System.out.println("p: "+Arrays.toString(p));
		p = ip.getPixel(d.getWidth()/2, d.getHeight()/4);
		System.out.println("p: "+Arrays.toString(p));
		p = ip.getPixel(d.getWidth()/2, d.getHeight()/4*3);
		System.out.println("p: "+Arrays.toString(p));
		
		p = ip.getPixel(d.getWidth()/3, d.getHeight()/3);
		System.out.println("p: "+Arrays.toString(p));
		
		
		d.getImage();
		ImageProcessor ipr = d.getProcessor();
		// get returns the stored value without calibration, unlike getPixelValue below.
		int pixel = ipr.get(0, 0);
		System.out.println("pixel: "+pixel);
		pixel = ipr.get(100, 100);
		System.out.println("pixel: "+pixel);
		pixel = ipr.get(0,200);
		System.out.println("pixel: "+pixel);
		pixel = ipr.get(200,0);
		System.out.println("pixel: "+pixel);
		pixel = ipr.get(400,400);
		System.out.println("pixel: "+pixel);
		pixel = ipr.get(d.getWidth()-1, d.getHeight()-1);
		System.out.println("pixel: "+pixel);
		for (int i=0; i<100; i++) {
		    pixel = ipr.get(i, 0);
		    System.out.println("p("+i+",0): "+pixel);
		}
		for (int i=0; i<100; i++) {
		    pixel = ipr.get(0, i);
		    System.out.println("p(0,"+i+"): "+pixel);
		}
		int [] col = new int[d.getHeight()];
		ipr.getColumn(0, 0, col, d.getHeight());
		System.out.println("col0: "+Arrays.toString(col));
		for (int i=0; i<100; i++) {
		    // getf takes a flat row-major index, so indices 0 to 99 lie along row 0 as long as the
		    // width is at least 100.
		    float f = ipr.getf(i);
		    System.out.println("f["+i+"]: "+f);
		}
		
		System.out.println("16,0: "+ipr.getPixelValue(16, 0));
		System.out.println(ipr.getColorModel().toString());
		System.out.println(ipr.getColorModel().getColorSpace().getType()+" = RGB???");
		ipr.getPixel(16, 0, p);
		System.out.println("16,0: "+Arrays.toString(p));
		int [] dat = new int[100];
		for (int i=0; i<100; i++) {
		    // Despite the r label, each call fills dat with the first 100 rows of column i.
		    ipr.getColumn(i, 0, dat, 100);
		    System.out.println("r["+i+"]: "+Arrays.toString(dat));
		}
		
		System.out.println("now: first 100 pixels:");
		// The cast holds only for a 16-bit processor; any other bit depth throws
		// ClassCastException here.
		short [] pixels = (short [])ipr.getPixels();
		for (int j=0; j<100; j++) {
		    System.out.print(" "+pixels[j]);
		}
		System.out.println("\nlast 100 pixels:");
		// Walks backwards from the end, so the last pixel prints first; the image needs at least
		// 100 pixels.
		for (int j=pixels.length-1; j>=pixels.length-100; j--) {
		    System.out.print(" "+pixels[j]);
		}
		
		System.out.println("\nhistogram:");
		
		Map<Short,Long> hist = new TreeMap<Short, Long>();
		// ImageJ keeps 16-bit samples unsigned inside signed shorts, so values above 32767 show up
		// as negative keys, which the TreeMap sorts first.
		for (int i=0; i<pixels.length; i++) {
		    Long varI = hist.get(pixels[i]);
		    if (varI==null) {
		        hist.put(pixels[i], new Long(1));
		    } else {
		        hist.put(pixels[i], varI+1);
		    }
		}
		for (Iterator<Map.Entry<Short, Long>> iterator = hist.entrySet()
				.iterator(); iterator.hasNext();) {
			Map.Entry<Short, Long> e = iterator.next();
			System.out.println(String.format("%5d: %10d",e.getKey(), e.getValue()));
		}
		// Checks that the flat array holds exactly one sample per pixel.
		System.out.println("length = "+pixels.length+" ==? "+d.getWidth()*d.getHeight());
	}

}
