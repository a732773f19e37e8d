package ir.beldelix;

import dm.data.index.util.StringUtils;
import dm.util.MathUtil;

import java.util.Locale;

/**
 * Static helper methods for arrays: searching, joining to strings and simple
 * vector arithmetic on double arrays.
 */
public class ArrayUtils {

    /**
     * Searches an object in an array.
     * 
     * @param array
     *            the array to search in
     * @param o
     *            the object to look for (may be <code>null</code>)
     * @return the index of the first element equal to <code>o</code>, or -1 if
     *         there is no such element
     */
    public static int indexOf(Object[] array, Object o) {
        for (int i = 0; i < array.length; i++) {
            if (o == null ? array[i] == null : o.equals(array[i]))
                return i;
        }
        return -1;
    }

    /**
     * Joins the string representations of the elements of an array.
     * 
     * @param array
     *            the elements to join
     * @param separator
     *            put between two consecutive elements
     * @return e.g. "a, b, c" for separator ", "
     */
    public static String join(Object[] array, String separator) {
        return StringUtils.join(array, separator);
    }

    /**
     * Joins the values of an int array.
     * 
     * @param array
     *            the values to join
     * @param separator
     *            put between two consecutive values
     * @return e.g. "1,2,3" for separator ","
     */
    public static String join(int[] array, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * Joins the values of a double array using their full precision.
     * 
     * @param array
     *            the values to join
     * @param separator
     *            put between two consecutive values
     * @return e.g. "0.5; 1.0" for separator "; "
     */
    public static String join(double[] array, String separator) {
        return StringUtils.join(array, separator);
    }

    /**
     * Joins the values of a double array, each formatted with the given format
     * in the default locale.
     * 
     * @param array
     *            the values to join
     * @param separator
     *            put between two consecutive values
     * @param format
     *            format for a single value, e.g. "%.5f"
     * @return the joined values
     * @see #join(double[], String, String, Locale)
     */
    public static String join(double[] array, String separator, String format) {
        return join(array, separator, format, Locale.getDefault());
    }

    /**
     * Joins the values of a double array, each formatted with the given format
     * and locale (use {@link Locale#US} for a '.' as decimal separator, e.g. for
     * ARFF or CSV output).
     * 
     * @param array
     *            the values to join
     * @param separator
     *            put between two consecutive values
     * @param format
     *            format for a single value, e.g. "%.2f"
     * @param locale
     *            locale used for formatting
     * @return the joined values
     */
    public static String join(double[] array, String separator, String format, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(String.format(locale, format, array[i]));
        }
        return sb.toString();
    }

    /**
     * Multiplies every value of the array with a factor (in place).
     * 
     * @param array
     *            the values to scale; changed by this method
     * @param factor
     *            the factor
     */
    public static void mul(double[] array, double factor) {
        for (int i = 0; i < array.length; i++)
            array[i] *= factor;
    }

    /**
     * Multiplies the arrays component-wise and stores the result in the first
     * array (in place): <code>array[i] *= factors[i]</code>.
     * 
     * @param array
     *            the values to scale; changed by this method
     * @param factors
     *            one factor per value; must have the same length as
     *            <code>array</code>
     */
    public static void mul(double[] array, double[] factors) {
        if (array.length != factors.length)
            throw new IllegalArgumentException("arrays must have the same length: " + array.length + " != "
                    + factors.length);
        for (int i = 0; i < array.length; i++)
            array[i] *= factors[i];
    }

    /**
     * Calculates the dot product of two vectors.
     * 
     * @param a
     *            first vector
     * @param b
     *            second vector, must have the same length as <code>a</code>
     * @return the sum of <code>a[i] * b[i]</code>
     */
    public static double dot(double[] a, double[] b) {
        if (a.length != b.length)
            throw new IllegalArgumentException("arrays must have the same length: " + a.length + " != " + b.length);
        double sum = 0;
        for (int i = 0; i < a.length; i++)
            sum += a[i] * b[i];
        return sum;
    }

    /**
     * Calculates the (euclidean) length of a vector.
     * 
     * @param array
     *            the vector
     * @return the square root of the sum of squares of all values
     */
    public static double length(double[] array) {
        return Math.sqrt(dot(array, array));
    }

    /**
     * Normalizes the array in place so that the sum of all values is 1. Arrays
     * with a sum of 0 are left unchanged.
     * 
     * @param array
     *            the values to normalize; changed by this method
     * @see MathUtil#normalize(double[])
     */
    public static void normalize(double[] array) {
        MathUtil.normalize(array);
    }

    /**
     * Convolves (e.g. smoothes) an int array, for instance a histogram, with a
     * kernel. The kernel is centered at index <code>kernel.length / 2</code>
     * (use kernels of odd length); values beyond the array borders are taken
     * as the respective border value. The results are rounded.
     * 
     * @param data
     *            the array to convolve; not changed
     * @param result
     *            array to store the result in (may be <code>data</code> itself);
     *            if <code>null</code>, a new array is created
     * @param kernel
     *            the convolution kernel, e.g. {@link Math2#getGauss(int)}
     * @return the convolved array (<code>result</code>, if given)
     */
    public static int[] convolve(int[] data, int[] result, double[] kernel) {
        if (result == null)
            result = new int[data.length];
        else if (result.length != data.length)
            throw new IllegalArgumentException("result must have the same length as data: " + result.length
                    + " != " + data.length);

        final int center = kernel.length / 2;
        final int[] tmp = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            double sum = 0;
            for (int k = 0; k < kernel.length; k++) {
                int j = i + k - center;
                if (j < 0)
                    j = 0;
                else if (j >= data.length)
                    j = data.length - 1;
                sum += kernel[k] * data[j];
            }
            tmp[i] = (int) Math.round(sum);
        }
        System.arraycopy(tmp, 0, result, 0, tmp.length);
        return result;
    }
}
