/*
 * Converts an image into polyline segments. vectorize runs Canny edge detection and scales the
 * result to bytes. doSegmentation then scans pixels and traces segments from unvisited edge
 * pixels, following a Bresenham stepper and using getApproxEdge when the path leaves the edge.
 * Afterwards three merge and removal passes repeat until a pass removes nothing, and then short
 * segments are dropped. The methods share the ip, canny and processed grids and the segments list.
 * setImage must run before vectorize because it sets width, height and processed; the image
 * constructors do this.
 */
package experiments.fg.csn;

import ij.IJ;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import ir.beldelix.CannyWrapper;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.vecmath.Point2i;
import javax.vecmath.Vector2d;

/**
 * Extracts Vector information from an image.
 *
 * The extracted vectors are segments, traced from the canny edges using an
 * 8-way neighbourhood search.
 */
public class Vectorizer implements Runnable {

    private Logger log = Logger.getLogger(Vectorizer.class.getName());
    /**
     * Colours are assigned in turn, so segment k is painted in colors[k % 8].
     */
    private Color[] colors = new Color[]{Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.ORANGE, Color.PINK, Color.RED, Color.YELLOW};
    ImageProcessor ip;
    ImageProcessor canny;
    private int width;
    private int height;
    /**
     * Indexed [x][y]. Marks pixels already taken by a traced segment, so the scan does not start a
     * new trace on them.
     */
    private boolean[][] processed;
    /**
     * Starts empty, so the query and paint methods return nothing before vectorize runs.
     */
    List<Segment> segments = new ArrayList<Segment>(0);
    private double cannyHigh = 3;
    private double cannyLow = 2;
    private double cannySigma = 1;
    private boolean cannyFilter = true;
    private int minSegmentSize = 5;
    private int edgeThreshold = 35;
    /**
     * A pixel counts as an edge when |value-edgecolor| < edgeThreshold. With 255 and 35, that is
     * values 221 to 255.
     */
    int edgecolor = 255; // edgecolor is white =255.

    public Vectorizer() {
    }

    public Vectorizer(BufferedImage img) {
        setImage(new ColorProcessor(img));
    }

    public Vectorizer(ImageProcessor img) {
        this();
        setImage(img);
    }

    public List<Segment> getIntersectingSegments(Rectangle r) {
        return SegmentUtils.getIntersectingSegments(segments, r);
    }

    public List<Segment> vectorize(BufferedImage img) throws IOException {
        setImage(new ColorProcessor(img));
        return vectorize();
    }

    public List<Segment> vectorize() throws IOException {
        CannyWrapper cw = new CannyWrapper();
        canny = cw.extractEdges(ip, cannySigma, cannyFilter, cannyLow, cannyHigh);
        // Scaling to 0..255 lets the fixed edgecolor threshold apply whatever depth the Canny
        // output has.
        canny = canny.convertToByte(true);

        doSegmentation();
        // statistik
        int i = 1;
        int before = segments.size();
        int near = 0;
        int overlap = 0;
        int contain = 0;
        int filtered = 0;
        int count;
        // Each pass captures count first, and the loop repeats only while that pass shrank the
        // list. The list can only shrink, so the loop ends.
        do {
            i++;
            count = segments.size();
            IJ.showStatus("postprocessing, iteration " + i + " remove total containment (1/3)");
            contain += filterTotalContainment();
            IJ.showStatus("postprocessing, iteration " + i + " join overlapping segments (2/3)");
            overlap += joinOverlappingSegments();
            IJ.showStatus("postprocessing, iteration " + i + " join near segments (3/3)");
            near += joinNearSegments();
        } while (count > segments.size());
        IJ.showStatus("postprocessing filter segments by length");
        filtered += filterByLength();

        int percent = 0;
        if (before != 0) {
            // Integer percentage of segments kept. For example, 200 before and 50 after gives 25.
            percent = segments.size() * 100 / before;
        }
        log.fine("# of segs before filtering: " + before
                + ", after filtering: " + segments.size()
                + " (" + percent + "%)"
                + ", contained: " + contain + ", near: " + near + ", overlap: " + overlap
                + ", filtered: " + filtered);
        return segments;
    }

    /**
     * Removes every segment whose two endpoints both lie on an at least equally long (L1) other
     * segment, and returns how many were removed.
     */
    int filterTotalContainment() {
        int count = segments.size();
        // Clamping to size-1 keeps the index valid after removals shrink the list inside the inner
        // loop.
        for (int i = segments.size() - 1; i >= 0; i = Math.min(segments.size() - 1, i - 1)) {
            Segment ab = segments.get(i);
            IJ.showProgress(1 - (i / (double) count));
            for (int j = segments.size() - 1; j >= 0; j = Math.min(segments.size() - 1, j - 1)) {
                Segment cd = segments.get(j);
                // check if cd is part of ab
                if (!ab.equals(cd)) {
                    if (ab.lengthL1() >= cd.lengthL1()) {
                        Point2i c = cd.getStart();
                        Point2i d = cd.getEnd();

                        if (ab.contains(c) && ab.contains(d)) {
                            segments.remove(cd);
                            if (log.isLoggable(Level.FINER)) {
                                log.finer("removed fully contained segment: " + cd);
                            }
                        }
                    }
                }
            }
        }
        return count - segments.size();
    }

    /**
     * Merges segments that lie close to each other's line (max distance of c
     * and d from the line ab: 2px) and overlap.
     */
    int joinOverlappingSegments() {
        int count = segments.size();
        int maxDist = 2;
        // Longer segment ab absorbs cd when both of cd's endpoints are within 2px of ab's line.
        // The angles at a and b decide where c and d project: an angle below 90° at both a and b
        // means the point projects between them.
        for (int i = segments.size() - 1; i >= 0; i = Math.min(segments.size() - 1, i - 1)) {
            IJ.showProgress(1 - (i / (double) count));
            Segment ab = segments.get(i);
            Point2i a = ab.getStart();
            Point2i b = ab.getEnd();
            for (int j = segments.size() - 1; j >= 0; j = Math.min(segments.size() - 1, j - 1)) {
                Segment cd = segments.get(j);
                // check if cd is connected with ab
                if (!ab.equals(cd)) {
                    Point2i c = cd.getStart();
                    Point2i d = cd.getEnd();

                    if (!(ab.lengthL2() < cd.lengthL2()) // nur längere Strecken joinen
                            && !(SegmentUtils.distFromLine(a, b, c) > maxDist) // überlappende strecken sind nahe beieinander
                            && !(SegmentUtils.distFromLine(a, b, d) > maxDist)) {

                        double bac = getAngle(b, a, c);
                        double bad = getAngle(b, a, d);
                        double abc = getAngle(a, b, c);
                        double abd = getAngle(a, b, d);
                        double d90 = (Math.PI / 2);
                        if ((bac < d90 && abc < d90) || bad < d90 && abd < d90) { // c oder d liegt zwischen a und b

                            // fall 1:
                            if (abc < d90 && bac < d90 && abd > d90) {
                                // Case 1: c is inside and d lies beyond b. Only cd points more
                                // than ab's length +1 from a are appended, so just the part
                                // extending past b is added.
                                for (Point2i p : cd) {
                                    if (Distance.distL2(a, p) > ab.lengthL2() + 1) {
                                        ab.addPoint(p);
                                    }
                                }

                                segments.remove(cd);
                                continue;
                            } // fall 2:
                            if (abc < d90 && abd < d90 && bac < d90 && bad < d90) {
                                // cd liegt ganz innerhalb von ab
                                segments.remove(cd);
                                continue;
                            } // fall 3:
                            // Case 3: c lies beyond a and d is inside. Reversed cd points farther
                            // than ab's length +1 from b are inserted at the front, extending ab
                            // past a.
                            if (bac > d90 && bad < d90 && abd < d90) {
                                for (Point2i p : cd.reveresed()) {
                                    if (Distance.distL2(b, p) > ab.lengthL2() + 1) {
                                        ab.addPoint(0, p);
                                    }
                                }

                                segments.remove(cd);
                                continue;
                            } // fall 4:
                            // Case 4: d is inside and c lies beyond b. Reversed cd points past b,
                            // measured from a, are appended.
                            if (abd < d90 && abc > d90 && bad < d90) {
                                for (Point2i p : cd.reveresed()) {
                                    if (Distance.distL2(a, p) > ab.lengthL2() + 1) {
                                        ab.addPoint(p);
                                    }
                                }

                                segments.remove(cd);
                                continue;
                            } // fall 5:
                            // Case 5: d lies beyond a and c is inside. cd points past a, measured
                            // from b, are inserted at the front.
                            if (bad > d90 && bac < d90 && abc < d90) {
                                for (Point2i p : cd) {
                                    if (Distance.distL2(b, p) > ab.lengthL2() + 1) {
                                        ab.addPoint(0, p);
                                    }
                                }

                                segments.remove(cd);
                                continue;
                            }
                        }
                    }
                }
            }
        }

        return count - segments.size();
    }

    /**
     * Merges segments whose endpoints are close together (endpoint distance:
     * <= 5px, angle: <= 3deg., distance from line: <= 2px)
     */
    private int joinNearSegments() {
        int maxDistP = 2; // maximaler abstand zweier strecken
        int maxDistL = 5; // maximaler abstand der endpunkte
        double maxAngle = Math.toRadians(3);

        int count = segments.size();
        for (int i = segments.size() - 1; i >= 0; i = Math.min(segments.size() - 1, i - 1)) {
            IJ.showProgress(1 - (i / (double) count));
            Segment ab = segments.get(i);
            for (int j = segments.size() - 1; j >= 0; j = Math.min(segments.size() - 1, j - 1)) {
                Segment cd = segments.get(j);
                // check if cd is connected with ab
                if (!ab.equals(cd)) {
                    if (ab.lengthL1() >= cd.lengthL1()) {
                        Point2i a = ab.getStart();
                        Point2i b = ab.getEnd();
                        Point2i c = cd.getStart();
                        Point2i d = cd.getEnd();

                        int ac = Distance.distL1(a, c);
                        int ad = Distance.distL1(a, d);
                        int bc = Distance.distL1(b, c);
                        int bd = Distance.distL1(b, d);

                        int minPointDst = SegmentUtils.min(ac, ad, bc, bd);

                        if (minPointDst <= maxDistL) {
                            // überlappende strecken sind nahe beieinander
                            boolean overlap = !(SegmentUtils.distFromLine(a, b, c) > maxDistP)
                                    && !(SegmentUtils.distFromLine(a, b, d) > maxDistP);
                            boolean sameAngle = !(SegmentUtils.angleDiff(ab, cd) > maxAngle);

                            if (overlap && sameAngle) {
                                // Ties are resolved in the order ac, ad, bc, bd. cd is reversed
                                // where needed so its nearer endpoint attaches to the nearest end
                                // of ab.
                                if (ac == minPointDst) {
                                    ab.addToStart(cd.reveresed());
                                } else if (ad == minPointDst) {
                                    ab.addToStart(cd);
                                } else if (bc == minPointDst) {
                                    ab.addToEnd(cd);
                                } else if (bd == minPointDst) {
                                    ab.addToEnd(cd.reveresed());
                                }

                                segments.remove(cd);
                            }
                        }
                    }
                }
            }
        }

        return count - segments.size();
    }

    /**
     * Returns the angle in [0, π] at the middle argument c, between the rays c→a and c→b.
     */
    private double getAngle(Point2i a, Point2i c, Point2i b) {
        Vector2d ca = new Vector2d(a.x - c.x, a.y - c.y);
        Vector2d cb = new Vector2d(b.x - c.x, b.y - c.y);
        return ca.angle(cb);
    }

    private int filterByLength() {
        int count = segments.size();
        // Iterating backwards lets remove(i) shift only entries that have already been checked.
        for (int i = segments.size() - 1; i >= 0; i--) {
            IJ.showProgress(1 - (i / (double) count));
            Segment s = segments.get(i);
            if (s.lengthL2() < minSegmentSize) {
                segments.remove(i);
            }
        }
        return count - segments.size();
    }

    void doSegmentation() {
        if (!(canny instanceof ByteProcessor)) {
            log.warning("ImageProcessor is not a ByteProcessor! This indicates a failure in your code. Converting to Byte.");
            // size in ein byte interval umrechnen
            canny = canny.convertToByte(true);
        }
        // Replaces the list, so any earlier result held in segments is discarded.
        this.segments = new ArrayList<Segment>(1000);
        double size = width * height;
        // suche nach einem beliebigen pixel, der noch nicht verarbeitet wurde

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double progress = (y * width + x) / size;
                IJ.showProgress(progress);
                IJ.showStatus("vectorizing: " + (int) (100 * progress) + "%");
                // Row-major scan. Pixels claimed by an earlier trace are skipped, but a single
                // start pixel can still seed several segments.
                if (!isProcessed(x, y) && isEdge(x, y)) {
                    // trace new segments starting at this edge pixel
                    beginVectorAt(x, y);
                }
            }
        }
    }

    /**
     * Starts an 8 way search at the given x,y position. Every segment started
     * here consists of at least 3 pixels.
     *
     * @param x start column
     * @param y start row
     */
    void beginVectorAt(int x, int y) {
        Point2i begin = new Point2i(x, y);
        // Inset by one pixel so tracing stops before the border. Later lookups around end then
        // stay inside the image.
        Rectangle rectangle = new Rectangle(1, 1, canny.getWidth() - 2, canny.getHeight() - 2);
        log.finer("begin at " + begin);

        List<Point2i> neighbours1 = getEdgeNeighboursOf(begin);
        log.finer("1st neighbours: " + neighbours1.size());
        // Every pair of first neighbour n and second neighbour nn seeds its own three-pixel
        // segment, which then grows along the begin→end direction.
        for (Point2i n : neighbours1) {
            List<Point2i> neighbours2 = get2ndEdgeNeighbours(begin, n);
            log.finer("2nd neighbours: " + neighbours2.size());

            for (Point2i nn : neighbours2) {
                Point2i end = nn;
                // we create a new segment from the three starting points
                Segment aSegment = new Segment(begin, n, end);
                // mark its pixels as processed and store it
                setProcessed(begin, n, end);
                segments.add(aSegment);

                log.finer("starting new segment: " + aSegment);
                Bresenham b = new Bresenham(begin, end, 2);
                while (end != null && rectangle.contains(end.x, end.y)) {

                    // run the bresenham
                    end = b.doStep();
                    log.finer("next:   " + end + "bres: " + b);

                    // When the Bresenham step misses an edge pixel, a nearby edge pixel is
                    // searched for. If none is found, the segment ends and tracing moves to the
                    // next seed pair.
                    if (!isEdge(end)) {
                        end = getApproxEdge(aSegment, end, b);
                        log.finer("next:   " + end + " (approximated, overrides previous)");
                        if (end == null) {
                            // can no more approximate -> next 1st neighbour
                            log.finer("end = null, finishing segment: " + aSegment);
                            // no further extraction from here
                            break;
                        }
                    }
                    // okay, we seems to be on track

                    log.finer("adding: " + end);
                    aSegment.addPoint(end);
                    setProcessed(end);
                }
            }
        }
    }

    /**
     * Collects edge pixels among the eight neighbours of p, in x-major order, skipping those
     * outside the image.
     */
    List<Point2i> getEdgeNeighboursOf(Point2i p) {
        ArrayList<Point2i> neighbours = new ArrayList<Point2i>(5);
        // offset by -1, 0, +1 to be applied to x and y
        int[] deltas = new int[]{-1, 0, 1};
        for (int ix : deltas) {
            for (int iy : deltas) {
                if (ix == 0 && iy == 0) {
                    // the original point, skip it
                    continue;
                }
                int px = p.x + ix;
                int py = p.y + iy;
                if (px < 0 || py < 0 || px >= width || py >= height) {
                    // out of bounds, skip that point
                    continue;
                }
                if (isEdge(px, py)) {
                    // found a neighbour
                    neighbours.add(new Point2i(px, py));
                }
            }
        }
        return neighbours;
    }

    /**
     * Searches for the 2nd neighbours around b, not connected to a
     */
    List<Point2i> get2ndEdgeNeighbours(Point2i a, Point2i b) {
        List<Point2i> list = new ArrayList<Point2i>(5);
        List<Point2i> neighbours2 = getEdgeNeighboursOf(b);
        for (Point2i c : neighbours2) {
            double dist = Distance.distL1(a, c);
            // Drops a and its 4-adjacent pixels but keeps its diagonals. For example, with a=(0,0)
            // and b=(1,0), (2,0) and (1,1) are kept (distance 2) and (0,1) is dropped (distance
            // 1).
            if (dist > 1) {
                if (isEdge(c)) {

                    list.add(c);
                }
            }
        }
        return list;
    }

    /**
     * Tries to find an edge pixel near shouldBe that continues the segment
     * seg. Every edge pixel in a 6x6 window around shouldBe that lies further
     * from the segment start than the segment's end is tried, and the one whose
     * Bresenham error matches the current run best is selected.
     *
     * @return - null if no point is found. - the approximated next point.
     */
    Point2i getApproxEdge(Segment seg, Point2i shouldBe, Bresenham bres) {
        int maxRange = 3; // -3 ... +2 = 6 pixel offset

        Point2i a = seg.getStart();
        seg.getEnd();
        // A candidate must be farther from the start than the segment's current L1 length, so the
        // segment only moves forward.
        int distAB = seg.lengthL1();

        // Starting at dx rejects candidates whose summed error exceeds it. If every candidate is
        // rejected, the method returns null.
        float minError = bres.dx; // large starting error

        Point2i candidate = null;
        // Window bounds are clamped to the image so isEdge never reads outside it.
        int maxX = Math.min(shouldBe.x + maxRange, width - 1);
        int minX = Math.max(shouldBe.x - maxRange, 0);
        int maxY = Math.min(shouldBe.y + maxRange, height - 1);
        int minY = Math.max(shouldBe.y - maxRange, 0);

        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                Point2i p = new Point2i(x, y);

                int distAP = Distance.distL1(a, p);

                if (isEdge(x, y) && distAP > distAB) { // thats the test
                    // Rebuilds a run from the start to p with the same size, so the error lists
                    // line up index by index for SegmentUtils.diff.
                    Bresenham newB = new Bresenham(a, p, bres.dx / 2f, bres.size());
                    float error = SegmentUtils.diff(bres.getError(), newB.getError());

                    // With <=, ties go to the later candidate in scan order (x outer, y inner).
                    if (error <= minError) {
                        minError = error;
                        candidate = p;
                    }
                }
            }
        }
        return candidate;
    }

    public void setImage(ImageProcessor image) {
        ip = image;
        width = ip.getWidth();
        height = ip.getHeight();
        // Sized from the source image, which sets the bounds used by the scan, the neighbour
        // search and getBounds.
        processed = new boolean[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                processed[x][y] = false;
            }
        }
    }

    public void paintSegments(ImageProcessor ip) {
        if (ip == null) {
            throw new NullPointerException("ip must not be null");
        }
        int i = 0;
        for (Segment s : segments) {
            Color color = colors[i++ % colors.length];
            paintSegment(ip, s, color);
        }
    }

    /**
     * Paints onto a new blank ColorProcessor the size of the image.
     */
    public ImageProcessor paintSegments() {
        ColorProcessor cp = new ColorProcessor(width, height);
        paintSegments(cp);
        return cp;
    }

    private void paintSegment(ImageProcessor ip, Segment seg, Color c) {
        ip.setColor(c);
        Point2i a = seg.getStart();
        Point2i b = seg.getEnd();
        // Marks the start with a 3×3 box centred on it, and the end the same way below.
        ip.drawRect(a.x - 1, a.y - 1, 3, 3);

        if (seg.getPixels().size() != 2) {
            int ax = a.x;
            int ay = a.y;
            for (Point2i p : seg.getPixels()) {
                int bx = p.x;
                int by = p.y;

                ip.drawLine(a.x, a.y, b.x, b.y);

                ax = p.x;
                ay = p.y;
            }
        } else {
            ip.drawLine(a.x, a.y, b.x, b.y);
        }


        ip.drawRect(b.x - 1, b.y - 1, 3, 3);
        // Sets the end box's centre pixel to 0, which separates it from the start marker.
        ip.putPixel(b.x, b.y, 0);
    }

    boolean isEdge(Point2i p) {
        return isEdge(p.x, p.y);
    }

    boolean isEdge(int x, int y) {

        // For example, 255 gives 0 and counts as an edge, 221 gives 34 and counts, and 220 gives
        // 35 and does not.
        if (Math.abs(canny.getPixel(x, y) - edgecolor) < edgeThreshold) {
            return true;
        }
        return false;
    }

    public List<Segment> getSegments() {
        // Returns the live list, so changes by the caller affect later merging and painting.
        return segments;
    }

    private void setProcessed(Point2i... ps) {
        for (Point2i p : ps) {
            processed[p.x][p.y] = true;
        }
    }

    private boolean isProcessed(int x, int y) {
        return processed[x][y];
    }

    private boolean isProcessed(Point2i p) {
        return processed[p.x][p.y];
    }

    public ImageProcessor getCanny() {
        return canny;
    }

    public void setMinSegmentSize(int minSegmentSize) {
        this.minSegmentSize = minSegmentSize;
    }

    public Rectangle getBounds() {
        return new Rectangle(0, 0, width, height);
    }

    public static void main(String[] args) throws IOException {
        // Reads a fixed file name relative to the working directory and discards the result.
        String file = "test.png";

        Vectorizer vectorizer = new Vectorizer(ImageIO.read(new File(file)));
        vectorizer.vectorize();
    }

    @Override
    public void run() {
        // Lets vectorize run on a thread. An IOException is logged at SEVERE instead of
        // propagating, and the result stays available via getSegments.
        try {
            vectorize();
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }
}
