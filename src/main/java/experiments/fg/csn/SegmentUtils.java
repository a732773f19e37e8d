/*
 * Clips segments to rectangles and compares their directions, positions and error lists, using
 * only static methods and no shared state. getIntersectingSegments clips each segment through
 * getIntersectingSegment. That method finds border crossings with intersection(Rectangle, ...),
 * which tests every rectangle side with the line-line intersection. The angle helpers treat a line
 * and its reverse as the same orientation. onLine and distFromLine test points against the
 * infinite line through two points.
 */
package experiments.fg.csn;

import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.vecmath.Point2d;
import javax.vecmath.Point2i;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector3d;

public class SegmentUtils {

    private static Logger log = Logger.getLogger(SegmentUtils.class.getName());

    /**
     * Segments that miss the rectangle are dropped, so the result can be shorter than sList. Fully
     * contained segments are returned as the same instances, not as copies.
     */
    public static List<Segment> getIntersectingSegments(List<Segment> sList, Rectangle r) {
        List<Segment> rList = new ArrayList<Segment>(sList.size());
        for (Segment s : sList) {
            Segment newS = getIntersectingSegment(r, s);
            if (newS != null) {
                rList.add(newS);
            }
        }
        return rList;
    }

    public static Segment getIntersectingSegment(Rectangle r, Segment s) {
        // When both endpoints lie inside, no clipping is needed and s itself is returned.
        if (r.contains(s.getStart().x, s.getStart().y) && r.contains(s.getEnd().x, s.getEnd().y)) {
            return s;
        } else {
            if (r.intersectsLine(s.getStart().x, s.getStart().y, s.getEnd().x, s.getEnd().y)) {
                List<Point2d> list = intersection(r, s.getStartD(), s.getEndD());
                // Two border hits mean the segment crosses r. One hit means one endpoint is
                // inside. Any other count, such as a line that only grazes a corner, falls through
                // to null.
                if (list.size() == 2) {
                    return new Segment(list.get(0), list.get(1));
                } else if (list.size() == 1) {
                    if (r.contains(s.getStart().x, s.getStart().y)) { // startpunkt liegt drin
                        return new Segment(s.getStartD(), list.get(0));
                    } else if (r.contains(s.getEnd().x, s.getEnd().y)) {
                        assert (list.size() == 1) : "list.size() not 1 but " + list.size();
                        return new Segment(s.getEndD(), list.get(0));
                    }
                }
            }
        }
        return null;
    }

    public static double angleDiff(Segment as, Segment bs) {
        return SegmentUtils.angleDiff(as.getTheta(), bs.getTheta());
    }

    public static double angleDiff(double a, double b) {
        // Folds the difference into a non-directional angle. For example, a=0.1 and b=3.0 give
        // d=2.9, which is above π/2, so the result is π-2.9≈0.24. Exactly opposite directions
        // (d=π) count as parallel and give 0.
        double d = Math.abs(a - b);
        if (d == Math.PI) {
            return 0;
        }
        if (d > Math.PI / 2) {
            return Math.PI - d;
        }
        return d;
    }

    /**
     * Sums |a[i]-b[i]| over the shorter list's length and skips positions where either value is
     * null. For example, [1, 2, null] against [1.5, 2] gives 0.5.
     */
    public static float diff(List<Float> a, List<Float> b) {
        float dist = 0;
        int max = Math.min(a.size(), b.size());
        for (int i = 0; i < max; i++) {
            Float fa = a.get(i);
            Float fb = b.get(i);
            if (fa != null && fb != null) {
                dist += Math.abs(a.get(i) - b.get(i));
            }
        }
        return dist;
    }

    public static boolean onLine(Point2i s, Point2i e, Point2i p) {
        Vector3d ab = new Vector3d(e.x - s.x, e.y - s.y, 0);
        Vector3d ap = new Vector3d(p.x - s.x, p.y - s.y, 0);

        Vector3d cross = new Vector3d();
        cross.cross(ab, ap);
        // With integer inputs the cross product is exact, so only truly collinear points pass. A
        // zero-length s→e also returns true.
        if (cross.length() == 0) {
            return true;
        }
        return false;
    }

    public static double distFromLine(Point2d a, Point2d b, Point2d c) {
        // Line2D.ptLineDist measures the distance to the infinite line through a and b, not to the
        // segment between them.
        return Line2D.ptLineDist(a.x, a.y, b.x, b.y, c.x, c.y);
    }

    public static double distFromLine(Point2i a, Point2i b, Point2i c) {
        return Line2D.ptLineDist(a.x, a.y, b.x, b.y, c.x, c.y);
    }

    public static double angle(Tuple2d t) {
        double d = Math.atan2(t.y, t.x);
        // atan2 returns values in (-π, π], and this lifts them into [0, 2π). For example, (0,-1)
        // gives -π/2, which becomes 3π/2.
        while (d < 0) {
            d += Math.PI * 2;
        }

        return d;
    }

    /**
     * @param values
     *            may not be empty
     * @return the smallest of the given values
     */
    static int min(int... values) {
        // Seeding from values[0] means an empty array throws ArrayIndexOutOfBoundsException.
        int min = values[0];
        for (int i : values) {
            min = Math.min(i, min);
        }
        return min;
    }

    public static List<Point2d> intersection(Rectangle r, Point2d a, Point2d b) {
        List<Point2d> list = new ArrayList<Point2d>(4);
        Point2d hit;

        // The corners use x+width and y+height, so the tested sides form the rectangle's outer
        // border.
        Point2d tl = new Point2d(r.x, r.y);
        Point2d tr = new Point2d(r.x + r.width, r.y);
        Point2d bl = new Point2d(r.x, r.y + r.height);
        Point2d br = new Point2d(r.x + r.width, r.y + r.height);

        // top
        hit = intersection(tl, tr, a, b);
        if (hit != null) {
            list.add(hit);
        }

        // right
        hit = intersection(tr, br, a, b);
        // A line through a corner hits two sides at the same point. Value equality in contains
        // keeps that point only once.
        if (hit != null && !list.contains(hit)) {
            list.add(hit);
        }

        // bottom
        hit = intersection(bl, br, a, b);
        if (hit != null && !list.contains(hit)) {
            list.add(hit);
        }

        // left
        hit = intersection(bl, tl, a, b);
        if (hit != null && !list.contains(hit)) {
            list.add(hit);
        }
        return list;
    }

    public static Point2d intersection(Point2d a1, Point2d a2, Point2d b1, Point2d b2) {
        Line2D lineA = new Line2D.Double(a1.x, a1.y, a2.x, a2.y);
        Line2D lineB = new Line2D.Double(b1.x, b1.y, b2.x, b2.y);
        // Segments that do not touch are rejected before any arithmetic.
        if (!lineA.intersectsLine(lineB)) {

            return null;
        }

        double x11 = a1.x, x12 = a2.x, x21 = b1.x, x22 = b2.x;
        double y11 = a1.y, y12 = a2.y, y21 = b1.y, y22 = b2.y;

        double dx1 = x11 - x12;
        double dx2 = x21 - x22;
        // Two vertical lines or two horizontal lines are parallel, so there is no single crossing
        // point.
        if (dx1 == 0 && dx2 == 0) {
            return null;
        }

        double dy1 = y11 - y12;
        double dy2 = y21 - y22;

        if (dy1 == 0 && dy2 == 0) {
            return null;
        }

        // parameter t of the intersection point along line a
        double t = ((x11 - x21) * (y21 - y22) - (y11 - y21) * (x21 - x22))
                / ((x11 - x12) * (y21 - y22) - (y11 - y12) * (x21 - x22));

        // Evaluates a1 + t·(a2-a1), since -dx1 = a2.x-a1.x. For example, a=(0,0)→(2,0) and
        // b=(1,-1)→(1,1) give t=2/4=0.5, so p=(1,0).
        Point2d p = new Point2d(a1);
        p.x += t * -dx1;
        p.y += t * -dy1;
        return p;
    }
}
