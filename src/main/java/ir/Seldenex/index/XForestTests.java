package ir.Seldenex.index;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.xforest.XBundle;
import dm.data.database.xforest.XForest;
import dm.data.featureVector.EuclidianDistance;

import ir.beldelix.statistics.StatisticalQueryResult;
import ir.beldelix.statistics.Statistics;
import ir.beldelix.tools.Zeit;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XForestTests {

	/**
	 * Prints the fixed-bin recall/precision pairs as one R vector literal. Locale.US keeps '.' as
	 * the decimal mark, so R does not mistake it for the ',' separator. For two bins this prints
	 * "c(0.10, 0.5000,0.20, 0.4000)".
	 */
	public static void printSQR2RFormat(StatisticalQueryResult sqr){
		System.out.print("c(");
		for (Iterator iterator = sqr.pRFixBins.iterator(); iterator.hasNext();) {
			StatisticalQueryResult.PRTuple prt = (StatisticalQueryResult.PRTuple) iterator.next();
			System.out.print(String.format(Locale.US,"%1.2f, %2.4f",prt.recall,prt.precision));
			// The comma goes only between pairs, so R never gets an empty trailing element.
			if(iterator.hasNext())
				System.out.print(",");
		}
		System.out.print(")");
	}
	
	/**
	 * Emits R code that starts an empty l and appends one vector per result, in list order.
	 */
	public static void printSQRList2RFormat(List<StatisticalQueryResult> queryResults){
		int i = 0;
		System.out.println("l<-c()");
		for (Iterator iterator = queryResults.iterator(); iterator.hasNext();) {
			StatisticalQueryResult sqr = (StatisticalQueryResult) iterator
					.next();
			System.out.print("l<-c(l,list(");
			printSQR2RFormat(sqr);
			System.out.println("));");
			i++;
		}
	}
	
	public static void runPR(Database db, int k, int numThreads) throws InterruptedException {
		Statistics statistics = new Statistics();
		Date jetzt = new Date();
		Logger log = Logger.getLogger(Statistics.class.getName());
		log.setLevel(Level.FINE);

		statistics.setNThreads(numThreads);
		statistics.setK(k);

		// The database must be an XForest, or this cast throws ClassCastException.
		StatisticalQueryResult sqr = statistics.getStatisticsXF((XForest) db);
		System.out.println("took " + Zeit.wieLange(jetzt));
		
		System.out.print("all:\n"+sqr.toString()+"\n");
		System.out.print("or in R format:\na<-");
		printSQR2RFormat(sqr);
		System.out.println("\n#single classes:");
		printSQRList2RFormat(sqr.subQueryResults);

	}

	/**
	 * either loads the XForest from xfFileName, or creates a new XForest or
	 * XBundle from the arff file and passes the file name given to its
	 * constructor.
	 * 
	 * @param xfFileName
	 *            the name of the XForest-directory (is also the prefix String
	 *            given to the XForest(File))
	 * @param xfType
	 *            if nothing is loaded: either 0 -> XForest is created; or any
	 *            other value will result in the creation of an XBundle
	 * @param arffFile
	 *            the arff file a new XForest or XBundle is built from
	 * @return the loaded or created XForest
	 * @throws IOException
	 *             if loading or building fails
	 */
	public static XForest loadXForest(final String xfFileName, final int xfType,
			final String arffFile) throws IOException {
		XForest xf;

		// An existing directory always wins over arffFile, and xfType is then ignored.
		if (xfFileName != null && (new File(xfFileName)).isDirectory())
			xf = XForest.load(xfFileName);
		// - - - - - - - - - - - - - - - - - - - - - - create a new XForest
		else if (arffFile != null) {
			// Without a directory name, the constructors that take no file name are used.
			if (xfFileName == null)
				if (xfType == 0)
					xf = new XForest(arffFile, 2, 2, 16, false);
				else
					xf = new XBundle(arffFile, 2, 2, 16, false);
			else if (xfType == 0)
				xf = new XForest(arffFile, 2, 2, 16, false, xfFileName);
			else
				xf = new XBundle(arffFile, 2, 2, 16, false,
						new DistanceMeasure[] { new EuclidianDistance() }, null,
						xfFileName);
		} else
			throw new IllegalArgumentException("cannot load XForest from file '"
					+ xfFileName + "'");

		return xf;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff";
		 String saveXForestTo = "C:/WORK/Theseus/Experimente/Caltech5oeC/xf_cv";
		// This is set before the arguments are parsed, so args[3] overrides it.
		XForest.EXTEND_K_BY = 25;
		int numThreads = 2, k = 100;

		// Positional arguments are file, save prefix, k, EXTEND_K_BY, STOP_NUM_INSTANCES and
		// threads. Each numeric one must parse as an int.
		if (args.length != 0)
			filename = args[0];
		if (args.length >= 2)
			saveXForestTo = args[1];
		if (args.length >= 3)
			k = Integer.parseInt(args[2]);
		if (args.length >= 4)
			XForest.EXTEND_K_BY = Integer.parseInt(args[3]);
		if (args.length >= 5)
			XForest.STOP_NUM_INSTANCES =Integer.parseInt(args[4]);
		if (args.length >= 6)
			numThreads = Integer.parseInt(args[5]);

		
		Database dbs;
		Date jetzt = new Date();

		// STOP_NUM_INSTANCES is appended to the prefix, so each stop value gets its own directory.
		// Prefix ".../xf_cv" with 500 gives ".../xf_cv500".
		dbs = loadXForest(saveXForestTo + XForest.STOP_NUM_INSTANCES,
				0, filename);
		System.out.println("loading took " + Zeit.wieLange(jetzt));

		System.out.println("building XForest took " + Zeit.wieLange(jetzt));
		jetzt = new Date();
		int i = 0;
		for (Iterator iterator = dbs.objectIterator(); iterator.hasNext();) {
			DataObject obj = (DataObject) iterator.next(); 
			dbs.kNNQuery(obj, k);

			// Query results are discarded; only the total time and the progress every 1000 queries
			// are reported.
			if (++i % 1000 == 0)
				System.out.println("i " + i);
		}
		System.out.println(k + "-NN queries took " + Zeit.wieLange(jetzt));
	}
}
