/*
 * Builds normalized color histograms from images and writes them as ARFF data. main walks each
 * subfolder of an image root and reads every image twice: the 3-bin histogram goes to one output
 * file and the 12-bin histogram to a second one. An image that throws anywhere inside the try
 * block is skipped. Both histograms classify each pixel by its dominant RGB channel, with red at
 * index 0, green at 1 and blue at 2. Counts are then divided by the pixel count, so entries are
 * fractions of the image.
 */
package ir.garnevik;

import dm.data.featureVector.FeatureVector;

import ir.beldelix.ArffWriter;
import ir.beldelix.Miscellaneous;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

public class RGB {
	//Image RGB values will be like this: AARRGGBB
	private static final int RED_SHIFT=16;
	private static final int GREEN_SHIFT=8;
	private static final int BLUE_SHIFT=0;


	public static void main(String[] args) throws IOException {
		String iFolder = "\\\\fileserver.example\\public\\nfs\\infdbs\\WissProj\\"
			+ "Theseus\\Data\\Caltech_256\\";
		String destArff1="../data/arff/caltech_256_color_3.arff";
		String destArff2="../data/arff/caltech_256_color_12.arff";
		int bins1=3;
		int bins2=12;

		BufferedWriter out1 = new BufferedWriter(
			new FileWriter(destArff1));
		out1.write(ArffWriter.arffHeader(0, bins1));
		BufferedWriter out2 = new BufferedWriter(
			new FileWriter(destArff2));
		out2.write(ArffWriter.arffHeader(0, bins2));
		Vector<File> folders = Miscellaneous.getFolders(new File(iFolder));
		for(File folder : folders) {
			Vector<File> images = Miscellaneous.getFilesFromFolder(folder);

			for(int i = 0; i < images.size(); i++ ){
			    try {
				System.out.println(folder.getName()+"/"+
					images.get(i).getName());
				// The 3-bin file uses the fixed-size overload and the 12-bin file uses the leveled
				// one, whose index space with bins2=12 is 3 channels times 4 levels.
				double[] values = RGB.calculateValues( ImageIO.read( images.get(i) ));
				out1.write(ArffWriter.featureVectorToArff(
					new FeatureVector(images.get(i).getName(), values), -1));
				values = RGB.calculateValues(
						ImageIO.read(images.get(i)), bins2 );
				out2.write(ArffWriter.featureVectorToArff(
					new FeatureVector(images.get(i).getName(), values), -1));
			    } catch (Exception e) {
				// just dont add the image, if it could not be read
			    }
			}
		}
		out1.close();
		out2.close();
	}

	private static double[] calculateValues(BufferedImage input,
			int bins){
		int w = input.getWidth();
		int h = input.getHeight();
		input.getRaster();
		double[] colorHistogram= new double[bins];
		int levels = bins / 3;

		for(int y = 0; y < h; y++){
			for(int x = 0; x < w; x++){
				// the dominant channel as above, split into levels of its value
				int pixel = input.getRGB(x, y);
				int r = (pixel >> RED_SHIFT) & 0xff;
				int g = ( pixel >> GREEN_SHIFT) & 0xff;
				int b = ( pixel >> BLUE_SHIFT) & 0xff;
				// Ties resolve toward the later channel in the test: r==g goes to green unless b
				// is at least g, and any tie with blue goes to blue.
				int channel = r > g ? (r > b ? 0 : 2) : (g > b ? 1 : 2);
				// The dominant channel picks a block of levels bins and the largest channel value
				// picks a level inside it; with bins=12, levels=4, a pixel (200,50,10) lands in
				// 0*4 + 200*4/256 = 3.
				colorHistogram[channel * levels + Math.max(r, Math.max(g, b)) * levels / 256]++;
			}
		}
		//Normalize:
		for(int i = 0; i < bins; i++)
			colorHistogram[i]/=(w*h);
		// For any image with pixels the entries now sum to 1; a zero-sized image gives NaN from
		// 0/0.
		return colorHistogram;
	}

	/**
	 * Counts for each pixel which of the red, green and blue channels
	 * dominates and returns the normalized 3-bin histogram.
	 */
	private static double[] calculateValues(BufferedImage input){
		int w = input.getWidth();
		int h = input.getHeight();
		input.getRaster();
		double[] colorHistogram= new double[3];

		for(int y = 0; y < h; y++){
			for(int x = 0; x < w; x++){
				int pixel = input.getRGB(x, y);
				int r = (pixel >> RED_SHIFT) & 0xff;
				int g = ( pixel >> GREEN_SHIFT) & 0xff;
				int b = ( pixel >> BLUE_SHIFT) & 0xff;
				// This is the same channel test as the ternary in the binned version, so index 2
				// also collects pixels where blue ties the larger of red and green.
				if (r>g)
					if (r>b)
						colorHistogram[0]++;
					else
						colorHistogram[2]++;
				else
					if (g>b)
						colorHistogram[1]++;
					else
						colorHistogram[2]++;

			}
		}
		//Normalize:
		for(int i = 0; i < 3; i++)
			colorHistogram[i]/=(w*h);
		return colorHistogram;
	}
}
