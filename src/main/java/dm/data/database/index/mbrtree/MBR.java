package dm.data.database.index.mbrtree;

import dm.data.index.util.StringUtils;

import java.io.Serializable;

/**
 * A Minimum Bounding Rectangle, also known as an Minimum Bounding Box is a box
 * in geometric space that fully contains some object.
 *
 */
public final class MBR implements Serializable {

    /**
     * The keyword string is reduced to its digits, so "$Rev: 178 $" gives 178; a string with no
     * digits would make parseLong throw when the class is initialised.
     */
    private static final long serialVersionUID = Long
            .parseLong("$Rev: 178 $".replaceAll("\\D+", ""));

    /**
     * The minimum position (left, down, ..., bottom methods) of rectangle for
     * each axis;
     */
    private final double[] lowerBound;

    /**
     * The maximum position (right, up, ..., top methods) of rectangle for each
     * axis.
     */
    private final double[] upperBound;

    /**
     * Constructs an new MBR object.
     *
     * @param lowerBound
     *            The minimum of the rectangle for each axis.
     * @param upperBound
     *            The maximum of the rectangle for each axis.
     */
    public MBR(final double[] lowerBound, final double[] upperBound) {
        if (lowerBound.length != upperBound.length) {
            throw new IllegalArgumentException(
                "LowerBound and upperBound must have the same size");
        }
        // A null array fails earlier, at the length access, with a NullPointerException.
        if (lowerBound.length == 0) {
            throw new IllegalArgumentException(
                "The size of lowerBound and upperBound must be >= 1");
        }
        // Both arrays are kept by reference, so later writes by the caller change this MBR; only
        // clone() hands in copies.
        this.lowerBound = lowerBound; // /TODO: should this be copied? (a copy
        // is made in the clone method!
        this.upperBound = upperBound;
        // The lower <= upper rule is only checked when assertions are enabled; otherwise inverted
        // bounds are accepted as they are.
        assert this.checkBounds();
    }

    /**
     * Checks if lowerBound is really the low end and upperBound really the high
     * end.
     *
     * @return true if for each dimension: lowerBound <= upperBound; false
     *         otherwise.
     */
    private boolean checkBounds() {
        // A NaN bound makes the comparison false, so it passes this check.
        for (int i = 0; i < this.getDimensionality(); i++) {
            if (this.lowerBound[i] > this.upperBound[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if the other MBR object has the same dimensionality.
     *
     * @param other
     *            The MBR to check if it has the same dimensionality.
     * @return true if there are no violations.
     * @throws IllegalArgumentException
     *             if the MBR's has different dimensionality.
     */
    private boolean checkDimensionality(final MBR other)
            throws IllegalArgumentException {
        assert this.lowerBound.length == this.upperBound.length;
        assert other.lowerBound.length == other.upperBound.length;
        if (this.lowerBound.length != other.lowerBound.length) {
            throw new IllegalArgumentException(
                "Both MBRs must have the same dimensionality. (this: "
                        + this.lowerBound.length + ", other: "
                        + other.lowerBound.length + ")");
        }
        // Returning true lets every caller wrap this check in an assert, so a dimensionality
        // mismatch is reported only when assertions are enabled.
        return true;
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public MBR clone() {
        // The arrays are copied, so mutating the clone, for example with mergeInto, leaves this
        // MBR untouched.
        return new MBR(this.lowerBound.clone(), this.upperBound.clone());
    }

    /**
     * Merges this MBR with the another to a new MBR that contains both MBR's.
     * <p>
     *
     * @param other
     *            The other MBR to merge into this.
     */
    public void mergeInto(final MBR other) {
        // This changes this MBR in place, including arrays shared with the constructor's caller or
        // obtained through the getters; clone first if the original must stay unchanged.
        assert this.checkDimensionality(other);
        final int dimensionality = this.lowerBound.length;

        for (int i = 0; i < dimensionality; i++) {
            // On equal values the other's bound is taken, which is the same number.
            this.lowerBound[i] = this.lowerBound[i] < other.lowerBound[i] ? this.lowerBound[i]
                    : other.lowerBound[i];
            this.upperBound[i] = this.upperBound[i] > other.upperBound[i] ? this.upperBound[i]
                    : other.upperBound[i];
        }
    }

    /**
     * Returns the lowerBound.
     * <p>
     * Lower bound = down = left = bottom, minimum.
     *
     * @return The lowerBound
     */
    public double[] getLowerBound() {
        // The internal array is returned, so writes to it change this MBR.
        return this.lowerBound;
    }

    /**
     * The upper bound for each dimension (top = up = right = maximum).
     * <p>
     * Note that the returned object references the upper bounds array within
     * the MBR object. Do not modify values in the returned array!
     * <p>
     * <p>
     * If changing the values is required, use
     * <code>double[] upperBound = mbr.clone().getUpperBound();
     * </code>
     *
     * @return The upperBound
     */
    public double[] getUpperBound() {
        return this.upperBound;
    }

    /**
     * Returns the lower bound for the specified dimension.
     */
    public double getLBForDim(final int d) {
        return this.lowerBound[d];
    }

    /**
     * Returns the upper bound for the specified dimension.
     */
    public double getUBForDim(final int d) {
        return this.upperBound[d];
    }

    /**
     * Returns the dimensionality of the MBR.
     *
     * @return The dimensionality of the MBR.
     */
    public int getDimensionality() {
        assert this.lowerBound.length == this.upperBound.length;
        return this.lowerBound.length;
    }

    /**
     * Computes the center distance between this a other MBR.
     *
     * @param other
     *            The other MBR
     * @return the distance between the centers of the MBRs.
     */
    public double getCenterDistance(final MBR other) {

        return Math.sqrt(this.getSquaredCenterDistance(other));
    }

    /**
     * Computes the squared center distance between this a other MBR.
     *
     * @param other
     *            The other MBR
     * @return the squared distance between the centers of the MBRs.
     */
    public double getSquaredCenterDistance(final MBR other) {

        /*
         * centerPointV = (upperBound + lowerBound) / 2 // centerDistanceM =
         * Math.sqrt( sum (otherCenterPointV - centerPointV)^2 ) // squared
         * centerDistanceM = sum (otherCenterPointV - centerPointV)^2
         * centerDistanceM = sum ( (otherUpperBound + otherLowerBound -
         * upperBound - lowerBound)/2 )^2
         */
        double cd = 0;

        // Doubling both centres and halving the difference avoids two divisions; for example,
        // [0,2] against [4,6] gives (2 + 0 - 10) / 2 = -4, which squares to 16, the square of the
        // distance between centres 1 and 5.
        for (int i = 0; i < this.upperBound.length; i++) {
            final double temp = (this.upperBound[i] + this.lowerBound[i]
                    - (other.upperBound[i] + other.lowerBound[i])) / 2;
            cd += temp * temp;
        }

        return cd; // squared distance
    }

    /**
     * Returns the diameter of the MBR.
     *
     * @return The diameter of the MBR.
     */
    public double getDiameter() {
        // This is the length of the main diagonal; for example, a 3 by 4 box gives sqrt(9 + 16) =
        // 5.
        double diameter = 0;
        final int dimensionality = this.lowerBound.length;
        for (int d = 0; d < dimensionality; d++) {
            final double temp = this.upperBound[d] - this.lowerBound[d];
            diameter += temp * temp;
        }
        diameter = Math.sqrt(diameter);
        return diameter;
    }

    /**
     * Returns the surface of the MBR.
     *
     * @return the surface of the MBR.
     */
    public double getSurface() {
        double surface = 0;
        final int dimensionality = this.lowerBound.length;
        for (int d = 0; d < dimensionality; d++) {
            surface += this.upperBound[d] - this.lowerBound[d];
        }

        // The result is twice the sum of the extents; for example, a 3 by 4 box gives 2 * (3 + 4)
        // = 14.
        return surface * 2;
    }

    /**
     * Returnes the volume of the MBR.
     *
     * @return The volume of the MBR.
     */
    public double getVolume() {
        double volume = 1;
        final int dimensionality = this.lowerBound.length;
        for (int d = 0; d < dimensionality; d++) {
            // A single dimension with zero extent makes the whole volume 0.
            volume *= this.upperBound[d] - this.lowerBound[d];
        }

        // This holds only when every lower bound is at most its upper bound.
        assert volume >= 0;
        return volume;
    }

    /**
     * Calculates the volume of the intersection of the two MBRs.
     *
     * @param other
     *            The other MBR to intersect with.
     * @return The volume of the intersection of the two MBRs or 0 if they don't
     *         intersect.
     */
    public double getIntersectionVolume(final MBR other) {
        assert this.checkDimensionality(other);

        final int dimensionality = this.lowerBound.length;
        double volume = 1;
        for (int d = 0; d < dimensionality; d++) {
            final double len = (this.upperBound[d] < other.upperBound[d] ? this.upperBound[d]
                    : other.upperBound[d])
                    - (this.lowerBound[d] > other.lowerBound[d] ? this.lowerBound[d]
                            : other.lowerBound[d]);
            // Touching boxes give len 0 and so volume 0, although intersects() returns true for
            // them; for example, [0,1] and [1,2] share only the point 1.
            if (len <= 0) {
                return 0; // no intersection
            }
            volume *= len;
        }

        assert volume >= 0;
        return volume;
    }

    /**
     * Checks if the two MBRs intersect.
     * <p>
     * Includes boundaries (intersects for real when self.upperBound[i] ==
     * other.lowerBound[i]
     *
     * @param other
     *            The other MBR to check if it intersects.
     * @return true if the MBR's intersect; false if the MBR's do not intersect.
     */
    public boolean intersects(final MBR other) {
        assert this.checkDimensionality(other);

        final int dimensionality = this.lowerBound.length;
        for (int d = 0; d < dimensionality; d++) {
            // The comparisons are strict, so boxes that only share a boundary still count as
            // intersecting.
            if ((this.upperBound[d] < other.lowerBound[d])
                    || (other.upperBound[d] < this.lowerBound[d])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if the other MBR is completely inside this MBR.
     * <p>
     *
     * @param other
     *            The other MBR to check if it is completely inside this MBR.
     * @return true if this MBR contains the other MBR; false if this MBR
     *         doesn't contain the other MBR.
     */
    public boolean contains(final MBR other) {
        assert this.checkDimensionality(other);

        final int dimensionality = this.lowerBound.length;
        for (int d = 0; d < dimensionality; d++) {
            if ((this.lowerBound[d] > other.lowerBound[d])
                    || (this.upperBound[d] < other.upperBound[d])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Calculates if the two MBRs intersect AND if other is completly inside
     * this MBR in time O(n) once with one loop.
     *
     * @param other
     *            The other MBR to check intersection and "containedness" with.
     * @return a boolean array: index 0 tells whether the MBRs intersect, index 1
     *         whether this MBR contains the other.
     */
    public boolean[] intersects_contains(final MBR other) {
        assert this.checkDimensionality(other);
        boolean contains = true;
        final int dimensionality = this.lowerBound.length;
        for (int d = 0; d < dimensionality; d++) {
            if ((this.upperBound[d] < other.lowerBound[d])
                    || (other.upperBound[d] < this.lowerBound[d])) {
                // A new boolean[2] is {false, false}, since disjoint boxes can never contain one
                // another.
                return new boolean[2];
            }
            // This test is reached only while the boxes still overlap in every dimension checked
            // so far.
            if ((this.lowerBound[d] > other.lowerBound[d])
                    || (this.upperBound[d] < other.upperBound[d])) {
                contains = false;
            }
        }

        return new boolean[] { true, contains };
    }

    /**
     * Intersects this MBR with another MBR.
     *
     * @param other
     *            The other MBR to intersect this MBR with.
     * @return an MBR that is the intersection of this MBR and the other MBR or
     *         null if they do not intersect.
     */
    public MBR intersect(final MBR other) {
        assert this.checkDimensionality(other);

        final int dimensionality = this.lowerBound.length;
        final double[] newLowerBound = new double[dimensionality];
        final double[] newUpperBound = new double[dimensionality];

        for (int d = 0; d < dimensionality; d++) {
            newLowerBound[d] = this.lowerBound[d] > other.lowerBound[d] ? this.lowerBound[d]
                    : other.lowerBound[d];
            newUpperBound[d] = this.upperBound[d] < other.upperBound[d] ? this.upperBound[d]
                    : other.upperBound[d];
            // The strict comparison means touching boxes yield a zero-extent MBR rather than null,
            // which matches the boundary-inclusive rule of intersects().
            if (newLowerBound[d] > newUpperBound[d]) {
                return null; // two MBRs are disjoint
            }
        }

        return new MBR(newLowerBound, newUpperBound);
    }

    /**
     * Checks if this MBR is equal to another MBR.
     *
     * @param other
     *            The object to compare this MBR with.
     * @return true if the other MBR is an MBR with the same dimensionality,
     *         lowerBound and upperBound; or false if the
     *         other object is not an MBR or any of the
     *         values do not match with this MBR.
     */
    @Override
    public boolean equals(final Object other) {
        // check class
        if (!(other instanceof MBR)) {
            return false;
        }
        // check heights (dimensionality)
        final MBR otherMBR = (MBR) other;
        // Bounds are compared with ==, so 0.0 and -0.0 count as equal, which hashCode mirrors.
        // With assertions enabled, a different dimensionality throws instead of returning false.
        assert this.checkDimensionality(otherMBR);

        final int dimensionality = this.lowerBound.length;

        // TODO: do floating point thing
        for (int d = 0; d < dimensionality; d++) {
            if ((this.lowerBound[d] != otherMBR.lowerBound[d])
                    || (this.upperBound[d] != otherMBR.upperBound[d])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Computes a hash code consistent with {@link #equals(Object)}.
     *
     * @return The hash code of this MBR.
     */
    @Override
    public int hashCode() {
        int result = 1;
        for (int d = 0; d < this.lowerBound.length; d++) {
            // adding 0.0 maps -0.0 to 0.0, which equals treats as equal
            final long lb = Double.doubleToLongBits(this.lowerBound[d] + 0.0);
            final long ub = Double.doubleToLongBits(this.upperBound[d] + 0.0);
            result = 31 * result + (int) (lb ^ (lb >>> 32));
            result = 31 * result + (int) (ub ^ (ub >>> 32));
        }
        return result;
    }

    /**
     * Creates a string representation of this MBR object in the form of a
     * Java constructor call.
     *
     * @return A string representation of this MBR object.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The output is two comment lines followed by a constructor call that can be pasted into
        // Java source.
        sb.append(String.format("//serivalVersionUID=%d%n", MBR.serialVersionUID));
        sb.append(String.format("//dimensionality=%d%n", this.getDimensionality()));
        sb.append(String.format("new %s(%n", MBR.class.getName()));
        sb.append("    new double[]{");
        sb.append(StringUtils.join(this.lowerBound, ", "));
        sb.append(String.format("},%n"));
        sb.append("    new double[]{");
        sb.append(StringUtils.join(this.upperBound, ", "));
        sb.append(String.format("},%n"));
        sb.append("    )");

        return sb.toString();
    }

    /**
     * Get the dimension in which the MBR has its maximum extension.
     *
     * @return The index of the dimension with the maximum extension.
     */
    public int getMaximumExtension() {
        // Ties go to the lowest index because only a strictly larger extent replaces the current
        // one; index 0 always exists because the constructor rejects empty bounds.
        int dim = 0;
        double ext = this.upperBound[dim] - this.lowerBound[dim];
        for (int i = 1; i < this.upperBound.length; i++) {
            final double ext2 = this.upperBound[i] - this.lowerBound[i];
            if (ext2 > ext) {
                ext = ext2;
                dim = i;
            }
        }
        return dim;
    }

}
