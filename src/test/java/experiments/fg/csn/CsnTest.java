/*
 * Checks two line tools: Bresenham, which steps through the pixels from one point towards another,
 * and Vectorizer, which turns the edges in an image into line segments. The rectangle test writes
 * its image to a temporary PNG and reads it back before vectorizing.
 */
package experiments.fg.csn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.vecmath.Point2i;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsnTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Bresenham.main: stepping from a towards b runs over the pixels of the line a-b */
    @Test
    public void bresenhamSteps() {
        Point2i a = new Point2i(0, 0), b = new Point2i(6, 2);
        // The path from (0,0) to (6,2) leaves out the start point and ends on b after 6 steps.
        List<Point2i> expected = Arrays.asList(new Point2i(1, 0), new Point2i(2, 1), new Point2i(3, 1),
                new Point2i(4, 1), new Point2i(5, 2), new Point2i(6, 2));
        // Asks for 7 points, one more than the line holds, so only the first 6 are compared with
        // the line.
        Bresenham stepper = new Bresenham(a, b, 7);
        assertEquals(7, stepper.size());
        assertEquals(expected, stepper.getPoints().subList(0, 6));
        assertEquals(expected, Bresenham.getLine(a, b));
        // steep line: one pixel per row
        assertEquals(Arrays.asList(new Point2i(0, 1), new Point2i(1, 2), new Point2i(1, 3)),
                new Bresenham(a, new Point2i(1, 3), 3).getPoints());
    }

    /** Vectorizer.main: the edges of a filled rectangle become its four sides */
    @Test
    public void vectorizeRectangle() throws Exception {
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        // The filled area covers x 10 to 49 and y 10 to 29; the border checks below use these
        // values with a tolerance of 1.
        g.fillRect(10, 10, 40, 20);
        g.dispose();
        File png = tmp.newFile("test.png");
        ImageIO.write(img, "png", png);

        Vectorizer vectorizer = new Vectorizer(ImageIO.read(png));
        List<Segment> segments = vectorizer.vectorize();

        List<Segment> sides = new ArrayList<Segment>();
        for (Segment s : segments) {
            assertTrue("short segments are filtered: " + s, s.lengthL2() >= 5);
            // The rectangle's sides are 40 and 20 long, so 15 separates them from short pieces of
            // at least 5.
            if (s.lengthL2() >= 15) {
                sides.add(s);
            }
        }
        assertEquals(segments.toString(), 4, sides.size());
        int horizontal = 0;
        for (Segment s : sides) {
            double deg = Math.toDegrees(s.getTheta());
            // getTheta is taken in radians; a vertical side must come out near 90 degrees, not
            // near -90.
            assertTrue(s + " " + deg, Math.abs(deg) < 3 || Math.abs(deg - 90) < 3);
            if (Math.abs(deg) < 3) {
                horizontal++;
                // Horizontal sides must keep at least 35 of their 40 pixels.
                assertTrue(s.toString(), s.lengthL2() >= 35);
            }
            // the ends lie on the rectangle's border
            for (Point2i p : new Point2i[]{s.getStart(), s.getEnd()}) {
                assertTrue(s.toString(), Math.abs(p.x - 10) <= 1 || Math.abs(p.x - 49) <= 1
                        || Math.abs(p.y - 10) <= 1 || Math.abs(p.y - 29) <= 1);
            }
        }
        assertEquals(2, horizontal);
    }
}
