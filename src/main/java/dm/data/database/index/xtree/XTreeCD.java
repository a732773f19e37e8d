package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.featureVector.CosinusDistance;

import java.io.IOException;

/**
 * An X-Tree for Cosine Distance (CD) queries.
 *
 * CD queries require all data and query objects to
 * have the same euclidian length. This class checks
 * the data objects for their length and enforces
 * this requirement.
 *
 * On the query side users of CosinusDistance will
 * need to normalize their queries.
 *
 */
public class XTreeCD extends XTree {

	/** Standard serial version UID. */
	private static final long serialVersionUID = -2871167748077597459L;

	/** Euclidian vector length of all elements. */
    private double vectorLength = -1;
    /** Upper bound of vectorLength. */
    private double upperVectorLength = -1;
    /** Maximal difference in between [{@link #vectorLength};{@link #upperVectorLength}]. */
    private double epsilon = 0.05;

    /**
     * Constructor.
     *
     * @param m         minimum number of elements in a tree node
     * @param M         maximum number of elements in a tree node
     * @param d         dimensionality of the MbrObjects stored in the tree
     * @param maxOverlap the maximal overlap of two tree nodes MBRs
     * @param minFanout the minimal number of entries a node must have after splitting
     */

    public XTreeCD(int m, int M, int d, double maxOverlap, int minFanout) throws java.io.IOException {
        super(m,M,d,maxOverlap,minFanout);
        distMeasure = new CosinusDistance<>();
    }

    /**
     * Constructor, uses given path for tree file.
     *
     * @param path      path to store the tree file
     * @param m         minimum number of elements in a tree node
     * @param M         maximum number of elements in a tree node
     * @param d         dimensionality of the MbrObjects stored in the tree
     * @param maxOverlap the maximal overlap of two tree nodes MBRs
     * @param minFanout the minimal number of entries a node must have after splitting
     */
    public XTreeCD(String path, int m, int M, int d, double maxOverlap, int minFanout)
            throws java.io.IOException {
        super(path,m,M,d,maxOverlap,minFanout);
        distMeasure = new CosinusDistance<>();
    }


    /**
     * Inserts an MbrObject into this tree.
     *
     * Checks if the new data object has a length included in
     * (1 +/- {@link #epsilon}) * {@link #vectorLength}. Throws
     * IllegalArgumentException otherwise.
     *
     * @param data the MbrObject to be inserted.
     * @throws IOException if inserting the data object results in an IOException
     * @throws IllegalArgumentException if inserting this MbrObject would result in
     * a necessary recalculation of the tree (which normalizing the weight vectors
     * should have prevented)
     */
    @Override
    public synchronized void insert(final MbrObject data)
            throws java.io.IOException {
        double calcLength = 0;
		boolean isElement = true;
        for(int i = 0; i < data.getMBR().getLowerBound().length; ++i) {
			assert !Double.isNaN(data.getMBR().getLowerBound()[i]) && !Double.isNaN(data.getMBR().getUpperBound()[i]);
			if (data.getMBR().getLowerBound()[i] != data.getMBR().getUpperBound()[i]) {
				isElement = false;
				break;
			}
			calcLength += data.getMBR().getLowerBound()[i] * data.getMBR().getLowerBound()[i];
		}

		if (isElement) {
			calcLength = Math.sqrt(calcLength);

			// check for vectors of different length
			if (this.vectorLength == -1) {
				this.vectorLength = calcLength;
				this.upperVectorLength = vectorLength * (1d + this.epsilon);
			} else if (calcLength < this.vectorLength * (1d - this.epsilon) || calcLength > this.upperVectorLength) {
				throw new IllegalArgumentException("cannot build cosine distance using XTree with vectors of unequal size: " + calcLength + "!=" + this.vectorLength);
			}
		}
		super.insert(data);
    }

    @Override
    public double minDist(MBR a, MBR b) {
        double euclSqMinDist = super.minDist(a,b);
		double vPow = this.upperVectorLength * this.upperVectorLength;
		return euclSqMinDist / (2d * vPow);
    }
}
