/*
 * Extracts a PHOG feature vector from every image in a tree of class subdirectories and writes all
 * of the vectors to one ARFF file. go lists and sorts the class directories and opens the shared
 * ArffWriter. It then submits one PhogTask per image to a fixed thread pool. Each task loads its
 * image through ImageDescriptorExtractor, builds the vector with PhogGenerator and appends it to
 * the writer while holding a lock on it. Every task reads the levels and dim fields, so they must
 * be set before go runs, and the writer is closed only after the pool has been shut down and
 * awaited.
 */
package experiments.fg.bulkExtractors;

import dm.data.featureVector.FeatureVector;

import experiments.fg.Collections2;

import ij.process.ColorProcessor;

import ir.Seldenex.phog.PhogGenerator;
import ir.io.arff.ArffWriter;
import ir.beldelix.ArrayUtils;
import ir.beldelix.FileExtensionFilter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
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
 * Separate program to extract Pyramidial histogram of oriented Gradients (PHOGs).
 * @see PhogGenerator
 */
public class PhogExtractor {

    Logger log = Logger.getLogger(PhogExtractor.class.getName());
    ImageDescriptorExtractor ide = new ImageDescriptorExtractor();    
    private List<File> classDirs;
    ArffWriter<FeatureVector> aw;

    // Parameters
    int dim = 12;
    int levels = 1;
    /**
     * Counts images that were submitted but have not yet started: go increments it once per
     * submission and each task decrements it when it begins, so with 3 images queued the first
     * task logs "2 remaining".
     */
    AtomicInteger count = new AtomicInteger(0);

    /**
     * Extracts PHOGs for each image of source and write the result to ARFF file
     * @param legacySrc class-sorted list of images
     * @param arffDir dir to write ARFF file
     * @param threads no of threads to spawn
     * @throws java.io.IOException
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws java.lang.InterruptedException
     */
    private void go(File legacySrc, File arffDir, int threads) throws IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InterruptedException {
        arffDir.mkdirs();

        // get dir list: one for each class
        classDirs = Arrays.asList(legacySrc.listFiles(new DirOnlyFilter()));

        // sort list of dirs
        Collections.sort(classDirs);
        classDirs = Collections.unmodifiableList(classDirs);

        // With levels 4 and dim 12 the file is named phogs4-12.arff, so runs with different levels
        // write separate files.
        File phogArff = new File(arffDir, "phogs" + levels + "-" + dim + ".arff");
        aw = new ArffWriter<FeatureVector>(phogArff, FeatureVector.class);
        // getNominal yields the strings "0" up to "n-1" for n subdirectories, which is one nominal
        // label per class position.
        aw.setNominalValues("classId", getNominal(legacySrc));

        ExecutorService es = Executors.newFixedThreadPool(threads);

        for (File classDir : classDirs) {
            // iterate over all .dcm, .png, .gif and .jpg files in classDir
            for (File dcm : classDir.listFiles(new FileExtensionFilter(new String[]{".dcm", ".png", ".gif", ".jpg"}))) {
                count.incrementAndGet();
                // PhogTask extends Thread, but the pool only calls its run method on the pool's
                // own threads; the task is never started as a thread of its own.
                es.submit(new PhogTask(dcm));
            }
        }
        es.shutdown();
        es.awaitTermination(7, TimeUnit.DAYS);
        aw.close();
    }

    class PhogTask extends Thread {

        private File dcm;

        private PhogTask(File dcm) {
            this.dcm = dcm;
        }

        public void run() {
            log.info(count.decrementAndGet() + " remaining");
            try {
                // Load image
                File parent = dcm.getParentFile();
                BufferedImage bimg = null;
                // An image for which getImage returns null produces no row and no log entry.
                bimg = ide.getImage(dcm);
                if (bimg != null) {
                    // Create phog-vector
                    PhogGenerator pg = new PhogGenerator(null, new ColorProcessor(bimg), levels, dim);
                    double[] values = pg.getMRPhog().arrayRepresentation();

                    ArrayUtils.mul(values, 500.0);

                    String key = parent.getName() + "/" + dcm.getName();

                    // Locking the writer keeps each setDataSize and writeObject pair together, so
                    // rows from concurrent tasks cannot interleave.
                    synchronized (aw) {
                        aw.setDataSize("values", values.length);
                        aw.writeObject(new FeatureVector(key, values, Collections2.indexOf(classDirs, parent)));
                    }
                }
            } catch (Throwable t) {
                // Because Throwable is caught, a failure affects only this image: its path and the
                // error are logged, and the other tasks carry on.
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

        if (args.length == 0) {
            // Runs two complete extractions, with levels 4 and 5, each on a pool of twice the
            // available processor count.
            for (int i = 4; i <= 5; i++) {
                PhogExtractor fe = new PhogExtractor();
                fe.levels = i;
                fe.go(new File(base, "Eigene Dateien/data/patienten/"), new File(base, "Eigene Dateien/data/arff/"), Runtime.getRuntime().availableProcessors() * 2);
            }
        }

        // If any argument is given, the PHOG loop is skipped and ImageDescriptorExtractor.main
        // runs instead.
        if (args.length > 0) ImageDescriptorExtractor.main(null);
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
