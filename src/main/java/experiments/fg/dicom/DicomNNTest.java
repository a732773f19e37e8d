/*
 * Measures how closely nearest neighbours in feature space match an image's position value. Each
 * patient's sampled objects are queried against every other patient's database, and the absolute
 * position differences of the k nearest hits are gathered per rank into SummaryItems. Positions
 * are read from per-directory map.txt property files under imgBase and cached in a shared map.
 * go() runs testDBs for each ARFF file on a thread pool, and testDBs runs one task per patient and
 * then appends one scaled row to the shared output writer. The static drivers build
 * multi-representation databases and tune a distance measure before calling testDBs.
 */
package experiments.fg.dicom;

import dm.algorithms.MMMDist;
import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MRObjects.BayesDist;
import dm.data.MRObjects.MRDataObject;
import dm.data.database.Database;
import dm.data.database.ObjectDistributor;
import dm.data.database.RandomSequOD;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import experiments.fg.Collections2;
import experiments.fg.MREuclidianDistanceSI;

import ir.beldelix.ArrayUtils;
import ir.beldelix.FileExtensionFilter;
import ir.beldelix.FileInfo;
import ir.beldelix.statistics.SummaryItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class DicomNNTest<T extends DataObject> {

    /**
     * Scale factor applied to every printed statistic and to the best sum that myTest logs with a
     * "cm" suffix.
     */
    private static final int STD_SIZE = 180;

    /**
     * Orders files by descending length, so go() submits the largest ARFF files first.
     */
    class FileSizeComparator<T extends File> implements Comparator<T> {

        public int compare(T o1, T o2) {
            return -(int) (o1.length() - o2.length());
        }
    }
   
    static final Logger log = Logger.getLogger(DicomNNTest.class.getName());
    /**
     * Lazily filled by getMap, keyed by the directory part of a primary key, and shared by all
     * worker threads.
     */
    private final ConcurrentHashMap<String, Properties> maps = new ConcurrentHashMap<>();
    private final File imgBase;
    private final File arffBase;
    private final BufferedWriter output;
    /**
     * Read and set only inside the synchronized printResult, so the header row is written once per
     * instance even when several testDBs runs finish at the same time.
     */
    private boolean wroteHeader = false;
    /**
     * Number of neighbour ranks scored per query and number of SummaryItems per run; testAPatient
     * asserts that at least this many candidates were collected.
     */
    private final int k = 5;
    /**
     * Neighbours taken from each other patient; with 1, a query needs at least k = 5 other
     * patients to fill its queue.
     */
    private final int knn = 1;
    /**
     * Incremented when an ARFF task is submitted and decremented when it starts, so the logged
     * value counts tasks still waiting.
     */
    AtomicInteger total = new AtomicInteger(0);
    private int cpus;
    /**
     * Share of each patient's objects used as queries; the static drivers overwrite it before
     * calling testDBs.
     */
    private double samplingRate = .4;

    public DicomNNTest(File imgBase, File arffBase, File outputFile, int cpus) throws Exception {
        this(imgBase, arffBase, outputFile, cpus, false);
    }

    /**
     * With append false the output file is truncated; the writer stays open until go() or a driver
     * closes it.
     */
    public DicomNNTest(File imgBase, File arffBase, File outputFile, int cpus, boolean append) throws Exception {        
        this.imgBase = imgBase;
        this.arffBase = arffBase;
        output = new BufferedWriter(new FileWriter(outputFile, append));
        this.cpus = cpus;
    }

    /**
     * Closes the output once every task has finished or the one-day wait ends, so later writes
     * through this instance raise an IOException.
     */
    public void go() throws InterruptedException, IOException {
        File[] arffs = arffBase.listFiles(new FileExtensionFilter(".arff"));
        assert arffs != null : "arffs = null: " + arffBase.getAbsolutePath();
        assert arffs.length > 0 : "no arffs found " + arffBase.getAbsolutePath();
        Arrays.sort(arffs, new FileSizeComparator());
        ExecutorService es = Executors.newFixedThreadPool(cpus);
        for (final File anArff : arffs) {
            log.info("remaining " + total.incrementAndGet());
            es.submit(new Runnable() {

                public void run() {
                    try {
                        log.info("remaining " + total.decrementAndGet() + " " + anArff.getName() + " " + anArff.length() / 1024 + "kb");
                        testAnArff(anArff);
                    } catch (Throwable t) {
                        // Any failure in one file ends the whole JVM, so no partial results table
                        // is produced with a file missing.
                        log.severe(t.toString());
                        t.printStackTrace();
                        System.exit(1);
                    }
                }
            });
        }
        es.shutdown();
        es.awaitTermination(1, TimeUnit.DAYS);
        output.close();
    }

    /**
     * The loader returns an array of databases and each one is treated as one patient; a load
     * failure ends the JVM.
     */
    public void testAnArff(File anArff) throws IOException, InterruptedException {
        List<Database<T>> patients = new ArrayList<Database<T>>();
        try {
            Database<T>[] dbs = DBLoader.loadDataFromFile(anArff, "classId", "id", false);
            patients.addAll(Arrays.asList(dbs));
        } catch (Exception ex) {
            log.log(Level.SEVERE, FileInfo.getInfo(anArff), ex);
            System.exit(1);
        }
        testDBs(patients, anArff.getName());
    }

    /**
     * Creates k items named "<name> 1" to "<name> k", runs one task per patient, waits, prints one
     * row and returns the items so callers can compare their means.
     */
    public List<SummaryItem> testDBs(final List<Database<T>> patients, String name) throws IOException, InterruptedException {
        final List<SummaryItem> si = new ArrayList<SummaryItem>(k);

        for (int i = 0; i < k; i++) {
            si.add(new SummaryItem(name + " " + (i + 1)));
        }

        // A new pool per call; when go() runs several files at once, up to cpus × cpus worker
        // threads can exist.
        ExecutorService es = Executors.newFixedThreadPool(cpus);
        for (final Database<T> testPatient : patients) {
            es.submit(new Runnable() {

                public void run() {
                    try {
                        testAPatient(patients, testPatient, si);
                    } catch (Throwable t) {
                        log.log(Level.SEVERE, null, t);
                        System.exit(1);
                    }
                }
            });
        }
        es.shutdown();
        es.awaitTermination(1, TimeUnit.DAYS);
        printResult(si);
        return si;
    }

    /**
     * For each sampled query, merges the knn best hits from every other patient, then records
     * position deltas for the k best merged candidates.
     */
    private void testAPatient(Collection<Database<T>> allPatients, Database<T> testPatient, List<SummaryItem> si) {
        List<T> all = new ArrayList<T>();
        Iterator<T> it = testPatient.objectIterator();
        while (it.hasNext()) {
            all.add(it.next());
        }

        // Seeding with 1 yields the same random sequence on every call, so repeated runs in myTest
        // score different weights on the same queries. The size is truncated: 50 objects at 0.4
        // give 20 queries, 2 objects give 0.
        all = Collections2.randomSample(all, (int) (all.size() * samplingRate), new Random(1));

        for (T testFv : all) {
            double referencePos = getPos(testFv);            
            PriorityQueue<T> totalQueue = new PriorityQueue<T>(true, allPatients.size());

            for (Database<T> candidateDB : allPatients) {
                // Skips the query's own patient, so neighbours come only from other patients.
                if (candidateDB.equals(testPatient)) {
                    continue;
                }
                // Every database must be a SequDB; any other type throws ClassCastException, which
                // the task turns into a JVM exit.
                PriorityQueue<T> knnPQ = ((SequDB<T>) candidateDB).kNNQuery2(testFv, knn);
                while (!knnPQ.isEmpty()) {
                    totalQueue.add(knnPQ.removeFirstEntry());
                }
            }
            assert totalQueue.size() >= k : "Queue underfilled! size: " + totalQueue.size();

            // nearest neighbours from all other patients; the k closest are evaluated
            for (int i = 0; i < k; i++) {
                T fv = totalQueue.removeFirstEntry().getValue();
                double nnPos = getPos(fv);

                // Example: reference 0.42 and neighbour 0.37 give 0.05, printed as 9.00 after
                // scaling by 180.
                double delta = Math.abs(referencePos - nnPos);

                // Item i collects the i-th ranked neighbour's delta across all queries of all
                // patients.
                si.get(i).add(delta);
            }
        }
    }

    /**
     * Synchronized so rows from concurrent testDBs runs do not interleave. The header has four
     * columns per item, so k = 5 gives 20 statistic columns after the name.
     */
    private synchronized void printResult(List<SummaryItem> si) throws IOException {
        StringBuilder sb = new StringBuilder(300);
        Object lock = new Object();
        if (!wroteHeader) {
            wroteHeader = true;
            sb.append("name ;");
            for (SummaryItem i : si) {
                sb.append("min ;max ;mean ;stdev ;");
            }
            output.write(sb.toString());
            sb.setLength(0);
            output.newLine();
            output.flush();
        }

        // The row is labelled with the first item's name, which carries the " 1" suffix.
        sb.append(si.get(0).getName() + ";");
        for (SummaryItem i : si) {            
            double min = i.getMin() * STD_SIZE;
            double max = i.getMax() * STD_SIZE;
            double mean = i.getMean() * STD_SIZE;
            double std = i.getStdD() * STD_SIZE;
            sb.append(String.format("%.2f;%.2f;%.2f;%.2f;", min, max, mean, std));
        }
        output.write(sb.toString());
        output.newLine();
        output.flush();
    }

    /**
     * Expects a primary key of the form "dir/name": dir selects imgBase/dir/map.txt and name is
     * the property looked up. A missing property yields null, and Double.valueOf then throws a
     * NullPointerException.
     */
    public Double getPos(T fv) {
        String[] primkey = fv.getPrimaryKey().split("/");
        String value = getMap(primkey[0]).getProperty(primkey[1]);
        return Double.valueOf(value);
    }

    public synchronized Properties getMap(String dir) {
        Properties map = maps.get(dir);
        if (map == null) {
            File mapFile = new File(imgBase, dir + "/map.txt");
            map = new Properties();
            // The map is stored before loading, which is sound only because the whole method is
            // synchronized, so no other thread can see it half-filled.
            maps.put(dir, map);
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
     * Closes the writer when the instance is garbage-collected; close errors are only logged.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            output.close();
        } catch (IOException i) {
            log.log(Level.SEVERE, null, i);
            return;
        } finally {
            super.finalize();
        }
    }

    /**
     * Bootstraps MMMDist on the united training sets of each representation, logs the resulting
     * parameter matrices, then scores a BayesDist with Euclidean distance per representation at
     * sampling rate 0.6.
     */
    private static void museTest(DicomNNTest<MRDataObject<FeatureVector>> dnn, List<File> files) throws Exception {
        log.info("reading & converting dbs");
        List<Database[]> databases = new ArrayList<Database[]>();
        for (File dbFile : files) {
            databases.add(DBLoader.loadDataFromFile(dbFile, "classId", "id", false));
        }

        // Used only for the log message; counts the vectors over all loaded representations.
        int count = 0;
        for (Database[] db : databases) {
            for (Database adb : db) {
                count += adb.getCount();
            }

        }
        log.info("operating on " + count + " vectors");

        List<ObjectDistributor> distributors = new ArrayList<ObjectDistributor>();
        for (Database[] dbArray : databases) {
            distributors.add(new RandomSequOD(3, 5, 1, dbArray));
        }

        // One row per representation, each holding a single database united from that
        // representation's training set.
        Database[][] input = new Database[distributors.size()][1];
        for (int i = 0; i < input.length; i++) {
            input[i][0] = DBLoader.uniteDBs(distributors.get(i).getTrainingSet());
        }

        log.info("creating mmmdist");
        MMMDist mmm = new MMMDist(input);
        log.info("bootstraping");
        mmm.bootStrap();

        double[][] simParam = mmm.simParam;
        double[][] dissimParam = mmm.dissimParam;
        StringBuilder sb = new StringBuilder();
        sb.append("\ndissim:");
        for (double[] dissimRow : dissimParam) {
            sb.append("\n" + ArrayUtils.join(dissimRow, ";"));
        }
        sb.append("\nsim:");
        for (double[] simRow : simParam) {
            sb.append("\n" + ArrayUtils.join(simRow, ";"));
        }
        log.info(sb.toString());

        log.info("doing real test");
        DistanceMeasure[] dmArray = new DistanceMeasure[databases.size()];
        for (int i = 0; i < dmArray.length; i++) {
            dmArray[i] = new EuclidianDistance();
        }
        BayesDist<MRDataObject<FeatureVector>> bd = new BayesDist(simParam, dissimParam, dmArray);
        List<Database<MRDataObject<FeatureVector>>> mrdb = DbConverter.toMR(bd, files.toArray(new File[0]));
        dnn.samplingRate = .6;
        dnn.testDBs(mrdb, "muse");
        dnn.output.close();
    }

    /**
     * First runs unweighted to collect mean distances per representation and turns them into base
     * weights. It then searches multipliers one representation at a time, keeping whichever lowers
     * the summed means of the three nearest ranks.
     */
    private static void myTest(DicomNNTest<MRDataObject<FeatureVector>> dnn, List<File> files) throws Exception {
        log.info("loading & merging data");
        MREuclidianDistanceSI<MRDataObject<FeatureVector>> mrd = new MREuclidianDistanceSI<MRDataObject<FeatureVector>>();
        List<Database<MRDataObject<FeatureVector>>> mrdb = DbConverter.toMR(mrd, files.toArray(new File[0]));
        dnn.samplingRate = .2;

        log.info("calculate average distances");
        mrd.resetSi();
        dnn.testDBs(mrdb, "unweighted");

        double[] avgWeights = new double[mrd.si.size()];
        for (int i = 0; i < mrd.si.size(); i++) {
            // The inverse mean evens out representation scales: mean 0.25 gives weight 4. A mean
            // of 0 gives infinity, which is reset to 0 and disables that representation.
            avgWeights[i] = 1 / mrd.si.get(i).getMean();
            if (Double.isNaN(avgWeights[i]) || Double.isInfinite(avgWeights[i])) {
                avgWeights[i] = 0;
            }
        }
        log.info("average weights: ;" + ArrayUtils.join(avgWeights, ";", "%.5f"));

        double[] bestWeights = new double[avgWeights.length];

        // The first two multipliers are fixed and the search starts at index 2; later entries stay
        // 0 until their turn, so earlier steps are scored without them.
        bestWeights[0] = .1;
        bestWeights[1] = .9;
        double minDist = Double.MAX_VALUE;
        List<SummaryItem> result = null;


        for (int i = 2; i < bestWeights.length; i++) {
            log.info("representation " + (i + 1) + "/" + avgWeights.length);

            double bestWeight = 0;
            // Steps of 0.5 are exact in binary, so the loop reaches 4.0 exactly and tries nine
            // values.
            for (double aWeight = 0; aWeight <= 4.0; aWeight += .5) {
                bestWeights[i] = aWeight;
                double[] testWeights = avgWeights.clone();
                ArrayUtils.mul(testWeights, bestWeights);

                mrd.resetSi();
                mrd.weights = testWeights;
                // The weights are assigned to the distance shared by all converted objects, and
                // its statistics are reset first. Each call also prints a row to the output.
                result = dnn.testDBs(mrdb, "Gewichtet: Rep.:" + i + " Gewicht: " +  aWeight);
                double dist = result.get(0).getMean();
                dist += result.get(1).getMean();
                dist += result.get(2).getMean();
                // minDist carries over between representations, so a representation whose best
                // value never beats the earlier minimum keeps multiplier 0.
                if (dist < minDist) {
                    minDist = dist;
                    bestWeight = aWeight;
                }
            }
            bestWeights[i] = bestWeight;
        }
        // Scaled by STD_SIZE like the printed statistics.
        log.info("Best sum: " + minDist * STD_SIZE + "cm"); 
        log.info(";weights    ;" + ArrayUtils.join(avgWeights, ";", "%.7f"));
        log.info(";bestweights;" + ArrayUtils.join(bestWeights, ";", "%.7f"));
        dnn.output.close();
    }

    public static void main(String[] args) throws Exception {
        LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
        File home = new File(System.getProperty("user.home"));
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            home = new File("P:/");
        }
                home = new File("/theseus/data/medico dicom auswahl/");
        File logFile = new File(home, "/arff/fg/representations.log");
        File patienten = new File(home, "/patienten/");
        File arffBase = new File(home, "/arff/fg/");

        DicomNNTest<MRDataObject<FeatureVector>> dnn = new DicomNNTest<MRDataObject<FeatureVector>>(patienten, arffBase, logFile, Runtime.getRuntime().availableProcessors(),false);
        List<File> files = new ArrayList<File>();

        files.add(new File(home, "/arff/fg/grays/pGrayHistogram-15-0.arff"));
        files.add(new File(home, "/arff/fg/phogs/phog3_1-0-7-5-3.arff"));

        // Adds each entry of the descriptor directory whose name contains an underscore.
        files.addAll(Arrays.asList(new File(home, "/arff/imagedescriptor/").listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.contains("_");
            }
        })));
        // File ordering is lexicographic by path, so weight indices map to the same files on every
        // run.
        Collections.sort(files);
        myTest(dnn,files);
    }
}
