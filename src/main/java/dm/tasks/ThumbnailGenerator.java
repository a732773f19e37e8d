package dm.tasks;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;

/**
 * Scales all images of a directory down to thumbnails of at most 200 pixels
 * per side and writes them as JPEG files.
 */

public class ThumbnailGenerator {

  public static void main(String[] args) throws Exception {
	  String dirName = "C:\\temp\\x\\";
	  String targetDir = "C:\\temp\\x\\thumbs\\";	  
	  File dir = new File(dirName);
	  if(!dir.isDirectory()){
		  throw new Exception("Kein Directory");
	  }

	  // Only plain files are listed, so the thumbs subdirectory is never read back in as a source.
	  File[] images = dir.listFiles(new FileFilter() {
	  @Override
	  public boolean accept(File pathname) {
		  return (pathname.isFile());
	    }
	  });

	  for (File file : images) {
	    String imgName = file.getName();
	    String aktImage = dirName + "\\" + imgName;		
		System.out.println(aktImage);
		BufferedImage img = ImageIO.read(file);
		// ImageIO returns null for files it cannot decode, so those are skipped.
		if (img == null) {
			continue;
		}
		int w = img.getWidth();
		int newW = 200;
		int h = img.getHeight();
		int newH = 200;
		double ratio = (double) h / (double) w;
		// Keeps the aspect ratio with the longer side at 200. For example, 800x600 gives ratio
		// 0.75 and 200x150, 600x800 gives 150x200, and a square image takes the else branch and
		// gives 200x200.
		if(w > h){
			newH = (int)(200d * ratio);
		} else {
			newW = (int)(200d / ratio);
		}
	  	// An RGB type without alpha, so transparency is dropped before the JPEG is written.
	  	BufferedImage bufferimage = new BufferedImage(newW, newH,BufferedImage.TYPE_INT_RGB);		
		Graphics2D g2d = bufferimage.createGraphics();
		
		// Skalier-Algorithmus auf 'Qualitaet' setzen
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
		                     RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
		g2d.drawImage(img, 0, 0, newW, newH, null);
		g2d.dispose();
		
		// saving the resulted image to a file as a jpeg file
		Iterator iterator = ImageIO.getImageWritersBySuffix("jpeg");
		ImageWriter imageWriter = (ImageWriter) iterator.next();
		JPEGImageWriteParam imageWriteParam = new JPEGImageWriteParam(Locale.getDefault());
		// explicit mode so that the compression quality below is used
		imageWriteParam.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
		
		imageWriteParam.setCompressionQuality(1.0f);
		
		//image coversion to javax.imageio.IIOImage
		IIOImage iioImage = new IIOImage(bufferimage, null, null);
		// The output keeps the source file name, whatever its extension, but always holds JPEG
		// data.
		imageWriter.setOutput(ImageIO.createImageOutputStream(new File(targetDir + imgName)));
		imageWriter.write(null, iioImage, imageWriteParam);		
	  }
  }
}
