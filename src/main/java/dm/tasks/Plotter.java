package dm.tasks;

import dm.algorithms.DensityPlot;
import dm.algorithms.OPTICs;
import dm.data.DBLoader;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.database.Database;
import dm.data.texttype.TextDoc;
import dm.gui.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Simple class to generate OPTICS/OPTICS-Cluster-Plot from command line.
 * 
 */
public class Plotter {
	
  /**
   * Reads ARFF file, processes it and writes the OPTICS plot for it
   * 
   * @param fileName 
   *            the file to load
   * @param eps 
   *            epsilon (maximum reachability for clustering plot, maximum neighborhood for database)
   * @param minpts 
   *            minimum points per cluster
   * @param pBar 
   *            a progressbar to show the progress of the processing
   * @param dataSetisTextBased 
   *            Whether the given data set is text based (Vector Space Model) and use a cosine distance measure or
   *            not (Euclidian distance)
   */
	public static void writeOpticsPlotForARFF(final String fileName, double eps,
			int minpts, ProgressBar pBar, boolean dataSetisTextBased) throws Exception {
		Database[] db = null;
		Database unionDb = null;
		if (dataSetisTextBased) {
			db = DBLoader.loadCosDataFromFile(new File(fileName));
			unionDb = DBLoader.uniteDBs(db);
		} else {
			db = DBLoader.loadDataFromFile(new File(fileName));
			unionDb = DBLoader.uniteDBs(db);
		}

		OPTICs clu = new OPTICs(unionDb);		
		clu.scan(eps, minpts, fileName, pBar);
	}
	
	  /**
	   * Processes the specified file which must be a MI file and
	   * writes the plot for this file
	   * 
	   * @param fileName
	   *       the file to be processed
	   * @param newExtension
	   *       the file extension for the generated plot file
	   * @param pb
	   *       a progressbar to show progress on
	   * @param minPts
	   * 	   the minPts parameter      
	   * @param eps
	   *       the eps parameter        
	   * @param disf 
	   * 	   the distance measure to use

	   */
	public static String processMIFile(String fileName, String newExtension, ProgressBar pb, 
			int minPts, double eps, MIDistanceMeasure disf){ 					
		Database[] db = null;			
		File file = new File(fileName);					
		try {
			db = DBLoader.loadMIDataFromFile(file);
		} catch (Exception e){
			e.printStackTrace();
		}		
		Database unionDb = DBLoader.uniteDBs(db);	

		String outFileName = fileName + "_" + disf;
		
		unionDb.setDistanceMeasure(disf);
		OPTICs optics = new OPTICs(unionDb);
		outFileName = optics.scan(eps,minPts,outFileName,pb);				
		return outFileName;
	}
	
	  /**
	   * Processes the specified file which must be a text based MI file and
	   * writes the plot for this file.
	   * 
	   * @param fileName
	   *            the file to be processed
	   * @param newExtension
	   *            the file extension for the generated plot file
	   * @param pb
	   *            a progressbar to show progress on
	   * @param minPts
	   *            the minPts parameter
	   * @param eps
	   *            the eps parameter
	   * @param disf
	   *            the distance measure to use

	   */
	public static String processTextMIFile(String fileName, String newExtension, ProgressBar pb, 
			int minPts, double eps, MIDistanceMeasure disf){ 					
		Database[] db = null;			
		File file = new File(fileName);					
		try {			
			db = DBLoader.loadMICosDataFromFile(file);
		} catch (Exception e){
			e.printStackTrace();
		}		
		Database unionDb = DBLoader.uniteDBs(db);	

		String outFileName = fileName + "_" + disf;
		
		unionDb.setDistanceMeasure(disf);
		OPTICs optics = new OPTICs(unionDb);
		outFileName = optics.scan(eps,minPts,outFileName,pb);				
		return outFileName;
	}
		
  /**
   * Processes the specified file which must be an ARFF file and writes the plot
   * for this file
   * 
   * @param fileName
   *            the file to be processed
   * @param newExtension
   *            the file extension for the generated plot file
   * @param pb
   *            a progressbar to show progress on
   * @param minPts
   *            the minimum points for the clustering
   * @param eps
   *            the maximum reachability for the plot (or the neighborhood parameter for the
   *            database)
   * @param multipleInstance
   *            whether the dataset is multiple instance or not
   */
	public static String processFile(String fileName, String newExtension, ProgressBar pb,
			int minPts, double eps,boolean multipleInstance) { 			
		Database[] db = null;			
		File file = new File(fileName);					
		try {
			// check whether we should work with a multiple instance data set or not
			if (multipleInstance) {
				// load multiple instance data set
				db = DBLoader.loadMIDataFromFile(file);
				db = DBLoader.resolveDB(db);
			} else {
				// load normal database
				db = DBLoader.loadDataFromFile(file);
			}
		} catch (Exception e){
			e.printStackTrace();
		}		
		Database unionDb = DBLoader.uniteDBs(db);				
		System.out.println("Database has " + unionDb.getCount() + " instances.");
		
		OPTICs optics = new OPTICs(unionDb);
		String outFileName = optics.scan(eps,minPts,fileName,pb);						
		return outFileName;
	}
	
	  /**
	   * Processes the specified file which must be an ARFF file and writes the plot
	   * for this file
	   * 
	   * @param fileName
	   *            the file to be processed
	   * @param newExtension
	   *            the file extension for the generated plot file
	   * @param pb
	   *            a progressbar to show progress on
	   * @param minPts
	   *            the minimum points for the clustering
	   * @param eps
	   *            the maximum reachability for the plot (or the neighborhood parameter for the
	   *            database)
	   * @param multipleInstance
	   *            whether the dataset is multiple instance or not
	   */
		public static String processTextFile(String fileName, String newExtension, ProgressBar pb,
				int minPts, double eps,boolean multipleInstance) { 			
			Database[] db = null;			
			File file = new File(fileName);					
			try {				
				// check whether we should work with a multiple instance data set or not
				if (multipleInstance) {
					// load multiple instance data set
					db = DBLoader.loadMICosDataFromFile(file);
					db = DBLoader.resolveDB(db);
				} else { 
					// load normal database
					db = DBLoader.loadCosDataFromFile(file);					
				}
			} catch (Exception e){
				e.printStackTrace();
			}		
			Database unionDb = DBLoader.uniteDBs(db);	
			OPTICs optics = new OPTICs(unionDb);
			String outFileName = optics.scan(eps,minPts,fileName,pb);						
			return outFileName;
		}
	  
		/**
		 * Processes the specified file which must be an ARFF file and writes a density plot
		 * for this file
		 * 
		 * @param fileName
		 *            the file to be processed
		 * @param newExtension
		 *            the file extension for the generated plot file
		 * @param pb
		 *            a progressbar to show progress on
		 * @param dataSetisTextBased
		 *            Whether the given data set is text based (Vector Space Model) and use a cosine distance measure or
		 *            not (Euclidian distance)
		 * @param minPts
		 *            the minimum points for the clustering
		 * @param eps
		 *            the maximum reachability for the plot (or the neighborhood parameter for the
		 *            database)
		 */
			public static String processDensityPlot(String fileName, String newExtension, ProgressBar pb,
					int minPts, double eps, boolean dataSetisTextBased) throws IOException { 			
				Database[] db = null;			
				File file = new File(fileName);					
				try {																	
						if (dataSetisTextBased) {
							db = DBLoader.loadMICosDataFromFile(file);
						} else {
							db = DBLoader.loadMIDataFromFile(file);
						}
					   					
				} catch (Exception e){
					e.printStackTrace();
				}		
				Database unionDb = DBLoader.uniteDBs(db);	
				File out = new File(file.getParentFile(), file.getName() + newExtension);
				DensityPlot optics = new DensityPlot(unionDb, minPts, eps, pb);
				optics.writeOpticsPlot(out);
				return out.getAbsolutePath();
			}
	
	/**
	 * Main method for test purpose
	 */
	public static void main(String[] args) {
    // load multiple instance data set
		Database[] db = null;			
		File file = new File("C:\\Dokumente und Einstellungen\\someuser\\Desktop\\Vico\\Data\\MI-Testbase\\healthcare.sector_8000w.arff");
		try {
			db = DBLoader.loadMICosDataFromFile(file);
			db = DBLoader.resolveDB(db);
		} catch (Exception e){
			e.printStackTrace();
		}		
		Database unionDb = DBLoader.uniteDBs(db);

		TextDoc doc1 = (TextDoc) unionDb.getInstance("2;www.abbott.com-190");
		TextDoc doc2 = (TextDoc) unionDb.getInstance("2;www.lilly.com-232");
		
		Iterator iter = doc1.words.entrySet().iterator();
		while (iter.hasNext()){
			Map.Entry me = (Map.Entry)iter.next();
			String aktWord = (String)me.getKey();
			Double n1 = (Double)me.getValue();
			Double n2 = (Double)doc2.getWords().get(aktWord);
			if(n2 != null){
				System.out.println(aktWord + " : " + n1.toString() + " " + n2.toString());
			}
		}
		
		System.out.println("Distance: " + doc1.distance(doc2));
	}

}
