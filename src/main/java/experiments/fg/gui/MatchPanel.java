package experiments.fg.gui;

import dm.data.featureVector.FeatureVector;
import dm.util.Triple;

import experiments.fg.experiments.FeatureVector2d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

/**
 * Panel for visualizing feature matching.
 */
public class MatchPanel extends JPanel {
    private BufferedImage imgLeft = null;
    private BufferedImage imgRight = null;
    private List<Triple<Point, Point, Double>> list = new ArrayList<Triple<Point, Point, Double>>();
    private Logger log = Logger.getLogger(MatchPanel.class.getName());
    private boolean ltr = false;

    /**
     * Default c'tor.
     */
    public MatchPanel() {
        initComponents();
    }

    /**
     * This method sets the two images leftImage and rightImage.
     * @param imgLeft
     * @param imgRight
     */
    public void setImages(BufferedImage imgLeft, BufferedImage imgRight) {
        setLeftImage(imgLeft);
        setRightImage(imgRight);
    }

    /**
     * Sets only the left image.
     * @param img
     */
    public void setLeftImage(BufferedImage img) {
        this.imgLeft = img;
        updateSize();
    }

    /**
     * Sets the right image.
     * @param img
     */
    public void setRightImage(BufferedImage img) {
        this.imgRight = img;
        updateSize();
    }

    /**
     * Draws connections between the feature vectors of the given pairs. The feature vectors are typecasted to
     *  {@link experiments.fg.experiments.FeatureVector2d} objects and their locations are then taken from it.
     * Pairs that are null, incomplete or not made of {@link experiments.fg.experiments.FeatureVector2d}s are skipped.
     *
     * @param src
     * @param ltr if true, the drawn line goes from left to right (src points are on the left!)
     */
    public void showFVs(List<Triple<FeatureVector, FeatureVector, Double>> src, boolean ltr) {
        if (src == null) {
            throw new NullPointerException("src must not be null");
        }

        this.ltr = ltr;
        list.clear();
        for (Triple<FeatureVector, FeatureVector, Double> t : src) {
            if (t != null && t.o1 != null && t.o2 != null && t.o1 instanceof FeatureVector2d && t.o2 instanceof FeatureVector2d) {
                FeatureVector2d fv1 = (FeatureVector2d) t.o1;
                FeatureVector2d fv2 = (FeatureVector2d) t.o2;
                list.add(new Triple<Point, Point, Double>(fv1.getLocation(), fv2.getLocation(), t.o3));
            }
        }
    }

    /**
     * Draws connections between two given lists of {@link Point}s.
     * @param src
     * @param ltr if true, drawn line goes from left to right (src points are on left!)
     */
    public void showPoints(List<Triple<Point, Point, Double>> src, boolean ltr) {
        if (src == null) {
            throw new NullPointerException("src must not be null");
        }

        this.ltr = ltr;
        list.clear();
        for (Triple<Point, Point, Double> t : src) {
            if (t != null && t.o1 != null && t.o2 != null) {
                list.add(t);
            }
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;
        int startx = 0;

        if (imgLeft != null) {
            startx = imgLeft.getWidth();
            g2d.drawImage(imgLeft, null, 0, 0);
        }

        // draw line
        g2d.setColor(Color.red);
        g2d.drawLine(startx, 0, startx, getHeight());
        startx++;

        if (imgRight != null) {
            g2d.drawImage(imgRight, null, startx, 0);
        }


        Stroke outer = new BasicStroke(3);
        Stroke inner = new BasicStroke(1);
        g2d.setColor(Color.yellow);
        for (Triple<Point, Point, Double> triple : list) {
            Point left, right;

            if (ltr) {
                left = triple.o1;
                right = triple.o2;
            } else {
                left = triple.o2;
                right = triple.o1;
            }

            int xr = right.x + startx;
            int yr = right.y;

            int xl = left.x;
            int yl = left.y;
            // outline
            g2d.setStroke(outer);
            g2d.setColor(Color.red);
            g2d.drawLine(xl, yl, xr, yr);
            drawArrow(g2d, xl, yl, xr, yr);

            // inline
            g2d.setStroke(inner);
            g2d.setColor(Color.yellow);
            g2d.drawLine(xl, yl, xr, yr);
            drawArrow(g2d, xl, yl, xr, yr);
        }
    }

    /**
     * Draws an arrow head of length 5 on the line from (xl, yl) to (xr, yr): at the right end if the lines go
     * from left to right, otherwise at the left end.
     * @param g2d
     * @param xl
     * @param yl
     * @param xr
     * @param yr
     */
    private void drawArrow(Graphics2D g2d, int xl, int yl, int xr, int yr) {
        Object before = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int dx = xr - xl;
        int dy = yr - yl;
        double theta = Math.atan2(dy, dx);

        // the two sides of the arrow head are 30 degrees off the line
        double t1 = theta + Math.toRadians(30);
        double t2 = theta - Math.toRadians(30);

        if (ltr) {
            // arrow head at the right end, pointing right
            g2d.drawLine(xr, yr, (int) (xr - Math.cos(t1) * 5),
                    (int) (yr - Math.sin(t1) * 5));
            g2d.drawLine(xr, yr, (int) (xr - Math.cos(t2) * 5),
                    (int) (yr - Math.sin(t2) * 5));
        } else {
            // arrow head at the left end, pointing left
            g2d.drawLine(xl, yl, (int) (xl + Math.cos(t1) * 5),
                    (int) (yl + Math.sin(t1) * 5));
            g2d.drawLine(xl, yl, (int) (xl + Math.cos(t2) * 5),
                    (int) (yl + Math.sin(t2) * 5));
        }

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, before);
    }

    /**
     * Updates the size of this component to fit both images side by side.
     */
    private void updateSize() {
        Dimension d = new Dimension(0, 0);
        if (imgLeft != null) {
            d.width = imgLeft.getWidth();
            d.height = imgLeft.getHeight();
        }

        if (imgRight != null) {
            d.width += imgRight.getWidth();
            d.height = Math.max(d.height, imgRight.getHeight());
        }

        setPreferredSize(d);
        setSize(d);
        repaint();
    }

    /**
     * This method is called from within the constructor to initialize the layout.
     */
    private void initComponents() {

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 300, Short.MAX_VALUE)
        );
    }
}
