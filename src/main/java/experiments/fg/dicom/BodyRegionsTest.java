/*
 * Measures how well nearest-neighbour search over feature vectors recovers a slice's position
 * along the body, using leave-one-patient-out matching. Each patient database is processed on a
 * worker thread from a fixed pool. Every vector is matched against all other patients, and both
 * positions are read from per-directory map.txt files. The absolute position error is added to one
 * of 200 bins chosen by the reference position. After all tasks finish, one summary line per bin
 * is written to the output file.
 */
package experiments.fg.dicom;

import dm.data.DBLoader;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import ir.beldelix.FileInfo;
import ir.beldelix.statistics.SummaryItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class BodyRegionsTest {

    /**
     * Orders files by descending length by negating the difference of the two lengths.
     */
    class FileSizeComparator<T extends File> implements Comparator<T> {

        @Override
        public int compare(T o1, T o2) {
            return -(int) (o1.length() - o2.length());
        }
    }

    final Logger log = Logger.getLogger(BodyRegionsTest.class.getName());
    private final ConcurrentHashMap<String, Properties> maps =
            new ConcurrentHashMap<String, Properties>();
    /**position/filename mappings*/
    private final File imgBase;
    /**Base arff file*/
    private final File arffFile;
    private final int knn = 1;
    private final double step = 0.005;
    private File outputFile;
    private int cpus;
    /**
     * Lower bound of each bin, filled in go() as i times step.
     */
    private double[] keys;
    /**
     * One running summary of position errors per bin, shared by all worker threads.
     */
    private SummaryItem[] diffs;
    private static final int STD_SIZE = 180;

    public BodyRegionsTest(
            final File imgBase,
            final File arffFile,
            final File outputFile, final int cpus) {
        this.imgBase = imgBase;
        this.arffFile = arffFile;
        this.outputFile = outputFile;
        this.cpus = cpus;
    }

    public void go()
            throws InterruptedException, IOException, Exception {

        Database[] patients = DBLoader.loadDataFromFile(this.arffFile, "classId", "id", false);
        // 200 bins of width 0.005 span positions 0 up to 1.
        final int bins = (int) Math.ceil(200d);
        this.keys = new double[bins];
        this.diffs = new SummaryItem[bins];
        for (int i = 0; i < bins; i++) {
            this.keys[i] = i * this.step;
            this.diffs[i] = new SummaryItem(Double.toString(this.keys[i]));
        }

        ExecutorService es = Executors.newFixedThreadPool(this.cpus);
        final Database[] databases = patients;
        List<Future<?>> futures = new ArrayList<Future<?>>();
        for (final Database<FeatureVector> testPatient : databases) {
            futures.add(es.submit(new Runnable() {

                @Override
                public void run() {
                    testAPatient(databases, testPatient);
                }
            }));
        }

        // Waiting on the pool first and then calling get on every future makes an exception thrown
        // inside a task surface here as an ExecutionException instead of being lost.
        es.shutdown();
        es.awaitTermination(1, TimeUnit.DAYS);
        for (Future<?> f : futures) {
            f.get();
        }

        printResult();
    }

    private void testAPatient(
            final Database<FeatureVector>[] allPatients,
            final Database<FeatureVector> testPatient) {

        Iterator<FeatureVector> it = testPatient.objectIterator();
        while (it.hasNext()) {
            FeatureVector testFv = it.next();
            // Collects candidates from every other patient so one best match can be taken across
            // all of them.
            PriorityQueue<FeatureVector> totalQueue =
                    new PriorityQueue<FeatureVector>(true, allPatients.length);

            for (Database<FeatureVector> candidateDB : allPatients) {
                // Skipping the test vector's own patient keeps a slice from matching itself or its
                // neighbours in the same scan.
                if (candidateDB.equals(testPatient)) {
                    continue;
                }
                PriorityQueue<FeatureVector> knnPQ = ((SequDB<FeatureVector>) candidateDB).kNNQuery2(testFv, this.knn);
                while (!knnPQ.isEmpty()) {
                    totalQueue.add(knnPQ.removeFirstEntry());
                }
            }
            double referencePos = getPos(testFv);
            assert !Double.isNaN(referencePos) : "NaN";
            // The first entry removed from the merged queue is taken as the match; only its
            // position is compared.
            double nnPos = getPos(totalQueue.removeFirstEntry().getValue());
            double delta = Math.abs(referencePos - nnPos);
            SummaryItem si = this.diffs[binForValue(referencePos)];
            si.add(delta);
        }
    }

    /**
     * Linear scan for the last bin whose lower key is at most v. For v = 0.012, keys 0.005 and
     * 0.010 are not above it and 0.015 is, so bin 2 is returned; v = 1.0 exceeds every key and
     * lands in bin 199.
     */
    int binForValue(final double v) {
        assert v >= 0 && v <= 1 : "value out of bounds ".concat(
                Double.toString(v));
        assert !Double.isNaN(v) : "NaN";

        for (int i = 1; i < this.keys.length; i++) {
            if (v < this.keys[i]) {
                return (i - 1);
            }
        }
        return this.keys.length - 1;
    }

    private synchronized void printResult() throws IOException {
        BufferedWriter output = new BufferedWriter(new FileWriter(this.outputFile));
        output.write("step size:0.0050");
        output.newLine();
        output.write("pos;min;max;mean;std");
        output.newLine();
        for (int i = 0; i < this.diffs.length; i++) {
            SummaryItem si = this.diffs[i];
            double name = Double.parseDouble(si.getName());
            double min = si.getMin() * STD_SIZE;
            double max = si.getMax() * STD_SIZE;
            double mean = si.getMean() * STD_SIZE;
            double std = si.getStdD() * STD_SIZE;
            // Bins that received no values are written as zeros rather than whatever the empty
            // summary reports.
            if (si.getCount() <= 0) {
                min = max = mean = std = 0d;
            }
            // Each row carries the bin's lower key, the scaled statistics and the sample count.
            output.write(String.format(
                    "%.3f;%.2f;%.2f;%.2f;%.2f;%d",
                    name, min, max, mean, std, si.getCount()));
            output.newLine();
        }
        output.close();
    }

    public Double getPos(FeatureVector fv) {

        // The primary key is split on slashes: the first part names a directory under imgBase, the
        // second is the key looked up in that directory's map.txt.
        String[] primkey = fv.getPrimaryKey().split("/");
        String value = getMap(primkey[0]).getProperty(primkey[1]);
        return Double.valueOf(value);
    }

    /**
     * Loads each directory's map at most once and caches it; synchronization keeps two threads
     * from loading the same directory twice. A read failure logs the file and ends the whole
     * process.
     */
    public synchronized Properties getMap(String dir) {
        Properties map = this.maps.get(dir);
        if (map == null) {
            File mapFile = new File(this.imgBase, dir + "/map.txt");
            map = new Properties();
            // The map is cached before loading, so later callers reuse this same object.
            this.maps.put(dir, map);
            try {
                map.load(new FileReader(mapFile));
            } catch (IOException ex) {
                log.log(Level.SEVERE, FileInfo.getInfo(mapFile), ex);
                System.exit(1);
            }
        }
        return map;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        // Logging configuration is read from the working directory before anything else runs.
        LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));

        File home = new File("P:/");
        BodyRegionsTest dnn = new BodyRegionsTest(
                new File(home, "Eigene Dateien/data/patienten/"),
                new File(home, "Eigene Dateien/data/arff/fg/phog3_1-0-6-5-3.arff"),
                new File(home, "Eigene Dateien/data/arff/fg/bodyRegions.log"),
                Runtime.getRuntime().availableProcessors());
        dnn.go();
    }
}
