package experiments.fg.csn;

import javax.vecmath.Point2i;

/**
 * Distances between pixel positions.
 */
public class Distance {

    /**
     * @return the manhattan distance |dx| + |dy| of a and b
     */
    public static int distL1(Point2i a, Point2i b) {
        return Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
    }

    /**
     * @return the euclidean distance of a and b
     */
    public static double distL2(Point2i a, Point2i b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
