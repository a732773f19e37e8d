/*
 * Treats both vectors as histograms: each bin's expected count is its pooled share times each
 * vector's total, and squared deviations over expectations are summed for both vectors.
 */
package dm.data.featureVector;

import dm.data.DistanceMeasure;

/**
 * This class computes the X2 (chi-square) distance of two vectors.
 *
 */
public class X2Distance<T extends FeatureVector> implements DistanceMeasure<T> {

    public X2Distance() {
    }

    public double distance(T o, T u) {
	double sum = 0, n1 = 0, n2 = 0, n = 0;
	for (int i = 0; i < o.values.length; i++) {
	    n1 += o.values[i];
	    n2 += u.values[i];
	}
	n = n1 + n2;
	if (n == 0)
	    return 0;
	double mean;
	double x1, x2;
	for (int m = 0; m < o.values.length; m++) {
	    // Example: o={2,0}, u={0,2} give n=4, mean 0.5 per bin, expected count 1 each, so the sum
	    // is 1+1+1+1 = 4.
	    mean = (o.values[m] + u.values[m]) / n;
	    if (mean == 0)
		continue;
	    x1 = o.values[m] - n1 * mean;
	    x1 = (x1 * x1) / (n1 * mean);
	    // A vector summing to zero can give 0/0 here, and that NaN counts as zero.
	    x1 = Double.isNaN(x1) ? 0 : x1;
	    x2 = u.values[m] - n2 * mean;
	    x2 = (x2 * x2) / (n2 * mean);
	    x2 = Double.isNaN(x2) ? 0 : x2;
	    sum += (x1 + x2);
	}
	return sum;
    }

    public String getName() {
	return "X2 Distance";
    }

}
