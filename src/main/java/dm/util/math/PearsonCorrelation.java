package dm.util.math;

import dm.data.featureVector.FeatureVector;

import ir.beldelix.Math2;
import ir.beldelix.statistics.SummaryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides static methods to compute the Pearson correlation
 * coefficient in several ways.
 *
 */
public class PearsonCorrelation {

	private static Logger log = Logger.getLogger(PearsonCorrelation.class.getName());

	/**
	 * Computes correlation between feature values and a binary class label.
	 * The label is +1 for the values in x and -1 for the values in y.
	 * @param x the feature values of the positive class
	 * @param y the feature values of the negative class
	 */
	public static double classwiseCorrelation (List<Double> x, List<Double> y)
	{
		int sizex = x.size();
		int sizey = y.size();
		double meanLabel = (1.0 * (sizex-sizey)) / (1.0 *(sizex+sizey));
		double[] devPosNeg = new double[] { 1 - meanLabel, -1 - meanLabel };
		double labVar =  sizex *  devPosNeg[0] * devPosNeg[0] + sizey * devPosNeg[1] *devPosNeg[1];

		double mean = 0.0;
		double coVar = 0.0;
		double featVar = 0.0;

		for (java.util.Iterator<Double> xSumIt = x.iterator(); xSumIt.hasNext();) {
			mean += xSumIt.next();
		}

		for (java.util.Iterator<Double> ySumIt = y.iterator(); ySumIt.hasNext();) {
			mean += ySumIt.next();
		}

		mean /= (double)(sizex+sizey);


		// collect for positives
		SummaryItem si = new SummaryItem();
		for (java.util.Iterator<Double> xIt =  x.iterator(); xIt.hasNext();) {
			double val = xIt.next();
			si.add(val);
			double devFromMean = (val - mean);
			coVar += devFromMean * devPosNeg[0];
			featVar += devFromMean * devFromMean;
		}


		for (java.util.Iterator<Double> yIt =  y.iterator(); yIt.hasNext();) {
			double val = yIt.next();
			si.add(val);
			double devFromMean = (val - mean);
			coVar += devFromMean * devPosNeg[1];
			featVar += devFromMean * devFromMean;
		}



		// make sure nothing strange happens in terms of var(feature) = 0
		if (labVar == 0 || featVar == 0)
			return Double.NaN;

		double pearsonCorrelation = coVar / Math.sqrt(labVar * featVar);

		assert pearsonCorrelation <= 1. && pearsonCorrelation >= -1.;
		return pearsonCorrelation;
	}


	/**
	 * Computes correlation between feature values and a binary class label.
	 * The label is +1 for the values in x and -1 for the values in y.
	 * @param x the feature values of the positive class
	 * @param y the feature values of the negative class
	 */
	public static double classwiseCorrelation (double[] x, double[] y)
	{
		int sizex = x.length;
		int sizey = y.length;
		double meanLabel = (1.0 * (sizex-sizey)) / (1.0 *(sizex+sizey));
		double[] devPosNeg = new double[] { 1 - meanLabel, -1 - meanLabel };
		double labVar =  sizex *  devPosNeg[0] * devPosNeg[0] + sizey * devPosNeg[1] *devPosNeg[1];

		double mean = 0.0;
		double coVar = 0.0;
		double featVar = 0.0;

		for (int i = 0; i < x.length; i++) {
			mean += x[i];
		}

		for (int i = 0; i < y.length; i++) {
			mean += y[i];
		}

		mean /= (double)(sizex+sizey);


		// collect for positives
		SummaryItem si = new SummaryItem();
		for (int i = 0; i < x.length; i++) {
			double val = x[i];
			si.add(val);
			double devFromMean = (val - mean);
			coVar += devFromMean * devPosNeg[0];
			featVar += devFromMean * devFromMean;
		}


		for (int i = 0; i < y.length; i++) {
			double val = y[i];
			si.add(val);
			double devFromMean = (val - mean);
			coVar += devFromMean * devPosNeg[1];
			featVar += devFromMean * devFromMean;
		}



		// make sure nothing strange happens in terms of var(feature) = 0
		if (labVar == 0 || featVar == 0)
			return Double.NaN;

		double pearsonCorrelation = coVar / Math.sqrt(labVar * featVar);

		assert pearsonCorrelation <= 1. && pearsonCorrelation >= -1.;
		return pearsonCorrelation;
	}



	/**
	 * Computes pearson correlation between two feature vectors.
	 * @param a one feature vector (of any types that extends FeatureVector)
	 * @param b another feature vector
	 */
	public static double getCorrelation (FeatureVector a, FeatureVector b)
	{
		return getCorrelation(a.getValues(), b.getValues());
	}



	/**
	 * Computes pearson correlation between two arrays of doubles.
	 * @param x one feature vector (an array of double)
	 * @param y another feature vector (an array of double)
	 */
	public static double getCorrelation (double[] x, double[] y)
	{
		assert x.length == y.length : "different lengths: " + x.length + " <> " + y.length;
		SummaryItem siX = new SummaryItem("x");
		SummaryItem siY = new SummaryItem("y");
		SummaryItem siXY = new SummaryItem("x*y");

		for (int i = 0; i < y.length; i++) {
			siX.add(x[i]);
			siY.add(y[i]);
			siXY.add(x[i]*y[i]);
		}

		return getCorrelation(siX, siY, siXY);
	}


	/**
	 * Computes pearson correlation between two arrays of floats.
	 * @param x one feature vector(an array of float)
	 * @param y another feature vector (an array of float)
	 */
	public static double getCorrelation (float[] x, float[] y)
	{
		assert x.length == y.length : "different lengths: " + x.length + " <> " + y.length;
		SummaryItem siX = new SummaryItem("x");
		SummaryItem siY = new SummaryItem("y");
		SummaryItem siXY = new SummaryItem("x*y");

		for (int i = 0; i < y.length; i++) {
			siX.add(x[i]);
			siY.add(y[i]);
			siXY.add(x[i]*y[i]);
		}

		return getCorrelation(siX, siY, siXY);
	}



	/**
	 * Computes the pearson correlation coefficient based on given values.
	 * @param si_x the {@link SummaryItem} summarising the first feature vector
	 * @param si_y the {@link SummaryItem} summarising the second feature vector
	 * @param si_xy the {@link SummaryItem} summarising the product of the first times the second feature vector
	 * @return the Pearson correlation coefficient in [-1.0, 1.0]
	 */
	public static double getCorrelation (SummaryItem si_x, SummaryItem si_y, SummaryItem si_xy)
	{
		double covXY = si_xy.getMean() - si_x.getMean()*si_y.getMean();
		double stdX = si_x.getStdD();
		double stdY = si_y.getStdD();
		double correlation;

		if( stdX == 0.0 && stdY == 0.0 ) return 1.0;	// both constant, same value, makes sense to call that a correlation of 1.0
		if( stdX == 0.0 ^ stdY == 0.0 ) return Double.NaN;	// one standard deviation is zero
		correlation = covXY / (stdX * stdY); // pearson correlation coefficient

		// rounding errors can push the value slightly out of [-1, 1]
		if( correlation < -1.0 || correlation > 1.0 ) {
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Correlation out of bounds:"+correlation+". Binding to [-1;1]");
			}
			correlation = Math2.bind(-1.0, correlation, 1.0);
		}

		assert correlation >= -1 && correlation <= 1 : "correlation out of bounds [-1,1]: " + correlation;
		return correlation;
	}


	/**
	 * Computes the pearson correlation of a binary vector with some attributes x with a binary vector y.
	 * WARNING: the vectors are mapped from {0,1} to {-1,+1} !!!
	 * @param targetHits number of 1's in the binary vector 'y'
	 * @return the pearson correlation
	 */
	public static double correlationBinary (int targetHits, int targetSize, int numHits, int numTotal) {
		int sizex = targetSize;
		int sizey = numTotal-targetSize;
		double meanLabel = (1.0 * (sizex-sizey)) / (1.0 *(sizex+sizey));
		double[] devPosNeg = new double[] { 1 - meanLabel, -1 - meanLabel }; // deviation (positives first)
		double labVar =  sizex *  devPosNeg[0] * devPosNeg[0] + sizey * devPosNeg[1] *devPosNeg[1]; // variance of the labels

		double mean = (2.0 * numHits - numTotal) / numTotal;
		double coVar = devPosNeg[0] * (targetHits * (1.0 - mean) - (targetSize - targetHits) * (1.0 + mean) ) +
					devPosNeg[1] * ( (numHits - targetHits) * (1.0 - mean) -
								  (numTotal - targetSize - numHits + targetHits) * (1.0 + mean) );

		double featVar = numHits * (1.0 - mean) * (1.0 - mean) + (numTotal - numHits) * (1.0 + mean) * (1.0 + mean);

		// make sure nothing strange happens in terms of var(feature) = 0
		if (labVar == 0 || featVar == 0)
			return Double.NaN;

		double pearsonCorrelation = coVar / Math.sqrt(labVar * featVar);
		assert pearsonCorrelation <= 1. && pearsonCorrelation >= -1. : "pearson correlation of '"+pearsonCorrelation+"'";

		return pearsonCorrelation;
	}



	public static void main (String[] args)
	{
		double[] x = new double[] {0.226688186405227,  0.954473502468318,   0.476343048037961,   0.691070394124836,   0.785658858483657,   0.527515791123733,  0.235163568286225,  0.534216631203890,   0.790950680151582,  0.489385291468352,  0.568221417255700,   0.289595399517566,   0.462796645238996,   0.846216147067025,   0.659150763880461,   0.894296894082800,   0.0781689691357315,  0.207208003615960, 0.534654231742024,  0.510761708486825};
		double[] y = new double[] {0.714669557055458, -0.0708067988045514, -0.183049574121833, -0.0370117158163339, 0.596756872674450, 0.832442386448383, 0.0649625219404697, -0.221317176101729, -0.291966594662517, -0.161957633774728, -0.369048408512026, 0.929999867500737, 0.0186480137985199, 0.970991065818816, 1.096851289318870, 1.263747749198230, 1.239584550447760, 0.681116035906598,-0.297460894053802, 1.00680272784084};
		List<double[]> xl = Arrays.asList( new double[][] { x }  );
		System.out.println("pearson: "+PearsonCorrelation.classwiseCorrelation(x,y));
		ArrayList<Double> xx = new ArrayList<Double>();
		ArrayList<Double> yy = new ArrayList<Double>();
		for (int i = 0; i < x.length; i++) xx.add(x[i]);
		for (int i = 0; i < y.length; i++) yy.add(y[i]);
		System.out.println("other: "+PearsonCorrelation.classwiseCorrelation(xx,yy));


		System.out.println("pc(10,15,15,30)="+correlationBinary(10,15,15,30));

		double[] xdef1 = new double[] { 1,1,1,1,1,1,1,1,1,1,-1,-1,-1,-1,-1};
		double[] ydef1 = new double[] { 1,1,1,1,1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
		double res = PearsonCorrelation.classwiseCorrelation(xdef1, ydef1);
		System.out.println("same? "+res);

		// compare both methods on random binary data
		double[] yvv = new double[100]; // labeled 1
		double[] xvv = new double[200];
		int countx = 0;
		int county = 0;
		for (int i = 0; i < yvv.length; i++) {
			if (Math.random() < 0.8 ) {
				countx++;
				yvv[i] = 1.0;
			}
			else
				yvv[i] = -1.0;
		}

		for (int i = 0; i < xvv.length; i++) {
			if (Math.random() < 0.3 ) {
				county++;
				xvv[i] = 1.0;
			}
			else
				xvv[i] = -1.0;
		}

		double pc = PearsonCorrelation.classwiseCorrelation(yvv, xvv);
		System.out.println("Random correlations: "+pc+" =?= "+correlationBinary(countx, yvv.length, countx+county, xvv.length+yvv.length) );
	}
}
