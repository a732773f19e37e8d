package dm.data.generator;

import experiments.fg.dicom.DicomProcessor;

import ij.plugin.DICOM;
import ij.process.ImageProcessor;

import ir.beldelix.DICOM2;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

/**
 * Create DICOM thumnails of DICOM2s. Supports bone-processing.
 */
public class DICOMBoneThumbnails extends DICOMThumbnailsGenerator {

  /**
   * Image to hold the processed CT
   */
  private ImageProcessor processedDICOM = null;

  /**
   * DICOM2 processor
   */
  private DicomProcessor dicomProcessor = null;

  /**
   * @param rgb
   * @param width
   * @param height
   */
  public DICOMBoneThumbnails(boolean rgb, int width, int height) {
    // Each generator owns one processor, reused for every file it loads.
    super(rgb, width, height);
    dicomProcessor = new DicomProcessor();
  }
  
  /**
   * @see dm.data.generator.DICOMThumbnailsGenerator#loadDICOM(java.io.File)
   */
  @Override
  @SuppressWarnings("deprecation")
  protected DICOM loadDICOM(File file) {
    try {
      // Loading a DICOM2 here is what lets getCurrentImage cast the loaded image back to DICOM2.
      DICOM dicom = new DICOM2(file);
      return dicom;
    } catch (IOException e) {
      e.printStackTrace();
      // Turns the checked failure into an unchecked one, so a single unreadable file stops the
      // whole run.
      throw new IllegalArgumentException("Could not load DICOM file '" + file.getAbsolutePath() + "'");
    }
  }
  

  /**
   * Return the current image - in this case, take the bone-processed image
   * @see dm.data.generator.DICOMThumbnailsGenerator#getCurrentImage()
   */
  @Override
  protected Image getCurrentImage() {
    try {
      // Runs again for every file; the field only keeps the most recent result.
      processedDICOM = this.dicomProcessor.process((DICOM2) dicom);
    } catch (IOException e) {
      e.printStackTrace();
      throw new IllegalArgumentException("Could not process current DICOM image");
    }
    // The image type is inherited, so the processed image is drawn into a TYPE_INT_RGB thumbnail.
    return processedDICOM.createImage();
  }
  
  
  /**
   * Write the data set that already has been downloaded at a given directory and make arff data set available.
   * 
   * For convenience, this is hard-coded to work with the data of one patient.
   */
  public static void gener8All41patient()throws IOException {
    String patient = "23000IIBMQ";
    
    DICOMThumbnailsGenerator tg = new DICOMBoneThumbnails(false, 200, 200);
    // This pass writes 200x200 images only; neither header nor rows go to the ARFF file.
    tg.setSaveToArff(false);
    
    tg.setThumbnailDirectory("C:/WORK/Theseus/data/200x200_b/batch_0807/");
    tg.writeDirectoryStructure(
        "C:/WORK/Theseus/data/Arffs/bones/",
        new File("J:/mnt/medico/images/FAU/batch_0807/"+patient));
    
    System.out.println("DONE with 200er-TNs");
    
    // The size is fixed in the constructor, so another size needs a new generator. With no
    // thumbnail directory set, this pass writes only the ARFF files.
    tg = new DICOMBoneThumbnails(false, 16, 16);
    tg.setSaveToArff(true);
    tg.writeDirectoryStructure(
        "C:/WORK/Theseus/data/Arffs/bones/",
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
    
    DICOMThumbnailsGenerator tgb = new DICOMBoneThumbnails(false, 200, 200);
    tgb.setSaveToArff(false);
    tgb.setThumbnailDirectory("C:/WORK/Theseus/data/selectedFolder/bones");
    tgb.write("C:/WORK/Theseus/data/selectedFolder/bones/null.arff",
        "J:/mnt/medico/images/FAU/batch_0807/23000IIBMQ" +
          "/20070912_Thorax_Thorax__Adult_" +
          "/Thorax__1.0_B70_LF_1.3.12.2.1107.5.1.4.54020.30000007091205220484300014092");
  }
}
