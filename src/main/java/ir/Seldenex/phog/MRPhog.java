package ir.Seldenex.phog;

import java.util.ArrayList;

/**
 * Represents a multi-resolution pyramid histogram of oriented gradients.
 */
public class MRPhog {
    int dimenions;
    int level;
    String id;
    public QuadTreePyramid qtp;

    /**
     * creates a new MRPhog representation with the given level and the given number of bins for the dimension
     */
    public MRPhog(String id, int level, int dimensions) {
        this.dimenions = dimensions;
        this.level = level;
        this.id = id;
        qtp = new QuadTreePyramid(1);
    }

    /**
     * normalizes the pyramid by the aggregated values of the first level
     */
    public void normalize() {
        qtp.normalize(qtp.aggregateDimensions(1)[0]);
    }

    /**
     * Returns the given level of the mrphog as a double array
     */
    public double[] arrayRepresentation(int level) {
        double[] result = new double[0];
        ArrayList<QuadTreePyramid> toDo = new ArrayList<QuadTreePyramid>();
        toDo.add(qtp);
        while (toDo.size() > 0 && toDo.get(0).level <= level) {
            QuadTreePyramid currentqtp = toDo.remove(0);
            if (currentqtp.level == level) {
                result = append(result, currentqtp.values);
            } else {
                for (int i = 0; i < currentqtp.subValues.length; i++) {
                    toDo.add(currentqtp.subValues[i]);
                }
            }
        }
        return result;
    }

    /**
     * Returns the mrphog as a double array
     */
    public double[] arrayRepresentation() {
        double[] result = new double[0];
        ArrayList<QuadTreePyramid> toDo = new ArrayList<QuadTreePyramid>();
        toDo.add(qtp);
        while (toDo.size() > 0) {
            QuadTreePyramid currentqtp = toDo.remove(0);
            result = append(result, currentqtp.values);
            if (currentqtp.level < level) {
                for (int i = 0; i < currentqtp.subValues.length; i++) {
                    toDo.add(currentqtp.subValues[i]);
                }
            }
        }
        return result;
    }

    private double[] append(double[] a, double[] b) {
        double[] c = new double[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Writes a matlab-compatible representation.
     */
    @Override
    public String toString() {
        String result = id + " ";
        double[] a = arrayRepresentation();
        for (int i = 0; i < a.length; i++) {
            result += a[i] + " ";
        }
        return result;
    }
}
