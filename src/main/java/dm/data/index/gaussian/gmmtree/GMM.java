/*
 * Holds a Gaussian mixture as an array of flat component vectors, each laid out as d means, then d
 * variances, then one weight. For example, a vector of length 7 has d = 3, with variances at
 * indices 3..5 and the weight at 6. The constructor taking raw arrays checks that the collection
 * is non-empty and that all lengths are equal and odd, while the other constructor requires a
 * complete component collection. The arrays are stored by reference and returned unchanged by the
 * accessors, the iterator and get, so callers share the mixture's storage.
 */
package dm.data.index.gaussian.gmmtree;

import ir.beldelix.tools.ArrayIterator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class GMM implements Iterable<double[]>, Serializable {
    
    private static final long serialVersionUID = Long.parseLong("$Rev: 187 $".replaceAll( "\\D+", "" ));

    private final double[][] components;
    
    /**
     * Used only inside an assertion: every variance must be strictly positive, every weight
     * non-negative, and the weights must sum to at most 1, so weights 0.5 and 0.4 pass while 0.7
     * and 0.4 fail.
     */
    private boolean checkComponents() {
        double totalW = 0.0;
        int dimensionality = ((components[0].length-1) >> 1);
        
        for (int i = 0; i < components.length; i++) {
            double[] component = components[i];
            for (int d = 0; d < dimensionality; d++) {
                if (component[dimensionality+d] <= 0.0) return false; // Values must be positive
            }
            double w = component[component.length-1];
            if (w < 0.0) return false;
            totalW += w;
                
        }
        if (totalW <= 1.0) return true;
        else return false;
    }
    
    public GMM(GMMComponentCollection components) {
        if (!components.isComplete()) throw new IllegalArgumentException("components is not complete");
        int numOfComps = components.size();
        this.components = new double[numOfComps][];
        Iterator<GMMComponent> compIter = components.iterator();
        
        // Components are taken in the collection's iteration order, so component i here is the
        // i-th item that collection yields.
        for (int i = 0; i < numOfComps; i++) {
            this.components[i] = compIter.next().getComponent();
        }
    }
    
    public GMM(Collection<double[]> components) {
        int numOfComponents = components.size();
        if (numOfComponents==0) throw new IllegalArgumentException("Components must not be empty");
        this.components = new double[numOfComponents][];
        Iterator<double[]> componentIterator = components.iterator();
        
        double[] firstComponent = componentIterator.next();
        int componentLength = firstComponent.length;
        // A valid length is 2d+1 with d of at least 1: lengths 3, 5 and 7 pass, 2 and 4 fail the
        // parity test, and 1 fails the lower bound.
        if (componentLength < 3 || (componentLength-1)%2!=0) {
            throw new IllegalArgumentException("Each component must contain one or more dimensions for mu and var and one dimension for it's weight.");
        }
        if (componentLength==0) throw new IllegalArgumentException("The dimensionalities of the components must be > 0");
        
        this.components[0] = firstComponent;
        for (int i = 1; i < numOfComponents; i++) {
            double[] component = componentIterator.next();
            if (component.length != componentLength) throw new IllegalArgumentException("All components must have the same length");
            this.components[i] = component;
        }
        assert checkComponents();
    }

    public Collection<double[]> getComponents() {
        // Arrays.asList gives a fixed-size list view backed by the internal array, not a copy.
        return Arrays.asList(components);
    }

    public Iterator<double[]> iterator() {
        return new ArrayIterator<double[]>(components);
    }

    public int size() {
        return components.length;
    }
    
    public int getDimensionality() {
        return ((components[0].length-1) >> 1);
    }
    
    /*
     * Get the nth component vector.
     */
    protected double[] get(int n) throws IndexOutOfBoundsException {
        return components[n];
    }

    public double probabilityDensity(double[] x) {
        if (getDimensionality() != x.length) throw new IllegalArgumentException("x has the wrong dimensionality");
        throw new UnsupportedOperationException();
    }
}
