/*
 * Builds multi-resolution PHOG descriptors from image folders into an ARFF file, and tests whether
 * the first histogram level of such descriptors works as a filter for exact k-nearest-neighbour
 * search. The test methods load an ARFF through DBLoader and gather every class database into one
 * list. They cut each vector into a short filter prefix of `bins` values and a longer exact
 * prefix. Each then compares a full sequential scan against a filter-and-refine search, printing
 * "Fehler" when the first priorities of the two result queues differ. subArray is the shared
 * helper that makes every prefix copy.
 */
package ir.Seldenex.phog;

import dm.data.DBLoader;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.XtreeDB;
import dm.data.database.sstree.SSTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.ManhattenDistance;
import dm.util.PriorityQueue;

import experiments.te.filter.PCA;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import ir.beldelix.ArffWriter;
import ir.beldelix.Miscellaneous;
import ir.beldelix.statistics.Statistics;

import java.awt.color.CMMException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.LogManager;

import javax.imageio.ImageIO;

public class PhogTest {

	public static void main(String[] args) throws Exception {
		// Runs the filter test with k=2, bins=10 and levels=3, on a file named in the
		// hogs_<bins>_<levels>_c256 pattern that toArff writes.
		PhogTest.filterTest2("../data/arff/hogs/hogs_10_3_c256.arff",2,10,3);
	}

	public static ImageProcessor getImageProcessor(String file) throws InterruptedException, IOException{
		ColorProcessor colorImage = new ColorProcessor(javax.imageio.ImageIO.read(new File(file)));
		// Converts the colour image to a 16-bit grayscale processor with scaling on, so
		// PhogGenerator gets a single-channel image.
		ImageProcessor grayImage = colorImage.convertToShort(true);
		return grayImage;
	}
	
	public static void toArff() throws InterruptedException, IOException{
		int levels = 3;
		int bins = 20;
		int dim = 0;
		// Level l contributes 4^l histograms of `bins` values each; with levels=3 and bins=20 the
		// dimension is (1+4+16)*20 = 420.
		for(int l=0;l<levels;l++)
			dim += (int)Math.pow(4,l)*bins;
		BufferedWriter out = new BufferedWriter(new FileWriter("../data/arff/hogs/hogs_"+bins+"_"+levels+"_c256.arff"));
		Vector<File> folders = Miscellaneous.getFolders(new File("\\\\storage.example\\public\\nfs\\infdbs\\WissProj\\Theseus\\Data\\Caltech_256"));
		// The header is sized from the folder count, used as the number of classes, and from the
		// computed dimension.
		out.write(ArffWriter.arffHeader(folders.size(), dim));
		for(int  c= 0; c<folders.size();c++){
			File folder = folders.get(c);
			Vector<File> images = Miscellaneous.getFilesFromFolder(folder);
			ArrayList<String> test = new ArrayList<String>();	
			for(File image  :images){
				System.out.println("Generating Phog: "+folder.getName()+"/"+image.getName());
				try{
					PhogGenerator pg = new PhogGenerator(folder.getName()+"/"+image.getName(),getImageProcessor(image.getAbsolutePath()),levels,bins);
					
					// The folder index c is appended after the descriptor text as the class label,
					// and the stream is flushed after each image.
					out.write(pg.getMRPhog()+Integer.toString(c)+"\n");
					out.flush();
					System.gc();
				}catch(CMMException cmm){
					System.out.println("Konnte Bild nicht verarbeiten");
				}
				
			}
		}
		out.close();
	}
	
	public static void getStatistics(String file) throws Exception{
		// Logging konfigurieren
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
		
		// The loaded databases are walked by index c; each gets a Manhattan distance before
		// statistics are computed.
		Database[] db = DBLoader.loadDataFromFile(new File(file), "class","id",false);
		Statistics s = new Statistics();
		for(int c =0; c<db.length;c++){
			db[c].setDistanceMeasure(new ManhattenDistance());
		}
		System.out.println(s.getStatistics(db));
	}
	
	public static void filterTest(String file,int k,int bins) throws Exception{
		Database[] db = DBLoader.loadDataFromFile(new File(file), "class","id",false);
		DistanceMeasure dm1 = new ManhattenDistance();
		
		ArrayList<FeatureVector> all = new ArrayList<FeatureVector>();
		for(int c = 0; c<db.length;c++){
			Iterator<FeatureVector> iter = db[c].objectIterator();
			while(iter.hasNext())
				all.add(iter.next());
		}
		System.out.println("Database has size: "+all.size());
		int pruned = 0;
		// Only the first 50 vectors serve as queries, so the file must yield at least 50 objects.
		for(int q = 0; q<50;q++){
			
			FeatureVector query = all.get(q);
			
			//the sequential search
			PriorityQueue realResult = new PriorityQueue(false, k);
			// Exact vectors are the first bins*5 values, covering the first two levels (1+4
			// histograms); with bins=20 that is 100 values.
			FeatureVector exactQuery = new FeatureVector("",subArray(query.values,0,bins*5));
			for(int d = 0; d<all.size();d++){
				FeatureVector exactDB =new FeatureVector("",subArray(all.get(d).values,0,bins*5));
				double dist =dm1.distance(exactQuery,exactDB);
				// addSecure is given k as its limit, so realResult keeps at most k entries.
				realResult.addSecure(dist,all.get(d),k);
			}
			
			//the search with the filter
			PriorityQueue filterResults = new PriorityQueue();
			for(int fdb = 0; fdb<all.size();fdb++){
				FeatureVector filterDB = new FeatureVector("",subArray(all.get(fdb).values,0,bins));
				FeatureVector filterQuery = new FeatureVector("",subArray(query.values,0,bins));
				double filterDist = dm1.distance(filterDB,filterQuery);
				filterResults.add(filterDist,all.get(fdb));
			}
			
			PriorityQueue result = new PriorityQueue(false,k);
			FeatureVector qu = new FeatureVector("",subArray(query.values,0,bins*5));
				while(!filterResults.isEmpty()){
					double filterDist = filterResults.firstPriority();
					// Candidates are refined from the front of filterResults until result holds k
					// entries and twice the front filter distance exceeds result's first priority;
					// the rest are left unrefined.
					if(result.size() == k && 2*filterDist > result.firstPriority()){
						break;
					}else{
						FeatureVector fv = new FeatureVector("",subArray(((FeatureVector)filterResults.removeFirst()).values,0,bins*5));
						double exactDist = dm1.distance(qu,fv);
						result.addSecure(exactDist,fv,k);
					}
				}
				
				// Whatever stays in filterResults was never refined and counts as pruned; the
				// printed average uses integer division by 50.
				pruned =  pruned + filterResults.size();
				if(realResult.firstPriority() != result.firstPriority())
					System.out.println("Fehler");
				
		}
		System.out.println("Pruned(average): "+pruned/50+" of "+all.size());
	}
	
	public static void filterTest2(String file,int k,int bins,int levels) throws Exception{
		int kB_per_Page = 1;
		Database[] db = DBLoader.loadDataFromFile(new File(file), "class","id",false);
		DistanceMeasure dm1 = new ManhattenDistance();
		// The Euclidean measure replaces the Manhattan one, so Euclidean distances are used from
		// here on.
		dm1 = new EuclidianDistance();
		
		//factor to adjust the filter distance to the real dimensions
		int factor = 0;
		// factor counts the histograms in `levels` levels; levels=3 gives 1+4+16 = 21, so with
		// bins=10 exact vectors hold 210 values.
		for( int i = 0; i<levels;i++) 
			factor = factor+ (int)(Math.pow(4,i));
		
		ArrayList<FeatureVector> all = new ArrayList<FeatureVector>();
		ArrayList<FeatureVector> filter = new ArrayList<FeatureVector>();
		TreeMap<String,FeatureVector> database = new TreeMap<String,FeatureVector>();
		
		for(int c = 0; c<db.length;c++){
			Iterator<FeatureVector> iter = db[c].objectIterator();
			while(iter.hasNext()){
				FeatureVector f = iter.next();
				// Vectors whose values are all zero are dropped from every structure.
				boolean allnu = true;
				for(int i = 0;i<f.values.length;i++)
					if(f.values[i] != 0)
						allnu = false;
				if(!allnu){	
					FeatureVector fv = new FeatureVector(f.getPrimaryKey(),subArray(f.values,0,factor*bins));
					all.add(fv);
					// Maps primary key to exact vector so filter hits can be refined; a repeated
					// key overwrites the earlier entry.
					database.put(f.getPrimaryKey(), fv);
					filter.add(new FeatureVector(f.getPrimaryKey(),subArray(fv.values,0,bins)));
				}
			}
		}
		//build the filter
		
		SSTree sstree = new SSTree(kB_per_Page*50/bins,kB_per_Page*128/bins, dm1);
		for(FeatureVector fv:filter)
			sstree.insert(fv);
		
		
		System.out.println("Database has size: "+all.size());
		int refinements = 0;
		long tSeq = 0;
		long tFilter =0;
		// 500 queries are taken from the front of `all`, so at least 500 non-zero objects are
		// needed.
		for(int q = 0; q<500;q++){

			FeatureVector query = all.get(q);
			
			

			//the sequential search
			FeatureVector exactQuery =new FeatureVector("",subArray(query.values,0,bins*factor));
			// Timing covers only the scan; building exactQuery falls outside it.
			long t = System.currentTimeMillis();
			PriorityQueue realResult = new PriorityQueue(false, k);
			for(int d = 0; d<all.size();d++){
				FeatureVector exactDB =new FeatureVector("",subArray(all.get(d).values,0,bins*factor));
				double dist =dm1.distance(exactQuery,exactDB);
				realResult.addSecure(dist,all.get(d),k);
			}
			tSeq += System.currentTimeMillis()-t;
			t = System.currentTimeMillis();
			PriorityQueue result = new PriorityQueue(false,k);
			FeatureVector filterQuery = new FeatureVector("",subArray(query.values,0,bins));
			// Resets the tree before each query so getNext starts a new ranking from filterQuery.
			sstree.reset();
			// The first k hits are refined unconditionally to fill result before any pruning test.
			for(int i = 0;i<all.size()&& i<k;i++){
				FeatureVector f = sstree.getNext(filterQuery);
				FeatureVector exact = database.get(f.getPrimaryKey());
				refinements++;
				result.addSecure(dm1.distance(exact,exactQuery),f, k);
			}
			
			// Further hits are pulled one by one; the bound all.size() caps the number of getNext
			// calls at the object count.
			for(int i = k;i<all.size();i++){
				FeatureVector f = sstree.getNext(filterQuery);
				double filterDist = dm1.distance(f,filterQuery);
				//fitting of the filter distance to the dimensions (related to real features)
				if(dm1 instanceof EuclidianDistance){
					double fac=0;
					// fac sums 4^-j over the levels; for levels=3 it is 1+0.25+0.0625 = 1.3125, so
					// the filter distance is scaled by about 1.146.
					for(int j = 0;j<levels;j++) fac += Math.pow(4, -j);
					filterDist = Math.sqrt(fac)*filterDist; 
				}else if(dm1 instanceof ManhattenDistance)
					filterDist = levels*filterDist;
				
				// Stops once result holds k entries and the scaled filter distance exceeds
				// result's first priority.
				if(result.size() == k && filterDist > result.firstPriority()){
					break;
				}else{
					FeatureVector exact = database.get(f.getPrimaryKey());
					refinements++;
					double exactDist = dm1.distance(exact,exactQuery);

					result.addSecure(exactDist,exact,k);
				}
			}
			
			tFilter+= System.currentTimeMillis()-t;
			if(realResult.firstPriority() != result.firstPriority())
					System.out.println("Fehler");
				
				
		}
		
		// Both averages are integer divisions over the 500 queries.
		System.out.println("Refined: "+(refinements/500)+" of "+all.size());
		// pageAccesses is read once after all queries and divided by 500.
		System.out.println("Page Accesses: "+sstree.pageAccesses/500);
		System.out.println(sstree.toString());
		System.out.println("Time: Seq: "+tSeq+" ms -  Filter: "+tFilter +" ms");
		}
	
	
	public static void filterTest3(String file,int k,int bins,int levels) throws Exception{
		Database[] db = DBLoader.loadDataFromFile(new File(file), "class","id",false);
		DistanceMeasure dm1 = new ManhattenDistance();
		
		//factor to adjust the filter distance to the real dimensions
		int factor = 0;
		for( int i = 0; i<levels;i++) 
			factor = factor+ (int)(Math.pow(4,i));
		
		ArrayList<FeatureVector> all = new ArrayList<FeatureVector>();
		TreeMap<String,FeatureVector> database = new TreeMap<String,FeatureVector>();
		
		// X-tree over the filter prefixes, built with the Manhattan measure that stays in effect
		// in this method.
		XtreeDB xtree =	new XtreeDB(4,12,10,0.4, 3, dm1);
		for(int c = 0; c<db.length;c++){
			Iterator<FeatureVector> iter = db[c].objectIterator();
			while(iter.hasNext()){
				FeatureVector f = iter.next();
				boolean allnu = true;
				for(int i = 0;i<f.values.length;i++)
					if(f.values[i] != 0)
						allnu = false;
				if(!allnu){	
					FeatureVector fv = new FeatureVector(f.getPrimaryKey(),subArray(f.values,0,factor*bins));
					// Only the first-level prefix goes into the tree; the exact prefix is stored
					// under the same key for refinement.
					xtree.insert(new FeatureVector(f.getPrimaryKey(),subArray(fv.values,0,bins)));
					database.put(f.getPrimaryKey(), fv);
					all.add(fv);
				}
			}
		}
		System.out.println("Database has size: "+all.size());
		int refinements = 0;
		double pas = 0;
		long tSeq = 0;
		long tFilter =0;
		for(int q = 0; q<500;q++){

			FeatureVector query = all.get(q);
			
			

			//the sequential search
			FeatureVector exactQuery =new FeatureVector("",subArray(query.values,0,bins*factor));
			long t = System.currentTimeMillis();
			PriorityQueue realResult = new PriorityQueue(false, k);
			for(int d = 0; d<all.size();d++){
				FeatureVector exactDB =new FeatureVector("",subArray(all.get(d).values,0,bins*factor));
				double dist =dm1.distance(exactQuery,exactDB);
				realResult.addSecure(dist,all.get(d),k);
			}
			tSeq += System.currentTimeMillis()-t;
			t = System.currentTimeMillis();
			PriorityQueue result = new PriorityQueue(false,k);
			FeatureVector filterQuery = new FeatureVector("",subArray(query.values,0,bins));
			xtree.reset();
			for(int i = 0;i<all.size()&& i<k;i++){
				// Double.MAX_VALUE is passed as the range and a fresh one-element array each call,
				// so no distance bound limits the hits.
				FeatureVector f = xtree.getNext(filterQuery,Double.MAX_VALUE,new double[1]);
				FeatureVector exact = database.get(f.getPrimaryKey());
				refinements++;
				result.addSecure(dm1.distance(exact,exactQuery),f, k);
			}
			
			for(int i = k;i<all.size();i++){
				FeatureVector f = xtree.getNext(filterQuery,Double.MAX_VALUE,new double[1]);
				double filterDist = dm1.distance(f,filterQuery);
				//fitting of the filter distance to the dimensions (related to real features)
				if(dm1 instanceof EuclidianDistance){
					double fac=0;
					for(int j = 0;j<levels;j++) fac += Math.pow(4, -j);
					// For a non-negative distance d, sqrt(fac*d*d) equals sqrt(fac)*d, the same
					// scaling as in filterTest2; under Manhattan, levels=3 triples the distance
					// instead.
					filterDist = Math.sqrt(fac*filterDist*filterDist); 
				}else if(dm1 instanceof ManhattenDistance)
					filterDist = levels*filterDist;
				
				// Comparing squares gives the same outcome as comparing the distances themselves
				// when both are non-negative.
				if(result.size() == k && filterDist*filterDist > result.firstPriority()*result.firstPriority()){
					break;
				}else{
					FeatureVector exact = database.get(f.getPrimaryKey());
					refinements++;
					double exactDist = dm1.distance(exact,exactQuery);
					result.addSecure(exactDist,exact,k);
				}
			}
			
			tFilter+= System.currentTimeMillis()-t;
			if(realResult.firstPriority() != result.firstPriority())
					System.out.println("Fehler");
			// Adds the tree's node-access count after each query; the sum is divided by 500 when
			// printed.
			pas =  pas+xtree.getXTree().getNodeAccesses();
		}
		
		System.out.println("Refined: "+(refinements/500)+" of "+all.size());
		System.out.println("Page Accesses: "+pas/500);
		// Entries 0 and 2 of getNumberOfNodes are printed as directory and data node counts.
		System.out.println("directory Nodes "+xtree.getXTree().getNumberOfNodes()[0]+" data Nodes: "+xtree.getXTree().getNumberOfNodes()[2]);
		System.out.println("Time: Seq: "+tSeq+" ms -  Filter: "+tFilter +" ms");
		}
	
	
	public static void testFilter(String file) throws Exception{
		Database[] db = DBLoader.loadDataFromFile(new File(file), "class","id",false);
		DistanceMeasure dm1 = new ManhattenDistance();
		dm1 = new EuclidianDistance();
		
		// Target dimension of the PCA-reduced filter vectors.
		int newDim = 15;
		
		ArrayList<FeatureVector> all = new ArrayList<FeatureVector>();
		ArrayList<FeatureVector> filter = new ArrayList<FeatureVector>();
		for(int c = 0; c<db.length;c++){
			Iterator<FeatureVector> iter = db[c].objectIterator();
			while(iter.hasNext()){
				FeatureVector f = iter.next();
				boolean allnu = true;
				for(int i = 0;i<f.values.length;i++)
					if(f.values[i] != 0)
						allnu = false;
				if(!allnu){
					// Only the first 20 values are kept, so every input vector needs at least 20
					// values.
					FeatureVector fv = new FeatureVector(f.getPrimaryKey(),subArray(f.values,0,20));
					all.add(fv);
				}
			}
		}
		System.out.println("Database has size: "+all.size());
		//build the filter
		PCA pca = new PCA();
		// The transformed list is read by the same indices as `all`, entry d of one matching entry
		// d of the other.
		filter = pca.transform(all, newDim);
		for(int q = 0; q<all.size();q++){
			System.out.println("Query"+q);
		// Checks every ordered pair of objects, so the work grows with the square of the object
		// count.
		for(int d = 0; d<all.size();d++){
			FeatureVector ex = all.get(d);
			FeatureVector exq = all.get(q);
			FeatureVector fi = filter.get(d);
			FeatureVector fiq = filter.get(q);
			
			double exactDist =dm1.distance(all.get(q),all.get(d));
			double filterDist = dm1.distance(filter.get(q),filter.get(d));
			// Prints a message for each pair where the reduced distance exceeds the exact one,
			// meaning the PCA distance is not a lower bound for that pair.
			if(filterDist > exactDist)
				System.out.println("hier ist der fehler");;
		}
		}
	}
	
	
	/**
	 * gets a subarray of the given length of the given array starting at s
	 */
	public static double[] subArray(double[] array,int s,int length){
		// Returns a new array; System.arraycopy throws if s+length runs past the source array.
		double[] res = new double[length];
		System.arraycopy(array, s, res, 0, length);
		return res;
	}
}
