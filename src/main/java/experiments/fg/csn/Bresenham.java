/*
 * Walks the integer pixels of a line with Bresenham's algorithm, either in one call through the
 * static getLine or one pixel at a time through an instance. The constructors store the start
 * point and the deltas, and init turns the deltas into step signs, doubled magnitudes and an
 * initial decision value. Each doStep advances one pixel along the major axis, appends the new
 * point to points and appends the decision value to error. Stepping never stops at the end point,
 * so the caller decides how many steps to take.
 */
package experiments.fg.csn;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2i;

public class Bresenham {
    /**
     * fraction is the decision variable; stepx and stepy are each ±1.
     */
    float x0, y0, stepx, stepy, fraction, dy, dx;
    List<Point2i> points = new ArrayList<Point2i>();
    List<Float> error = new ArrayList<Float>();

    public Bresenham(Point2i a, Point2i b, int steps) {
        this(a, b);
        doSteps(steps);
    }

    public Bresenham() {
    }

    /*
     * Prepares stepping along the line from a to b; the pixels are
     * produced one by one by doStep().
     */
    public Bresenham(Point2i a, Point2i b) {
        x0 = a.x;
        y0 = a.y;
        int x1 = b.x;
        int y1 = b.y;

        dy = y1 - y0;
        dx = x1 - x0;

        init();

    }

    public Bresenham(Point2i a, Point2i b, float dx, int steps) {
        x0 = a.x;
        y0 = a.y;
        int x1 = b.x;
        int y1 = b.y;

        this.dx = dx;

        dy = y1 - y0;

        // Stretches dy by the same factor by which dx differs from the real x distance, so the
        // slope is kept: for a(0,0), b(4,2) and dx 8, the scale is 2 and dy becomes 4.
        float scale = dx / (b.x - a.x);

        dy *= scale;

        init();
        doSteps(steps);

    }

    private void init() {
        if (dy < 0) {
            dy = -dy;
            stepy = -1;
        } else {
            stepy = 1;
        }
        if (dx < 0) {
            dx = -dx;
            stepx = -1;
        } else {
            stepx = 1;
        }
        // Doubling keeps the half-delta used in the initial fraction an integer.
        dy = dy * 2;
        dx = dx * 2;

        // From (0,0) to (6,2): dx is 12, dy is 4 and fraction starts at -2. The steps give (1,0),
        // (2,1), (3,1), (4,1), (5,2) and (6,2); a seventh step, as in main, gives (7,2), past the
        // end.
        if (dx > dy) {
            fraction = dy - (dx / 2);
        } else {
            fraction = dx - (dy / 2);
        }
    }

    void doSteps(int i) {
        while (i-- > 0) {
            doStep();
        }
    }

    Point2i doStep() {
        if (dx > dy) {
            if (fraction >= 0) {
                y0 += stepy;
                fraction -= dx;
            }
            x0 += stepx;
            fraction = fraction + dy;
            points.add(new Point2i(Math.round(x0), Math.round(y0)));
            error.add(fraction);
        } else {
            if (fraction >= 0) {
                x0 += stepx;
                fraction -= dy;
            }
            y0 += stepy;
            fraction = fraction + dx;
            points.add(new Point2i(Math.round(x0), Math.round(y0)));
            error.add(fraction);
        }

        // Returns the point that was just appended.
        return points.get(points.size() - 1);
    }

    public List<Float> getError() {
        return error;
    }

    public List<Point2i> getPoints() {
        return points;
    }

    public static List<Point2i> getLine(Point2i a, Point2i b) {
        int x0 = a.x;
        int y0 = a.y;
        int x1 = b.x;
        int y1 = b.y;

        int dy = y1 - y0;
        int dx = x1 - x0;
        int stepx, stepy;

        // The result excludes a and ends at b; when a equals b, both loops are skipped and the
        // list is empty.
        List<Point2i> list = new ArrayList<Point2i>(Math.abs(dx) + Math.abs(dy));

        if (dy < 0) {
            dy = -dy;
            stepy = -1;
        } else {
            stepy = 1;
        }
        if (dx < 0) {
            dx = -dx;
            stepx = -1;
        } else {
            stepx = 1;
        }
        dy = dy * 2;
        dx = dx * 2;

        // Draw each subsequent pixel
        int fraction;
        if (dx > dy) {
            fraction = dy - (dx / 2);
            while (x0 != x1) {
                if (fraction >= 0) {
                    y0 += stepy;
                    fraction -= dx;
                }
                x0 += stepx;
                fraction = fraction + dy;
                list.add(new Point2i(x0, y0));
            }
        } else {
            fraction = dx - (dy / 2);
            while (y0 != y1) {
                if (fraction >= 0) {
                    x0 += stepx;
                    fraction -= dy;
                }
                y0 += stepy;
                fraction = fraction + dx;
                list.add(new Point2i(x0, y0));
            }
        }

        return list;
    }

    public String toString() {
        String s = "Line: [";

        // Fewer than 10 points are listed in full; otherwise only the first, middle and last
        // points are shown.
        if (points.size() < 10) for (Point2i p : points) s += p + " ";
        else s += points.get(0) + " ... " + points.get(points.size() / 2) + " ... " + points.get(points.size() - 1);

        s += "]";

        return s;
    }

    /**
     * returns the number of points stepped so far
     * @return
     */
    public int size() {
        return points.size();
    }

    public static void main(String args[]) {
        final int FINALS = 7;
        new Bresenham(new Point2i(0, 0), new Point2i(6, 2), FINALS);
        new Bresenham(new Point2i(0, 0), new Point2i(7, 3), FINALS);
    }
}
