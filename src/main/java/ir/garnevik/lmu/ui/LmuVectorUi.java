/*
 * Shows a 128-value vector as a 4 by 4 grid of eight-bin histograms. setVector either clears every
 * cell or splits the values into sixteen runs of eight, one per cell. Every cell gets the vector's
 * largest value, so all cells share one scale.
 */
package ir.garnevik.lmu.ui;

import ir.garnevik.lmu.LmuVector;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class LmuVectorUi extends JPanel {

    final int w = 4; final int d = 8;
    private HistogramUi[][] hist;

    public LmuVectorUi() {
        super();
        initialize();
    }

    private void initialize() {

        this.setSize(300, 300);
        this.setLayout(new GridBagLayout());

        hist = new HistogramUi[w][w];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < w; y++) {
                HistogramUi hui = new HistogramUi();
                hist[x][y] = hui;
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = x; c.gridy = y;
                c.weightx = 0.25; c.weighty = 0.25;
                c.fill = GridBagConstraints.BOTH;
                hui.setBorder(new LineBorder(Color.GRAY, 1));
                this.add(hui, c);
            }
        }
    }

    public void setVector(LmuVector v) {
        if (v==null)
            clear();
        else 
            setData(v.getValues());
    }

    private void clear() {
        for (int x = 0; x < w; x++) 
            for (int y = 0; y < w; y++)
                hist[x][y].clear();
    }

    private void setData(double[] data) {
        double max = 0;
        for (double v: data) {
            max = Math.max(max, v);
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < w; y++) {
                // Each cell gets its own copy, because HistogramUi.setData clamps its array in
                // place and would otherwise change the vector's values.
                double[] hData = new double[d];
                // Cells take runs in row order: the cell at x=1, y=2 starts at (2*4+1)*8 = 72 and
                // takes values 72 to 79.
                int start = (y * w + x) * d;
                System.arraycopy(data, start, hData, 0, d);
                hist[x][y].setData(hData);
                hist[x][y].setMax(max);
                hist[x][y].repaint();
            }
        }
    }

}
