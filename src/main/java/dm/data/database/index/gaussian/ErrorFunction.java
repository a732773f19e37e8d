package dm.data.database.index.gaussian;

import static java.lang.Math.sqrt;

import weka.core.Statistics;

/**
 * The error function and the areas under a gaussian curve that follow from it.
 * The error function itself is computed by {@link Statistics#errorFunction(double)}.
 */
public class ErrorFunction {

    /** the square root of 2 */
    private static final double SQRT2 = sqrt(2);

    /**
     * The error function erf(x) = 2/sqrt(pi) * integral from 0 to x of exp(-t^2) dt.
     *
     * @param x the argument
     * @return erf(x)
     */
    public static double erf(double x) {
        return Statistics.errorFunction(x);
    }

    /**
     * The area under the gaussian with mean {@code mu} and variance {@code var}
     * from minus infinity to {@code x} (its cumulative distribution function).
     * A gaussian with variance 0 is a step at {@code mu}.
     *
     * @param mu the mean of the gaussian
     * @param var the variance of the gaussian
     * @param x the upper bound of the integral
     * @return the area left of {@code x}
     */
    public static double area(double mu, double var, double x) {
        if (var == 0) {
            return x < mu ? 0d : 1d;
        }
        return 0.5 * (1 + erf((x - mu) / (sqrt(var) * SQRT2)));
    }

    /**
     * The area under the gaussian with mean {@code mu} and variance {@code var}
     * between {@code a} and {@code b}.
     *
     * @param mu the mean of the gaussian
     * @param var the variance of the gaussian
     * @param a the lower bound of the integral
     * @param b the upper bound of the integral
     * @return the area between {@code a} and {@code b}
     */
    public static double area(double mu, double var, double a, double b) {
        return area(mu, var, b) - area(mu, var, a);
    }
}
