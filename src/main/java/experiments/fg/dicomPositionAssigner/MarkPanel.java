/*
 * A see-through overlay that draws horizontal mark lines at fractional heights and lets the user
 * pick a vertical band with the mouse. The inner Selektor listener sets start on press and end
 * while the button is held, and each setter triggers a repaint. On every paint, the band is filled
 * in the background color first and the mark lines are drawn over it. On release, start and end
 * are swapped if needed so that start is the upper edge.
 */
package experiments.fg.dicomPositionAssigner;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

public class MarkPanel extends javax.swing.JPanel {

    /**
     * Pixel y coordinates of the picked band within this panel; -1 means nothing has been picked,
     * which drawStartEnd skips.
     */
    private int start = -1, end = -1;


    public MarkPanel() {
        initComponents();

        Selektor selektor = new Selektor();
        this.addMouseListener(selektor);
        this.addMouseMotionListener(selektor);
    }
    /**
     * Mark positions as fractions of the panel height, e.g. 0.25 on a 300-pixel-high panel is
     * drawn at y = 75.
     */
    private List<Double> list;


    private void initComponents() {
        this.setForeground(new java.awt.Color(255, 0, 0));
        this.setDoubleBuffered(false);
        this.setOpaque(false);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }

    public void setMarks(List<Double> marks) {
        list = marks;
        repaint();
    }

    public List<Double> getMarks(List<Double> marks) {
        return list;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
        repaint();
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
        repaint();
    }

    protected void drawMarks(Graphics g) {
        if (list == null) return;
        g.setColor(getForeground());
        int h = getHeight(), w = getWidth();
        for (Double d : list) {
            int pos = (int) Math.round(d * h);
            g.drawLine(0, pos, w, pos);
        }
    }

    protected void drawStartEnd(Graphics g) {
        // Only skipped when both edges are zero or below, so the initial -1/-1 state draws no
        // band.
        if (start <= 0  && end <= 0) return;

        // draw transparent box
        g.setColor(new Color(0,0,0,1));
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // restore background
        g.setColor(getBackground());
        // Order the edges so a drag upward also draws correctly, e.g. start 200 and end 50 fill
        // from y 50 with height 150.
        int y1 = (start < end) ? start : end;
        int y2 = (start < end) ? end : start;

        g.fillRect(0, y1, this.getWidth(), y2 - y1);
    }

    @Override
    public void paint(Graphics g) {
        // The band goes first so the mark lines stay visible over it; super.paint is not called,
        // so only these two drawings appear.
        drawStartEnd(g);
        drawMarks(g);
    }

    class Selektor extends MouseAdapter {
        private boolean isDragging;

        @Override
        public void mousePressed(MouseEvent evt) {
            isDragging = true;
            setStart(evt.getY());
        }

        private void update(MouseEvent evt) {
            // The flag limits end updates to the time between a press and its release.
            if (isDragging) {                
                setEnd(evt.getY());
            }
        }

        @Override
        public void mouseDragged(MouseEvent evt) {
            update(evt);
        }

        @Override
        public void mouseMoved(MouseEvent evt) {
            update(evt);
        }

        @Override
        public void mouseReleased(MouseEvent evt) {
            update(evt);
            isDragging = false;
            /* if start > end: swap them */
            if (start > end) {
                int tmp = start;
                start = end;
                end = tmp;
            }
        }
    }
}
