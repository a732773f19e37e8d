/*
 * Turns images into pixel-value feature rows, either as ARFF lines written through the base writer
 * or as an in-memory vector from a rescaled image. Both paths walk pixels column by column, with x
 * outer and y inner. They emit three channel values per pixel in RGB mode or one rounded intensity
 * otherwise.
 */
package dm.data.generator;

import dm.data.featureVector.FeatureVector;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import ir.beldelix.tools.Zeit;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;

public class ThumbnailsWriter extends ArffWriter {
	
	protected int dimension;
	protected boolean rgb;
	
	public ThumbnailsWriter(boolean rgb, int dimension) {
		this.rgb = rgb;
		this.dimension = dimension;
		// In RGB mode each pixel yields three values, so 256 pixels give 768 attributes in the
		// header.
		if (this.rgb)
			this.dimension = this.dimension * 3;
	}

	@Override
	public void writeHeader(BufferedWriter out, int numberOfClasses) throws IOException {
		out.write(ir.beldelix.ArffWriter.arffHeader(numberOfClasses, dimension));
	}

	@Override
	public void writeObject(BufferedWriter out, File file, int classLabel) throws IOException {
		Image img = ImageIO.read(file);
		
		ImageProcessor cp = new ColorProcessor(img);
		String filename = getID(file.getAbsolutePath());
		out.write(filename);
		
		int[] pixel = new int[3];
		// Row layout: ID, then pixel values in column-major order, then the class label.
		for (int i = 0; i < cp.getWidth(); i++) {
			for (int j = 0; j < cp.getHeight(); j++) {
				if (rgb) {
					cp.getPixel(i, j, pixel);
					for (int k = 0; k < 3; k++)
						out.write(String.valueOf(ARFF_SEPARATOR) + pixel[k]);
				} else
					out.write(String.valueOf(ARFF_SEPARATOR) + Math.round(cp.getPixelValue(i, j)));
			}
		}
		
		out.write(String.valueOf(ARFF_SEPARATOR) + classLabel);
		out.newLine();
	}
	
	public static FeatureVector getThumbnailVector(Image image, int width, int height, boolean rgb, int type) {
		BufferedImage thumb = new BufferedImage(width, height, type);
		Graphics2D g2d = thumb.createGraphics();
        // Bilinear interpolation smooths the rescale; drawImage stretches the whole image to width
        // by height regardless of aspect ratio.
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(image, 0, 0, width, height, null);
        g2d.dispose();
		
        ImageProcessor cp = new ColorProcessor(thumb);
        // Pixel (i, j), channel k, goes to index (i * height + j) * 3 + k; in a 16x16 RGB
        // thumbnail, pixel (1, 2) channel 0 lands at 54.
        double[] values = new double[width * height * (rgb?3:1)];
        
		int[] pixel = new int[3];
		for (int i = 0; i < cp.getWidth(); i++) {
			for (int j = 0; j < cp.getHeight(); j++) {
				if (rgb) {
					cp.getPixel(i, j, pixel);
					for (int k = 0; k < 3; k++)
						values[(i * height + j) * 3 + k] = pixel[k];
				} else
					values[i * height + j] = Math.round(cp.getPixelValue(i, j));
			}
		}
		
		return new FeatureVector("", values);
	}
	
	public static void main(String[] args) throws IOException {
		ArffWriter tw = new ThumbnailsWriter(true, 256);
		Date jetzt = new Date();
		tw.write("P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/thumbnails16x16_debug.arff", 
			"P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Thumbnails/16x16/");
		System.out.println("took " + Zeit.wieLange(jetzt));
	}
}
