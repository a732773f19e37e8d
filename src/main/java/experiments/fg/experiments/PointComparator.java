package experiments.fg.experiments;

import java.awt.Point;
import java.util.Comparator;

/**
 * Orders points like an image scan: by row (y), then by column (x).
 */
public class PointComparator implements Comparator<Point> {

    @Override
    public int compare(Point o1, Point o2) {
        return o1.y != o2.y ? Integer.compare(o1.y, o2.y) : Integer.compare(o1.x, o2.x);
    }
}
