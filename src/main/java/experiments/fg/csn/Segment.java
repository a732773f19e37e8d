/*
 * Holds an ordered chain of integer points along with values derived from its two end points.
 * Every insertion goes through addPoint, which skips points already present, stores a copy, and
 * then calls refresh to recompute the midpoint, straight-line length and direction angle.
 * addToStart and addToEnd join other chains onto either end through the same path. Equality and
 * hashing look only at the end points.
 */
package experiments.fg.csn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point2i;
import javax.vecmath.Vector2d;

/**
 * Segment saves the start, end and all points in between
 * Also calculates some important features and values into the segment
 */
public class Segment implements Iterable<Point2i> {

    private ArrayList<Point2i> link;
    private Point2d mid;
    private double lengthL2;
    /**
     * Angle of the start-to-end direction against the x axis. The direction is first flipped so
     * that dy is not negative, which puts the angle for a non-zero direction in the range from 0
     * up to, but not including, pi.
     */
    private double theta;

    public Segment(Point2i... ps) {
        link = new ArrayList<Point2i>(5);
        mid = null;

        for (Point2i p : ps) {
            addPoint(p);
        }
    }

    public Segment(Point2d... ps) {
        link = new ArrayList<Point2i>(5);
        mid = null;

        for (Point2d p : ps) {
            // Coordinates are rounded to the nearest integer, so 2.5 becomes 3. Nearby points can
            // therefore collapse into one and be skipped as duplicates.
            addPoint(new Point2i((int) Math.round(p.x), (int) Math.round(p.y)));
        }
    }

    /**
     * Adds a point to the segment
     * Start and rearrangement is not checked or done
     * @param p
     */
    public void addPoint(Point2i p) {
        addPoint(link.size(), p);
    }

    public void addPoint(int i, Point2i p) {
        // Duplicates are decided by value equality, and refresh still runs when nothing was added.
        // An empty segment keeps the field defaults: mid is null, and length and angle are zero.
        if (!link.contains(p)) link.add(i, new Point2i(p));

        refresh();
    }

    public Point2i getEnd() {
        return link.get(link.size() - 1);
    }

    public Point2d getEndD() {
        return new Point2d(getEnd().x, getEnd().y);
    }

    public Point2i getStart() {
        return link.get(0);
    }

    public Point2d getStartD() {
        return new Point2d(link.get(0).x, link.get(0).y);
    }

    public int size() {
        return link.size();
    }

    /**
     * Returns the live backing list. Edits made through it do not trigger refresh, so mid, length
     * and angle can go stale.
     */
    public List<Point2i> getPixels() {
        return link;
    }

    @Override
    public Iterator<Point2i> iterator() {
        return link.iterator();
    }

    public List<Point2i> reveresed() {
        ArrayList<Point2i> rev = new ArrayList<Point2i>(link);
        Collections.reverse(rev);
        return rev;
    }

    public int lengthL1() {
        if (size() < 1) return 0;

        return Distance.distL1(getStart(), getEnd());
    }

    public double lengthL2() {
        return lengthL2;
    }

    void addToStart(Segment s) {
        addToStart(s.getPixels());
    }

    void addToStart(List<Point2i> list) {
        // Reverses the given list in place, which for addToStart(Segment) reorders the other
        // segment's points. Inserting each point at index 0 then restores the order, so [a, b, c]
        // ends up as a, b, c in front of the existing points.
        Collections.reverse(list);
        for (Point2i p : list) addPoint(0, p);
    }

    void addToEnd(Segment s) {
        addToEnd(s.getPixels());
    }

    void addToEnd(List<Point2i> list) {
        for (Point2i p : list) addPoint(p);
    }

    boolean contains(Point2i p) {
        return link.contains(p);
    }

    public Point2d getMid() {
        return mid;
    }

    @Override
    public String toString() {
        if (link.size() == 0) return "[empty segment]";
        else return "[" + getStart() + " | " + getMid() + " | " + getEnd() + "]";
    }

    public Point2i getPoint(int i) {
        return link.get(i);
    }

    public double getTheta() {
        return theta;
    }

    public Vector2d toVector() {
        return new Vector2d(getEnd().x - getStart().x, getEnd().y - getStart().y);
    }

    private void refresh() {
        mid = new Point2d((getEnd().x + getStart().x) / 2.0, (getEnd().y + getStart().y) / 2.0);
        lengthL2 = Distance.distL2(getStart(), getEnd());

        double dx = getEnd().x - getStart().x;
        double dy = getEnd().y - getStart().y;

        // Example: start 0,0 and end -2,-2 give dx -2 and dy -2. These are flipped to 2 and 2, so
        // theta is pi/4, the same as for the opposite direction.
        if (dy < 0 || (dy == 0 && dx < 0)) {
            dx *= -1;
            dy *= -1;
        }

        Vector2d v1 = new Vector2d(1, 0);
        Vector2d v2 = (new Vector2d(dx, dy));
        theta = (v1).angle(v2);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Segment other = (Segment) obj;
        // Two segments with the same end points are equal whatever lies between them. On an empty
        // segment, getStart throws IndexOutOfBoundsException.
        if (this.getStart() != other.getStart() && (this.getStart() == null || !this.getStart().equals(other.getStart()))) {
            return false;
        }
        if (this.getEnd() != other.getEnd() && (this.getEnd() == null || !this.getEnd().equals(other.getEnd()))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + (this.getStart() != null ? this.getStart().hashCode() : 0);
        hash = 37 * hash + (this.getEnd() != null ? this.getEnd().hashCode() : 0);
        return hash;
    }
}
