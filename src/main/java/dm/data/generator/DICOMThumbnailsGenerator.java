package dm.data.generator;

import dm.util.FilenameComparator;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.plugin.DICOM;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import ir.beldelix.tools.Zeit;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Create DICOM thumnails
 */
public class DICOMThumbnailsGenerator extends ThumbnailsWriter {

  /**
   * The width of the thumbnails.
   */
  private int width;
  
  /**
   * The height of the thumbnails.
   */
  private int height;
  
  /**
   * If this is null, then no thumbnails will be written. If this not null, then thumbnails will be written to this directory.
   */
  private String thumbnailDirectory = null;
  
  /**
   * Control whether the image should also be saved to an ARFF file or only to PNGs (useful if one wants very large images that could not be written to ARFF in a resonable amount of time).
   */
  private boolean saveToArff = true;
  
  /**
   * This image format will be used for saving the thumbnails.
   */
  private String thumbNailFormat = "png"; 
    
  /**
   * This String will be used as the ID of the element and also to save the thumbnail.
   */
  private String imagePath = null;
  
  /**
   * While writeDirectoryStructure writes the ARFF file of this directory, only its own files are written
   * (its subdirectories get ARFF files of their own).
   */
  private File structureDir = null;
  
  /**
   * The currently loaded DICOM image
   */
  protected DICOM dicom = null; 
  
  /**
   * @param rgb
   * @param width
   * @param height
   */
  public DICOMThumbnailsGenerator(boolean rgb, int width, int height) {
    super(rgb, width*height*(rgb?3:1));
    this.width = width;
    this.height = height;
    EXTENSION_FILTER = ".dcm"; // want only files with this extension
  }
  
  public void setThumbnailDirectory(String thumbnailDirectory) {
    this.thumbnailDirectory = thumbnailDirectory;
    if (!thumbnailDirectory.endsWith("/")) this.thumbnailDirectory +=  '/';
  }
  
  /**
   * @see dm.data.generator.ThumbnailsWriter#writeHeader(java.io.BufferedWriter, int)
   */
  @Override
  public void writeHeader(BufferedWriter out, int numberOfClasses)
      throws IOException {
    if (this.saveToArff) {
      super.writeHeader(out, numberOfClasses);
    }
  }

  /**
   * Load DICOM from given file
   * @param file Load DICOM from there
   */
  @SuppressWarnings("deprecation")
  protected DICOM loadDICOM(File file) {
    DICOM dicom = new DICOM();
    dicom.open(file.getAbsolutePath());
    return dicom;
  }
  
  /**
   * Return the current image - return standard DICOM converted to RGB
   */
  protected Image getCurrentImage() {
    return this.dicom.getProcessor().convertToRGB().createImage();
  }
  /**
   * Return the BufferedImage type for thumbnails of the current (RGB-converted) DICOM
   */
  protected int getCurrentImageType() {
    return BufferedImage.TYPE_INT_RGB;
  }
  
  
  @Override
  public void writeObject(BufferedWriter out, File file, int classLabel)
      throws IOException {
    if (structureDir != null && !structureDir.equals(file.getParentFile())) return;
    dicom = loadDICOM(file);
    if (dicom.getWidth() == 0) {// Sth did not go right
      System.out.println("sth has not worked when loading image '" + file.getAbsolutePath() + "'");
    }
    Image image = getCurrentImage();
    
    BufferedImage thumb = new BufferedImage(width,height,getCurrentImageType());
    Graphics2D g2d = thumb.createGraphics();
    g2d.drawImage(image, 0, 0, width, height, null);
    g2d.dispose();
    String baseName = file.getName();
    if (baseName.endsWith(".dcm") || baseName.endsWith(".DCM")) {
      baseName = baseName.substring(0,baseName.length()-4);
    }
    if (imagePath != null) {
      baseName = imagePath + '/' + baseName;
    }

    ImageProcessor cp = new ColorProcessor(thumb);
    // write the pixel values to the ARFF file
    String filename = getID(file.getAbsolutePath());
    if (saveToArff) {
      out.write(filename);
      int [] pixel = new int[3];
      for (int i = 0; i < cp.getWidth(); i++) {
        for (int j = 0; j < cp.getHeight(); j++) {
          if (rgb) {
            cp.getPixel(i,j,pixel);
            for (int k = 0; k < 3; k++) {
              out.write(ARFF_SEPARATOR+pixel[k]);
            }
          } else {
            out.write(ARFF_SEPARATOR+Math.round(cp.getPixelValue(i,j)));
          }
        }
      }
      out.write(ARFF_SEPARATOR+classLabel);
      out.newLine();
    }

    if (thumbnailDirectory != null) {
      File dir = new File(thumbnailDirectory);
      if (!dir.exists()) throw new IOException("thumbnail directory '" + thumbnailDirectory + "' not existing");
      FileSaver saver = new FileSaver(new ImagePlus(null,cp)); 
      String newName = file.getName();
      if (newName.endsWith(".dcm") || newName.endsWith(".DCM")) {
        newName = newName.substring(0,newName.length()-4);
      }
      if (imagePath != null) {
        newName = imagePath + '/' + newName;
      }
      ImageIO.write(thumb, "png", new File(thumbnailDirectory+newName+".png"));

      if (thumbNailFormat.equalsIgnoreCase("png")) {
        saver.saveAsPng(thumbnailDirectory + newName + ".png");
      } else if (thumbNailFormat.equalsIgnoreCase("jpg")) {
        saver.saveAsJpeg(thumbnailDirectory + newName + ".jpg");
      } else if (thumbNailFormat.equalsIgnoreCase("gif")) {
        saver.saveAsGif(thumbnailDirectory + newName + ".gif");
      } else if (thumbNailFormat.equalsIgnoreCase("pgm")) {
        saver.saveAsPgm(thumbnailDirectory + newName + ".pgm");
      } else {
        System.err.println("sorry, file '" + newName + "' could not be saved; unknown format: '" + thumbNailFormat + "'");
      }
    }
    
  }

  /**
   * Write the DICOMs, keeping the directory structure: every directory containing files gets its own ARFF file
   * and, if a thumbnail directory is set, its own thumbnail subdirectory.
   * @param outputArffDir write arff here
   * @param inputDir read DICOM2s from there
   */
  public void writeDirectoryStructure(String outputArffDir,File inputDir) throws IOException {
    if (!inputDir.exists()) throw new IllegalArgumentException("Input directory '" + inputDir.getName() + "' does not exist.");
    String outTemp = outputArffDir + "";
    if (!inputDir.isDirectory()) throw new IllegalArgumentException("Cannot treat non-directory files");
    File[] subDirs = inputDir.listFiles();
    if (subDirs.length == 0) return;
    
    if (this.imagePath == null) {
      this.imagePath = inputDir.getName();
    } else {
      this.imagePath += '/'+inputDir.getName();
    }

    Arrays.sort(subDirs,new FilenameComparator());
    boolean mayContainImageData = false;
    for (int i = 0; i < subDirs.length; i++) {
      if (subDirs[i].getName().startsWith(".")) continue;
      
      if (subDirs[i].isDirectory()) {
        // recurse into the subdirectory
        writeDirectoryStructure(outTemp + "_" + subDirs[i].getName(),subDirs[i]);
      } else {
        // may be proper image data: the arff has to be written after the recursions are completed.
        mayContainImageData = true;
      }
    }
    if (mayContainImageData) {
      if (thumbnailDirectory != null) {
        // create directories, if they did not exist before
        (new File(thumbnailDirectory + '/' + imagePath)).mkdirs();
      }
      
      structureDir = inputDir.getAbsoluteFile();
      super.write(outTemp +"_"+width+"x"+height+ ".arff", inputDir.getAbsolutePath());
      structureDir = null;
    }
    
    { // remove very last element from path again
      int sep = imagePath.lastIndexOf('/');
      if (sep == -1) {
        imagePath = null;
      } else {
        imagePath = imagePath.substring(0,sep);
      }
    }
  }

  /**
   * Construct the ID of an object from a file name.
   * @param filename the filename of the file
   * @return a distinct identifier of the object (prepend imagePath), if it is set.
   */
  @Override
  public String getID(String filename) {
    if (imagePath == null) return super.getID(filename);
    
    // cut away old image path
    int index = filename.lastIndexOf('/'); 
    // replace DICOM postfix by the thumbnail format if existing
    if (filename.endsWith(".dcm") || filename.endsWith(".DCM")) {
      filename = filename.substring(0, filename.length() - 3) + thumbNailFormat;
    }
    if (index != -1) {
      if (index == filename.length()-1) {
        throw new IllegalArgumentException("cannot get ID of a directory");
      }
      return imagePath + '/' + filename.substring(index+1);
    }

    index = filename.lastIndexOf('\\');
    if (index != -1) {
      if (index == filename.length()-1) {
        throw new IllegalArgumentException("cannot get ID of a directory");
      }
      return imagePath + "/" + filename.substring(index+1);
    }

    return imagePath + '/' + filename;
  }

  
  /**
   * Write 200x200 thumbnails and the ARFF files of one examination.
   */
  public static void generate200erThumbnails()throws IOException {        
    // may OVERWRITE old data
    DICOMThumbnailsGenerator twQuick = new DICOMThumbnailsGenerator(false, 200, 200);
    twQuick.setThumbnailDirectory("C:/WORK/Theseus/data/200x200/batch_0807/230001LJXH/");
    twQuick.writeDirectoryStructure(
        "C:/WORK/Theseus/data/Arffs/",
        new File("C:/WORK/Theseus/data/batch_0807/230001LJXH/20080623_Sch_del__Kopf_nat_und_KM_Hals_Thx_Abd___Erwachsener_/"));
    System.out.println("DONE!");
  }

  /**
   * Write the 16x16 ARFF files of one examination.
   */
  public static void generate16erThumbnails_arffOnly()throws IOException {
    DICOMThumbnailsGenerator twQuick = new DICOMThumbnailsGenerator(false, 16, 16);
    // stores arff only
    twQuick.writeDirectoryStructure(
        "C:/WORK/Theseus/data/Arffs/",
        new File("C:/WORK/Theseus/data/batch_0807/230001LJXH/20080623_Sch_del__Kopf_nat_und_KM_Hals_Thx_Abd___Erwachsener_/"));
    System.out.println("DONE!");
  }

  /**
   * Write the data set that already has been downloaded at a given directory and make arff data set available.
   * 
   * For convenience, this is hard-coded to work with the data of one patient.
   */
  public static void gener8All41patient()throws IOException {
    String patient = "23000IIBMQ";
    
    DICOMThumbnailsGenerator twQuick = new DICOMThumbnailsGenerator(false, 200, 200);
    twQuick.setThumbnailDirectory("C:/WORK/Theseus/data/200x200/batch_0807/");
    twQuick.writeDirectoryStructure(
        "C:/WORK/Theseus/data/Arffs/",
        new File("J:/mnt/medico/images/FAU/batch_0807/"+patient));
    
    System.out.println("DONE with 200er-TNs");
    
    twQuick = new DICOMThumbnailsGenerator(false, 16, 16);
    twQuick.writeDirectoryStructure(
        "C:/WORK/Theseus/data/Arffs/",
        new File("J:/mnt/medico/images/FAU/batch_0807/"+patient));
    
    System.out.println("DONE!");
  }
  
  public static void main(String[] args) throws IOException {
    DICOMThumbnailsGenerator tg = new DICOMThumbnailsGenerator(false, 200, 200);
    tg.setSaveToArff(false);
    tg.setThumbnailDirectory("C:/WORK/Theseus/data/selectedFolder/no_bones");
    tg.write("C:/WORK/Theseus/data/selectedFolder/no_bones/null.arff",
        "J:/mnt/medico/images/FAU/batch_0807/23000IIBMQ" +
          "/20070912_Thorax_Thorax__Adult_" +
          "/Thorax__1.0_B70_LF_1.3.12.2.1107.5.1.4.54020.30000007091205220484300014092");
    System.exit(0);
    
    if (true) {
      gener8All41patient();
      System.exit(0);
    }
    
    generate200erThumbnails();

    generate16erThumbnails_arffOnly();
    System.exit(0);
    
    DICOMThumbnailsGenerator tw = new DICOMThumbnailsGenerator(false, 200, 200);
    tw.setThumbnailDirectory("P:/nfs/infdbs/WissProj/Theseus/Data/medico/some_thumbnails/tns200x200_2/");
    Date jetzt = new Date();
    tw.write("P:/nfs/infdbs/WissProj/Theseus/Data/medico/some_thumbnails/thumbnails200x200.arff",
        "J:/mnt/medico/images/FAU/batch_0807/230001LJXH" +
        "/20080609_Sch_del__Kopf_nat_und_KM_Hals_Thx_Abd___Erwachsener_" +
        "/Topogram__1.0__T20s_1.3.12.2.1107.5.1.4.53004.30000008060903432128100000007/");
    System.out.println("took " + Zeit.wieLange(jetzt));
  }

  public void setSaveToArff(boolean saveToArff) {
    this.saveToArff = saveToArff;
  }
}
