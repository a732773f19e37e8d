/*
 * Runs an external SIFT binary on every DICOM image in a tree of class subdirectories and writes
 * one ARFF row per detected keypoint. main sets baseClassDir, arffFile and threads before calling
 * go, and go needs all three. go sorts the class directories, picks the binary for the operating
 * system and configures the shared writer. It then submits one SiftTask per .dcm file to a fixed
 * thread pool. Each task loads the image, shrinks it to MAX_WIDTH, extracts keypoints through
 * SiftUtils and writes them to the writer. The writer is closed after the pool has been shut down
 * and awaited.
 */
package experiments.fg.bulkExtractors;

import dm.data.featureVector.FeatureVector;

import experiments.fg.Collections2;

import ij.process.ImageProcessor;

import ir.lorronia.SiftFeatureVector;
import ir.garnevik.sift.SiftUtils;
import ir.io.arff.ArffWriter;
import ir.beldelix.DICOM2;
import ir.beldelix.FileExtensionFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Separate program to extract sift features.
 * @see SiftUtils
 */
public class SiftExtractor {

    private Logger log = Logger.getLogger(PhogExtractor.class.getName());
    private List<File> classDirs;
    private ArffWriter<FeatureVector> aw;
    /**
     * Holds the number of submitted tasks that have not started yet: it is incremented on each
     * submission and decremented as each task begins, and the result is logged.
     */
    private AtomicInteger count = new AtomicInteger(0);

    // parameters
    private File baseClassDir;
    private File arffFile;
    private int threads = 1;

    private String siftBinary;

    /**
     * Width in pixels to which every image is scaled before detection; the same value is recorded
     * in the ARFF comment.
     */
    private int MAX_WIDTH = 200;


    /**
     * Extracts Sifts for each image of baseClassDir and writes the result to arffFile
     * @throws java.io.IOException
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws java.lang.InterruptedException
     */
    private void go() throws IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InterruptedException {

        // create dir if necessary
        arffFile.getParentFile().mkdirs();

        // get dir list: one for each class
        classDirs = Arrays.asList(baseClassDir.listFiles(new DirOnlyFilter()));

        // sort list of dirs
        Collections.sort(classDirs);
        // The sorted order determines the class id written for each image's rows.
        classDirs = Collections.unmodifiableList(classDirs);

        // The choice depends only on whether os.name contains "Win", and the chosen name is passed
        // to every SiftUtils instance the tasks create.
        if (System.getProperty("os.name").contains("Win")) siftBinary = "siftWin32.exe";
        else siftBinary = "./siftLinux";

        aw = new ArffWriter<FeatureVector>(arffFile, FeatureVector.class);
        aw.setNominalValues("classId", getNominal(baseClassDir));
        aw.setComment("Images scaled to max width: " + MAX_WIDTH);

        //output floats with no decimal places
        aw.setFloatFormat("%.0f");

        ExecutorService es = Executors.newFixedThreadPool(threads);

        for (File classDir : classDirs) {
            // iterate over all .dcm files in classDir
            for (File dcm : classDir.listFiles(new FileExtensionFilter(new String[]{".dcm"}))) {
                count.incrementAndGet();
                es.submit(new SiftTask(dcm));
            }
        }
        es.shutdown();
        es.awaitTermination(7, TimeUnit.DAYS);
        aw.close();
    }

    class SiftTask extends Thread {

        private File dcm;

        private SiftTask(File dcm) {
            this.dcm = dcm;
        }

        public void run() {
            log.info(count.decrementAndGet() + " remaining");
            try {
                // Load Gray Image
                File parent = dcm.getParentFile();
                ImageProcessor ip = new DICOM2(dcm).getProcessor();
                ip.resetMinAndMax();

                // ImageJ's resize(int) scales the image to this width and keeps the aspect ratio,
                // so an 800x600 image becomes 200x150.
                ip = ip.resize(MAX_WIDTH);                

                // 132 is 4 keypoint geometry values plus the 128 descriptor values in each row.
                aw.setDataSize("values", 132);
                // Create features
                SiftUtils su = new SiftUtils(siftBinary);
                ArrayList<SiftFeatureVector> slist = su.extract(ip);

                String key = parent.getName() + "/" + dcm.getName();

                // Each keypoint becomes its own row, so one image yields as many rows as it has
                // keypoints, all with the same key; an image with no keypoints writes nothing.
                for (SiftFeatureVector sfv : slist) {
                    double values[] = new double[4 + 128];
                    values[0] = sfv.getX();
                    values[1] = sfv.getY();
                    values[2] = sfv.getScale();
                    values[3] = sfv.getRotation();
                    // The descriptor is placed after x, y, scale and rotation, starting at index
                    // 4.
                    System.arraycopy(sfv.getValues(), 0, values, 4, sfv.getValues().length);
                    aw.writeObject(new FeatureVector(key, values, Collections2.indexOf(classDirs, parent)));
                }
            } catch (Throwable t) {
                // Any error, including one from the external binary, is logged with the image
                // path, and only this image is lost.
                log.log(Level.SEVERE, dcm.getAbsolutePath(), t);
            }
        }
    }

    private String[] getNominal(File f) {
        File dirs[] = f.listFiles(new DirOnlyFilter());

        String[] classes = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            classes[i] = Integer.toString(i);
        }

        return classes;
    }

    public static void main(String[] args) throws Exception {
        LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));

        File base = new File(System.getProperty("user.home"));

        File imgSrc = new File(base, "Eigene Dateien/data/patienten/");
        File arff = new File(base, "Eigene Dateien/data/arff/fg-now/sift.arff");

        SiftExtractor se = new SiftExtractor();
        // One worker per available processor.
        se.threads = Runtime.getRuntime().availableProcessors();
        se.baseClassDir = imgSrc;
        se.arffFile = arff;

        se.go();
    }

    class DirOnlyFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    }

    class FileOnlyFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return pathname.isFile();
        }
    }
}
