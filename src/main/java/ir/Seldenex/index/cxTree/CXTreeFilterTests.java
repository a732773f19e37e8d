/*
 * Loads multi-instance objects from an ARFF file, splits them into single PropertyFeatureVector
 * instances and inserts each one through a FilterDB that wraps a CXTree. It then prints tree
 * statistics and runs a 10-NN accuracy test through the same FilterDB, printing each class's
 * accuracy and their mean. Control runs straight through main: static reader settings, loading,
 * index and filter setup, insertion, statistics, then the accuracy test. The one squared Euclidean
 * measure dmF is handed to the SMD object measure, the tree and the FilterDB.
 */
package ir.Seldenex.index.cxTree;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.XtreeDB;
import dm.data.database.filterDBs.DataObjectFilter;
import dm.data.database.filterDBs.FilterDB;
import dm.data.database.filterDBs.PropertyFeatureVectorFilter;
import dm.data.database.index.xtree.CXTree;
import dm.data.database.index.xtree.XTree;
import dm.data.featureVector.SqEuclidianDistance;
import dm.data.featureVector.properties.PropertyFeatureVector;

import ir.Seldenex.index.AccuracyTestsUnthreaded;
import ir.Seldenex.index.FilterDBTests;
import ir.beldelix.tools.Zeit;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * This class contains the main method for running a 10-NN test with CXTree,
 * built on a FilterDB.
 */
public class CXTreeFilterTests {
    public static void main(String[] args) throws IOException {
        int k = 10; // k-NN
        String propertyMappingFile =
                "P:/nfs/infdbs/WissProj/Theseus/Data/eigeneDaten/Conf_Images/8ClassesWithProperties.txt";

        String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/eigeneDaten/conf_sift_8c.arff";
        // FILTER_4 and ARFF_FEATURE_OFFSET are static fields of MIArffReader, so both are set
        // before loadMISeqDB is called and stay in effect for the rest of the JVM run.
        MIArffReader.FILTER_4 = false;

        DistanceMeasure<PropertyFeatureVector> dmF = new SqEuclidianDistance<PropertyFeatureVector>();
        MIDistanceMeasure<MultiInstanceObject<PropertyFeatureVector>> dm1
                = new SMD<PropertyFeatureVector>(dmF);

        MIArffReader.ARFF_FEATURE_OFFSET = 1;

        Database<MultiInstanceObject<PropertyFeatureVector>> dbMI
                = MIArffReader.loadMISeqDB(filename, 10000, 128, dm1, propertyMappingFile);
        Database<PropertyFeatureVector> xt = new CXTree(16, 32, 32, 0.2, 7, dmF, 9);
        // build4Groups runs before FilterDBTests.groupFilter is read on the next line, so whatever
        // it prepares in that static field is in place when the filter is built.
        FilterDBTests.build4Groups(null);
        DataObjectFilter<PropertyFeatureVector> dof = new PropertyFeatureVectorFilter(FilterDBTests.groupFilter, false, false);
        // Objects are inserted into and later queried through fdb rather than xt, so each one
        // passes the filter dof on its way to the tree.
        FilterDB<PropertyFeatureVector, Database<PropertyFeatureVector>, PropertyFeatureVector> fdb = new FilterDB<PropertyFeatureVector,
                Database<PropertyFeatureVector>, PropertyFeatureVector>(xt, dof, dmF);
        int numInserted = 0;
        Date jetzt = new Date();
        Iterator<PropertyFeatureVector> iterator = MultiInstanceObject.resolveDB(dbMI).objectIterator();
        while (iterator.hasNext()) {
            fdb.insert(iterator.next());
            numInserted++;
            // Progress is printed at each multiple of 1000, e.g. after the 1000th and 2000th
            // insert; a run of 999 objects prints nothing here.
            if (numInserted % 1000 == 0)
                System.out.println(numInserted);
        }
        System.out.println("building CXTree took " + Zeit.wieLange(jetzt));
        XTree actualXtree;
        // xt is declared as Database, so the XTree needed for statistics is reached by a cast; a
        // CXTree can be assigned to XTree, and the tree built above takes this first branch.
        if (xt instanceof CXTree)
            actualXtree = (CXTree) xt;
        else
            actualXtree = ((XtreeDB) xt).getXTree();
        // jetzt is not reset after the build, so this "took" is measured from the start of
        // insertion.
        System.out.println("\n#instances: " + numInserted + "; height: " + actualXtree.getHeight() +
                ", root.s()=" + actualXtree.getRootEntry().getNode().size() +
                "; took " + Zeit.wieLange(jetzt));
        int[] numberOfNodes = actualXtree.getNumberOfNodes();
        System.out.println(numberOfNodes[0] + " directory-, " + numberOfNodes[1] + " super- and "
                + numberOfNodes[2] + " data nodes");

        // Resetting jetzt keeps the build time out of the k-NN timing.
        jetzt = new Date();
        AccuracyTestsUnthreaded accTest = new AccuracyTestsUnthreaded();
        Map<Integer, Double> accsPerClass = accTest.getAccuracies(fdb, k,
                0.0d);
        System.out.println(k + "-NN test run took " + Zeit.wieLange(jetzt));

        // The mean is an unweighted average over classes: accuracies 0.8 and 0.6 give 0.7,
        // whatever the class sizes; an empty map gives 0.0/0, which prints NaN.
        double mean = 0d;
        System.out.println("class:\taccuracy");
        for (Map.Entry<Integer, Double> entry : accsPerClass.entrySet()) {
            System.out.println(entry.getKey() + ":\t" + entry.getValue());
            mean += entry.getValue();
        }
        System.out.println("mean accuracy: " + mean / accsPerClass.size());
    }
}
