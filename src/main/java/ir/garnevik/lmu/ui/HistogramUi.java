/*
 * Draws eight bins as rays from the panel centre, with bin i at i times 45 degrees and each ray as
 * long as its value. setData stores the values with negatives raised to zero, and setMax sets the
 * scale shared with other panels. Painting clears the background and draws rays only while data is
 * set.
 */
package ir.garnevik.lmu.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JPanel;

class HistogramUi extends JPanel {
    Color line = Color.black;

    final int bins = 8;

    double[] data = null;

    private double max;

    public HistogramUi() {
        super();
        setBackground(Color.white);
    }

    public void clear() {
        data = null;
    }

    /**
     * The array is kept and clamped in place, so the caller's own array loses its negative
     * entries.
     */
    void setData(double[] v) {
        if (v.length != bins) {
            throw new IllegalArgumentException("data array != " + bins);
        }
        data = v;
        for (int i = 0; i < bins; i++) {
            data[i] = Math.max(0, data[i]);
        }

    }

    void setMax(double max) {
        this.max = max;
    }

    private void paintHistograms(Graphics g) {
        Point c = new Point(getWidth() / 2, getHeight() / 2);
        double step = 360.0 / bins;
        double theta;
        int x, y;

        // scale down so the longest bin fits into half the panel width
        double factor = 1.0;
        // Example: a width of 75 halves to 37 by integer division, and a max of 148 then gives a
        // factor of 0.25, so a bin of 100 draws a 25 pixel ray.
        if (max > getWidth() / 2) {
            factor = (getWidth() / 2) / max;
        }
        g.setColor(line);
        for (int i = 0; i < bins; i++) {
            theta = Math.toRadians(i * step);
            double length = data[i] * factor;
            x = (int) Math.round(length * Math.cos(theta));
            y = (int) Math.round(length * Math.sin(theta));
            g.drawLine(c.x, c.y, c.x + x, c.y + y);
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (data != null) {
            paintHistograms(g);
        }
    }

}
