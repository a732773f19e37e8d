/*
 * Loads the first slice of an image volume, copies it into an ARGB BufferedImage, saves that as
 * test.png, then runs Phog3.makePhog on it with several pairs of integer arguments and six bins.
 * Each result is scaled by 100000 and printed with its length, that length divided by the bin
 * count, and its semicolon-joined values. The first three calls use the Phog3 instance's default
 * quantiles and the rest run after setQuantiles, so reordering calls changes which quantiles each
 * output reflects.
 */
package experiments.mt;

import dm.data.volume.IMGVolume;

import experiments.fg.Phog3;

import ir.beldelix.ArrayUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

public class PhogTest {

	public static void main(String[] args) throws IOException {
		Phog3 p = new Phog3();
		
		IMGVolume iv = new IMGVolume("J:/mnt/medico/images/MHD/batch_0802/23000FZRN7/Volume/23000FZRN7.0000075224.2.1.img");
		Image img = iv.getSlice(0);
		int[] dim = iv.getDimension();
		// Sized from the volume's first two dimensions, so drawing the slice at the origin gives
		// makePhog a BufferedImage to read.
		BufferedImage bi = new BufferedImage(dim[0],dim[1],BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bi.createGraphics();
		g2d.drawImage(img, 0, 0, null);
		g2d.dispose();
		ImageIO.write(bi, "png", new File("test.png"));
		
		int bins = 6;
		
		double[] d = p.makePhog(0, 0, bins, bi);
		ArrayUtils.mul(d, 100000d);
		// Integer division: with 6 bins, a result of 126 values prints as 21 regions.
		System.out.println("bins "+d.length+"; regions "+d.length/bins);
		// Locale.US keeps the decimal separator a dot whatever the default locale is, so the
		// semicolon-joined values stay machine readable.
		System.out.println(ArrayUtils.join(d, ";", "%.10f", Locale.US));
				
		d = p.makePhog(2, 2, bins, bi);
		ArrayUtils.mul(d, 100000d);
		System.out.println("bins "+d.length+"; regions "+d.length/bins);
		System.out.println(ArrayUtils.join(d, ";", "%.10f", Locale.US));
		
		d = p.makePhog(1, 1, bins, bi);
		ArrayUtils.mul(d, 100000d);
		System.out.println("bins "+d.length+"; regions "+d.length/bins);
		System.out.println(ArrayUtils.join(d, ";", "%.2f", Locale.US));
		
		// Changes state held by the Phog3 instance; every later makePhog call here uses these
		// quantiles.
		p.setQuantiles(new double[]{0.0d,0.5d,1.0d});
		
		d = p.makePhog(1, 1, bins, bi);
		ArrayUtils.mul(d, 100000d);
		System.out.println("bins "+d.length+"; regions "+d.length/bins);
		System.out.println(ArrayUtils.join(d, ";", "%.2f", Locale.US));
		
		d = p.makePhog(0, 0, bins, bi);
		ArrayUtils.mul(d, 100000d);
		System.out.println("bins "+d.length+"; regions "+d.length/bins);
		System.out.println(ArrayUtils.join(d, ";", "%.4f", Locale.US));
		
		d = p.makePhog(2, 2, bins, bi);
		ArrayUtils.mul(d, 100000d);
		System.out.println("bins "+d.length+"; regions "+d.length/bins);
		System.out.println(ArrayUtils.join(d, ";", "%.5f", Locale.US));
		
		d = p.makePhog(2, 3, bins, bi);
		ArrayUtils.mul(d, 100000d);
		System.out.println("bins "+d.length+"; regions "+d.length/bins);
		System.out.println(ArrayUtils.join(d, ";", "%.8f", Locale.US));
		
		d = p.makePhog(0, 4, bins, bi);
		ArrayUtils.mul(d, 100000d);
		System.out.println("bins "+d.length+"; regions "+d.length/bins);
		System.out.println(ArrayUtils.join(d, ";", "%.10f", Locale.US));
		
		d = p.makePhog(3, 4, bins, bi);
		ArrayUtils.mul(d, 100000d);
		System.out.println("bins "+d.length+"; regions "+d.length/bins);
		System.out.println(ArrayUtils.join(d, ";", "%.10f", Locale.US));
		
		d = p.makePhog(0, 2, bins, bi);
		ArrayUtils.mul(d, 100000d);
		System.out.println("bins "+d.length+"; regions "+d.length/bins);
		System.out.println(ArrayUtils.join(d, ";", "%.10f", Locale.US));
		
		System.out.println("DONE");
	}	
}
