/*
 * Builds a database of property feature vectors from frequent-subgraph mining output and a
 * class-label file, then measures k-nearest-neighbour accuracy on it. parseGSpanOutput first maps
 * each graph's line position in the labels file to its class. It then reads one feature per output
 * line and sets, for each listed graph, either a numeric count or a property flag. main loads the
 * data, copies every object into an X-tree backed database, prints tree statistics and reports
 * per-class and mean accuracy. The parser reads the static numProperties, so it must be set before
 * parsing.
 */
package dm.data.generator;

import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.XtreeDB;
import dm.data.database.index.xtree.CXTree;
import dm.data.database.index.xtree.LongCXTree;
import dm.data.database.index.xtree.XTree;
import dm.data.featureVector.SqEuclidianDistance;
import dm.data.featureVector.properties.PropertyFeatureVector;

import ir.Seldenex.index.AccuracyTestsUnthreaded;
import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GSpan2AttrInstances {
	
	/**
	 * Number of property features to read after the numeric ones; the default Integer.MAX_VALUE
	 * means no limit, so reading runs to the end of the file.
	 */
	public static int numProperties = Integer.MAX_VALUE;
	
	public static Database<PropertyFeatureVector> parseGSpanOutput(String filename, String classes, int numAttributes) throws NumberFormatException, IOException {
		Database<PropertyFeatureVector> db = new SequDB<PropertyFeatureVector>(new SqEuclidianDistance());
		String text;
		String prevObjectID = "";
		Map<String, Integer> classMap = new HashMap<String, Integer>();
		BufferedReader classesFile = new BufferedReader(new FileReader(classes));
		
		
		// read classes file
		int graphNr = 0;
		while ((text = classesFile.readLine()) != null) {
			String[] line = text.split("\\s");
			int classNr;
			try {
				classNr = Integer.parseInt(line[0]);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Cannot parse classNr of graph nr. " + graphNr);
			}
			classMap.put(graphNr + "", classNr);
			graphNr++;
		}
		classesFile.close();
		
		Map<String, Integer> graphNrMap = new HashMap<String, Integer>();
		
		BufferedReader gSpanFile = new BufferedReader(new FileReader(filename));
		
		Set<Integer> propSet = null;
		int featureNr = 0;
		// Each line is one feature, numbered in file order; its occurrences sit between '{' and a
		// final '}' as space-separated graphID:count pairs.
		while ((text = gSpanFile.readLine()) != null && true) {
			int beg = text.indexOf('{');
			if(beg == -1 || beg == text.length() -1 || text.charAt(text.length() - 1) != '}')
				throw new IllegalArgumentException("Illegal gSpan output line at attribute " + featureNr + ":\n\t" + text);
			
			String[] line = text.substring(beg + 1, text.length() - 1).split(" ");
			
			for (int i = 0; i < line.length; i++) {
				String[] graphCount = line[i].split(":");
				if(graphCount.length != 2)
					throw new IllegalArgumentException("Illegal gSpan occurence: '" + line[i] + "' at attribute " + featureNr + ":\n\t" + text);
				
				if (!classMap.containsKey(graphCount[0]))
					throw new IllegalArgumentException("not class label for graph " + graphCount[0]);
				int classNr = classMap.get(graphCount[0]);
				
				// A graph is created on its first occurrence, so graphs that occur in no feature
				// line are never inserted into the database.
				PropertyFeatureVector graph = db.getInstance(graphCount[0]);
				if (graph == null) {
					 // be aware (!) of that the double-values are beginning with 0
					graph = new PropertyFeatureVector(graphCount[0], new double[numAttributes], classNr, new HashSet<Integer>());
					db.insert(graph);
				}
				// The first numAttributes features fill the numeric vector with their counts;
				// later features only add their feature number to the property set, e.g. with
				// numAttributes 30, feature 31 adds 31.
				if(featureNr < numAttributes)
					graph.values[featureNr] = Integer.parseInt(graphCount[1]);
				else
					graph.getPropertySet().add(featureNr);
			}
			featureNr++;
			
			// With numAttributes 30 and numProperties 50, reading stops once featureNr reaches 80,
			// that is after 80 lines.
			if (numProperties != Integer.MAX_VALUE && featureNr - numProperties == numAttributes)
				break;
		}
		gSpanFile.close();
		
		return db;
	}
	
	public static void main(String[] args) throws NumberFormatException, IOException {
		int k = 5;
		int numAttr = 30;
		String freqStr = "_50";
		String gSpanFile = "P:/home/wiss/user1/Data/dd/gspan/dd" + freqStr + ".gs";
		String classes = "P:/home/wiss/user1/Data/dd/dd.lab";
		
		numProperties = 50;
		
		Database<PropertyFeatureVector> db = parseGSpanOutput(gSpanFile, classes, numAttr);
		System.out.println("DB size: " + db.getCount());
		int m = 4;
		int M = 8;
		int minF = 2;
		Database<PropertyFeatureVector> xt = new XtreeDB<PropertyFeatureVector>(m, M, numAttr, 0.2, minF, new SqEuclidianDistance() );
		
		/* Fill xtree */
		int numInserted = 0;
		Date jetzt = new Date();
		Iterator<PropertyFeatureVector> iterator = db.objectIterator();
		while (iterator.hasNext()) {
			xt.insert(iterator.next());
			numInserted++;
			if (numInserted % 1000 == 0)
				System.out.println(numInserted);
		}
		System.out.println("CXTree");
		// Picks the underlying XTree, whichever tree type the database is, to query height, root
		// size and node counts from.
		XTree actualXtree =
			(xt instanceof CXTree) ? ((CXTree) xt) :
			(xt instanceof LongCXTree) ? ((LongCXTree) xt) : ((XtreeDB) xt).getXTree();
		System.out.println("#instances: " + numInserted + "; height: " + actualXtree.getHeight() + ", root.s()=" + actualXtree.getRootEntry().getNode().size() + "; took " + Zeit.wieLange(jetzt));
		int[] numberOfNodes = actualXtree.getNumberOfNodes();
		System.out.println(numberOfNodes[0] + " directory-, " + numberOfNodes[1] + " super- and " + numberOfNodes[2] + " data nodes");
		jetzt = new Date();
		AccuracyTestsUnthreaded accTest = new AccuracyTestsUnthreaded();
		Map<Integer, Double> accsPerClass = accTest.getAccuracies(xt, k, 0.0);
		System.out.println(k + "-NN test run took " + Zeit.wieLange(jetzt));
		double mean = 0;
		System.out.println("class:\taccuracy");
		// The mean is unweighted over classes, so a small class counts as much as a large one.
		for (Map.Entry<Integer,Double> entry : accsPerClass.entrySet()) {
			System.out.println(entry.getKey() + ":\t" + entry.getValue());
			mean += entry.getValue();
		}
		System.out.println("mean accuracy: " + (mean / accsPerClass.size()));
		
	}

}
