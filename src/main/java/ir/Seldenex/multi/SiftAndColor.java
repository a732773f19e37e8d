package ir.Seldenex.multi;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.MRObjects.MRDataObject;
import dm.data.MRObjects.MREuclidianDistance;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;

import ir.lorronia.SiftFeatureVector;
import ir.garnevik.sift.SiftUtils;
import ir.beldelix.Miscellaneous;
import ir.beldelix.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.logging.LogManager;

import javax.imageio.ImageIO;

/**
 * Generates from the given files folders the SIFT features and the color descriptors from the image patches defined by the sift features
 */
public class SiftAndColor {

    /**
     * @param args not used
     * @throws IOException
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public static void main(String[] args) throws IOException, InterruptedException, ExecutionException {
        // read logging
        LogManager.getLogManager().readConfiguration(new FileInputStream(
        "./logging.properties"));
        SiftAndColor sac = new SiftAndColor();
        // perform
        Database[] classDB = sac.getSiftAndColor("../data/conf_data");
        System.out.println("Generating statistis");
        Statistics s = new Statistics();
        s.setK(180);
        System.out.println(s.getStatistics(classDB));
    }
    

    public Database<MultiInstanceObject<MRDataObject>>[] getSiftAndColor(String imageFolder) throws IOException, InterruptedException {
        // weights of the two representations
        double[] weight = {0.5d, 0.5d};

        // creates the sift extractor
        SiftUtils su = new SiftUtils("./SiftWin32.exe");
        
        Vector<File> folders = Miscellaneous.getFolders(new File(imageFolder));
        Database[] resultDB = new Database[folders.size()];
        
        for (int classFolder = 0; classFolder < folders.size(); classFolder++) {
            resultDB[classFolder] = new SequDB(new SMD(new MREuclidianDistance(weight)));
            File folder = folders.get(classFolder);
            Vector<File> images = Miscellaneous.getFilesFromFolder(folders.get(classFolder));
            for (int i = 0; i < images.size(); i++) {
                long milliseconds = System.currentTimeMillis();
                File image = images.get(i);
                String fileName =  folder.getName() + "/" + image.getName();
                System.out.print("Processing " + fileName);
                // the raw image
                BufferedImage img = ImageIO.read(image);
                // the sift features from the image
                ArrayList<SiftFeatureVector> list = su.extract(img);
                // the multi instances; the sift representation and the color representation per sift feature
                ArrayList<MRDataObject> instances = new ArrayList<MRDataObject>();
                for (int inst = 0; inst < list.size(); inst++) {
                    SiftFeatureVector sfv = list.get(inst);
                    // puts the Representations together
                    DataObject[] d = new DataObject[2];                    
                    d[0] = sfv;
                    d[1] = getColorHistFromImagePatch(img, sfv.getX(), sfv.getY(), sfv.getScale() * 13d, sfv.getRotation());
                    // creates a multi representation dataobject
                    MRDataObject mro = new MRDataObject(d, fileName, classFolder);
                    
                    // adds this mro to the instances
                    instances.add(mro);
                }
                // inserts the sift and color extraction as a multi instance
                resultDB[classFolder].insert(new MultiInstanceObject(instances, fileName, classFolder));
                System.out.println("  took " + (System.currentTimeMillis() - milliseconds) + " millisconds");
            }
        }
        System.out.println("Normalizing");
        normalizeSift(resultDB);
        return resultDB;
    }

    // divides all sift features by the largest sum of a single sift feature over all images
    private static void normalizeSift(Database<MultiInstanceObject<MRDataObject>>[] resultDB) {
        double maxSum = 0d;
        System.out.println(" - Precomputing");
        // computes the max sum
        for (int classId = 0; classId < resultDB.length; classId++) {
            Iterator<MultiInstanceObject<MRDataObject>> iter = resultDB[classId].objectIterator();
            while (iter.hasNext()) {
                MultiInstanceObject<MRDataObject> mio = iter.next();
                for (int instance = 0; instance < mio.instances().size(); instance++) {
                    double sum = 0d;
                    FeatureVector o = (FeatureVector) mio.instances().get(instance).representations[0];
                    int maxD = o.values.length;
                    for (int dimension = 0; dimension < maxD; dimension++) {
                        sum += o.values[dimension];
                    }
                    maxSum = Math.max(maxSum, sum);
                }
            }
        }
        System.out.println(" - computing");
        for (int classId = 0; classId < resultDB.length; classId++) {
            Iterator<MultiInstanceObject<MRDataObject>> iter = resultDB[classId].objectIterator();
            while (iter.hasNext()) {
                MultiInstanceObject<MRDataObject> mio = iter.next();
                for (int instance = 0; instance < mio.instances().size(); instance++) {
                    FeatureVector o = (FeatureVector) mio.instances().get(instance).representations[0];
                    int maxD = o.values.length;
                    for (int dimension = 0; dimension < maxD; dimension++) {
                        o.values[dimension] = o.values[dimension] / maxSum;
                    }
                }
            }
        }
    }

    // extracts and returns the HSV Hist of the given part of the image
    private FeatureVector getColorHistFromImagePatch(BufferedImage image, double xPos, double yPos, double size, double rotation) {
        // the ranges of the histogram
        int HS_H_RANGES = 8;
        int HS_S_RANGES = 4;
        // basics; these are the shifts for the RGB colors
        int RED_SHIFT   = 16;
        int GREEN_SHIFT = 8;
        int BLUE_SHIFT  = 0;
        // gets the image width
        int width = image.getWidth();
        // gets the image height
        int height = image.getHeight();        
        // the spatial constraints
        // from x,y the min width is taken and the max width is the imagewidth-xPos
        // from x,y the min height is taken and the max width is the imageheight-yPos
        // TODO this should be done concerning rotation
        int x1 = (int) (xPos - size / 2d < 0 ? 0 : xPos - size / 2d);
        int y1 = (int) (yPos - size / 2d < 0 ? 0 : yPos - size / 2d);
        int x2 = (int) (xPos + size / 2d > width ? width : xPos + size / 2d);
        int y2 = (int) (yPos + size / 2d > height ? height : yPos + size / 2d);
        // initializes the histogram
        double[] hsv_hist = new double[HS_H_RANGES*HS_S_RANGES];
        // the number of pixels counted for this image patch
        int count = 0;
        // runs through and counts
        for (int y = y1; y < y2; y++) {
            for (int x = x1; x < x2; x++) {
                // only consider the pixels in circle...
                if ((xPos - x) * (xPos - x) + (yPos - y) * (yPos - y) < (size / 2d) * (size / 2d)) {
                    // gets the rgb color
                    int rgb = image.getRGB(x, y);
                    // extracts
                    // blue pixel is elementary pixel & 0xFF
                    // green pixel is (elementary pixel >> 8) & 0xFF
                    // red pixel is (elementary pixel >> 16) & 0xFF
                    int r = (rgb >> RED_SHIFT) & 0xFF;
                    int g = (rgb >> GREEN_SHIFT) & 0xFF;
                    int b = (rgb >> BLUE_SHIFT) & 0xFF;
                    double[] hsv = Miscellaneous.RGBtoHSV(r, g, b);
                    // TODO vreturn max RGB value for further use...!
                    // computes the histogram coordinates
                    int hindex = (int) (HS_H_RANGES * hsv[0]);
                    if (hindex >= HS_H_RANGES) hindex = HS_H_RANGES - 1;
                    int sindex = (int) (HS_S_RANGES * hsv[1]);
                    if (sindex >= HS_S_RANGES) sindex = HS_S_RANGES - 1;
                    hsv_hist[hindex + sindex * HS_H_RANGES]++;
                    count++;
                }
            }
        }
        for (int i = 0; i < hsv_hist.length; i++) {
            hsv_hist[i] /= count;
        }
        return new FeatureVector("", hsv_hist);
    }
}
