package experiments.fg.csn;

import java.util.Comparator;

import javax.vecmath.Point2i;

/**
 * Orders segments by their start point, then by their end point; points are
 * ordered by row (y), then by column (x).
 */
public class SegmentComparator implements Comparator<Segment> {

    @Override
    public int compare(Segment s1, Segment s2) {
        int c = compare(s1.getStart(), s2.getStart());
        if (c != 0) {
            return c;
        }
        return compare(s1.getEnd(), s2.getEnd());
    }

    private int compare(Point2i a, Point2i b) {
        return a.y != b.y ? Integer.compare(a.y, b.y) : Integer.compare(a.x, b.x);
    }
}
