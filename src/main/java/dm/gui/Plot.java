/*
 * Draws a bar chart of the reachability values held by an OPTICSInformation and keeps a per-bar
 * selection that mouse clicks, drags and the Ctrl key edit. setOPTICSInformation loads the values
 * and calls actualizeAspectRatio, which merges barRatio consecutive points into one bar, scales
 * each bar to the panel height and picks the axis step. paintPlot repeats that computation on
 * every paint and draws only the bars inside the visible rectangle. Selection changes made here
 * are sent by point name to each registered HighlightListener. The same highlight, toggle, reset
 * and copy/paste methods, when called by others through that interface, update this plot's
 * selection. setPlotPanel must be called before setOPTICSInformation, setBarRatio or setBarWidth,
 * since those write to that panel.
 */
package dm.gui;

import dm.data.OPTICSInformation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.RepaintManager;

public class Plot extends JPanel implements MouseMotionListener, MouseListener, KeyListener, HighlightListener {

    private String fileName;
    private String absoluteFileName;

    /**
     * Listeners told about selection changes; the vector stays null until the first
     * addHighlightListener, so every loop over it checks for null first.
     */
    private Vector<HighlightListener> highlightListeners;
    private PlotPanel myPanel;

    private OPTICSInformation opticsInfo;

    /**
     * Per-bar heights in pixels: the largest and smallest scaled reachability among the points of
     * each bar. A non-null graphMax is also how the class tells that data is loaded.
     */
    private int[] graphMax;
    private int[] graphMin;
    private int[] graphClass;
    private double[] reach;
    /**
     * Class label per point, not per bar; painting looks up the first point of each bar to choose
     * that bar's colour.
     */
    private int[] classOrder;
    /**
     * One flag per bar, not per point; getSelected expands it back to one flag per point.
     */
    private boolean[] selected;
    /**
     * Snapshot of selected taken when a drag starts, restored before each drag step so the dragged
     * range is always applied to the selection as it was before the drag.
     */
    private boolean[] selectedCopy;

    /**
     * Axis label step in reachability units; nSteps grid rows of gridHeight pixels each cover the
     * y axis.
     */
    private double stepHeight;
    private double maxReach;
    private int nSteps;
    private int gridWidth;
    private int gridHeight;
    /**
     * Pixels kept free left and right of the bars for the axis labels.
     */
    private int margin;
    /**
     * Number of consecutive points merged into one bar.
     */
    private int barRatio;
    private int width;
    private int height;
    /**
     * Pointer position where the current drag began; the dragged range runs from here to the
     * pointer.
     */
    private int draggingMouseX;
    private int draggingMouseY;
    private int mouseX;
    private int mouseY;
    /**
     * Pointer position at the last press or drag step; a drag step is ignored unless both this and
     * the current y lie inside the plot height.
     */
    private int lastMouseX;
    private int lastMouseY;
    private int barWidth;
    /**
     * When true, point names are cut at their last '-' before being matched or passed on to
     * listeners.
     */
    private boolean instancePlot;
    private boolean dragging;
    private boolean showBlackLine;
    private boolean showGraphMax;
    private boolean showGraphMin;
    private boolean showSelected;

    /**
     * Static, so one Ctrl state is shared by every Plot; key events set it and clicks and drags
     * read it.
     */
    private static boolean ctrlPressed = false;

    private JToolTip toolTip;

    /**
     * Made focusable so that the key events tracking Ctrl reach this panel; starts with height
     * 200, a 50-pixel margin and one point per one-pixel bar.
     */
    public Plot() {
        super();
        this.setOpaque(true);
        this.margin = 50;
        this.barRatio = 1;

        this.showBlackLine = true;
        this.showGraphMax = true;
        this.showGraphMin = false;
        this.showSelected = true;

        this.highlightListeners = null;
        this.instancePlot = false;
        this.barWidth = 1;
        this.addKeyListener(this);
        this.setFocusable(true);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
        this.setDoubleBuffered(true);
        this.height = 200;
        this.setSize(this.getWidth(), this.height);
    }

    public int getBarWidth() {
        return this.barWidth;
    }

    public int getBarRatio() {
        return this.barRatio;
    }

    public int getMargin() {
        return this.margin;
    }

    /**
     * The bars are rescaled to the new height on the next paint, because paintPlot calls
     * actualizeAspectRatio.
     */
    public void setHeight(int h) {
        this.height = h;
        this.setSize(this.getWidth(), this.height);
        this.repaint();
    }

    /**
     * Rebuilds graphMax, graphMin and the grid from reach, barRatio, height and barWidth, so reach
     * must be set first. The selection is kept when the bar count is unchanged and is replaced by
     * a cleared array otherwise.
     */
    public void actualizeAspectRatio() {

        int dataLength = this.reach.length;

        this.maxReach = Double.MIN_VALUE;
        double min = Double.MAX_VALUE;

        for (int i = 0; i < dataLength; i++) {
            double v = this.reach[i];
            if (v > this.maxReach) {
                this.maxReach = v;
            }
            if (v < min) {
                min = v;
            }
        }

        int ratio = this.barRatio;

        // Partial groups still get a bar: 10 points with ratio 3 give ceil(10/3) = 4 bars, the
        // last holding only point 9.
        int graphLength = (int) Math.ceil((double) dataLength / ratio);

        this.graphMax = new int[graphLength];
        this.graphMin = new int[graphLength];

        if (this.selected == null || this.selected.length != graphLength) {
            this.selected = new boolean[graphLength];

        }

        int i = 0, nextIndex = ratio;

        int p = 0, maxG = Integer.MIN_VALUE, minG = Integer.MAX_VALUE, val = 0;

        // each bar holds the min and max scaled reachability of "ratio" consecutive points
        while (i < dataLength) {
            maxG = Integer.MIN_VALUE;
            minG = Integer.MAX_VALUE;

            for (; i < dataLength && i < nextIndex; i++) {
                // Scaled so the largest value fills the height: reach 1.5, height 200, maxReach 4
                // gives (int)(1.5*200/4) = 75 pixels.
                val = (int) (this.reach[i] * this.height / this.maxReach);
                if (maxG < val) {
                    maxG = val;
                }
                if (val < minG) {
                    minG = val;
                }
            }
            this.graphMax[p] = maxG;
            this.graphMin[p] = minG;
            p++;
            // The next bar starts at the point where this one stopped.
            nextIndex = i + ratio;
        }
        // Shifts maxReach by powers of ten until it lies roughly between 0.1 and 1, then picks
        // 0.1, 0.05 or 0.025 as the step and scales it back. Example: maxReach 37 becomes 0.37
        // with tens 100; 0.37 is at most 0.5 but above 0.25, so the step is 0.05 * 100 = 5.
        double tens = 1.0;
        {
            double m = this.maxReach;
            if (m > 1.0) {
                while (m > 1.0) {
                    m /= 10.0;
                    tens *= 10.0;
                }

            } else if (m != 1.0) {
                while (m < 0.1) {
                    m *= 10.0;
                    tens /= 10.0;
                }
            }

            if (m <= 1.0) {
                this.stepHeight = 0.1;
            }
            if (m <= 0.5) {
                this.stepHeight = 0.05;
            }
            if (m <= 0.25) {
                this.stepHeight = 0.025;
            }

        }
        this.stepHeight *= tens;

        // Continuing the example with height 200: nSteps = (int)(37/5) + 1 = 8 and gridHeight =
        // (int)(5*200/37) + 1 = 28 pixels; each grid column spans 10 bars.
        this.nSteps = (int) (this.maxReach / this.stepHeight) + 1;
        this.gridWidth = 10 * this.barWidth;
        this.gridHeight = (int) (this.stepHeight * this.height / this.maxReach) + 1;
    }

    @Override
    public void addHighlightListener(HighlightListener listener) {
        if (listener != null) {
            if (this.highlightListeners == null) {
                this.highlightListeners = new Vector<HighlightListener>();
            }

            this.highlightListeners.add(listener);
        }
    }

    public void removeHighlightListener(HighlightListener listener) {
        this.highlightListeners.remove(listener);
    }

    /**
     * Trims floating-point noise from axis labels. It acts only on strings longer than 10
     * characters whose last digit is not 0 and is preceded by "000": 0.30000000000000004 (from 3 *
     * 0.1) loses its last digit and then its trailing zeros, giving "0.3".
     */
    public String doubleToString(double d) {
        String result = new String("" + d);

        if (d == 0.0) {
            return result;
        }

        int length = result.length();

        char c = result.charAt(length - 1);

        if (c != '0') {
            if (length > 10) {
                if (result.substring(length - 1 - 3, length - 1).equals("000")) {
                    result = result.substring(0, length - 1);
                    c = result.charAt(result.length() - 1);
                    while (c == '0') {
                        result = result.substring(0, result.length() - 1);
                        c = result.charAt(result.length() - 1);
                    }
                }

            }
        }

        return result;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getAbsoluteFileName() {
        return this.absoluteFileName;
    }

    /**
     * Counts points, not bars.
     */
    public int getNumberOfInstances() {
        return this.reach.length;
    }

    public OPTICSInformation getOPTICSInformation() {
        return this.opticsInfo;
    }

    /**
     * Width fits all bars plus both margins: 400 bars of width 2 give 400*2 + 2*50 = 900 pixels.
     */
    public Dimension getPreferredSize() {
        super.getPreferredSize();
        if (this.graphMax != null) {
            return new Dimension(this.getPreferredWidth(), this.height);
        } else {
            return new Dimension(this.width, this.height);
        }
    }

    public int getPreferredWidth() {
        if (this.graphMax != null) {
            return this.graphMax.length * this.barWidth + 2 * this.margin;
        } else {
            return 0;
        }
    }

    @Override
    public void highlight(String name) {
        String[] nameOrder = this.opticsInfo.getNameOrder();

        for (int i = 0; i < nameOrder.length; i++) {
            String en = nameOrder[i];
            if (en.equals(name)) {
                // Point index divided by barRatio gives the bar: point 7 with ratio 3 lies in bar
                // 2.
                this.selected[i / this.barRatio] = true;
            }
            if (this.instancePlot) {
                int pos = en.lastIndexOf('-');
                if (pos != -1) {
                    en = en.substring(0, pos);
                }
                if (en.equals(name)) {
                    this.selected[i / this.barRatio] = true;
                }
            }
        }

        this.repaint();
    }

    /**
     * Selects bar index and sends the name of each of its points to every listener. With ratio 3
     * and 10 points, index 3 sends only point 9, because the inner loop also stops at
     * reach.length.
     */
    public void highlight(int index) {
        this.selected[index] = true;

        if (this.highlightListeners != null) {
            for (int i = 0; i < this.highlightListeners.size(); i++) {
                HighlightListener hl = (HighlightListener) this.highlightListeners.elementAt(i);
                for (int j = index * this.barRatio; j < (index + 1) * this.barRatio && j < this.reach.length; j++) {
                    String en = this.opticsInfo.getNameAt(j);

                    assert en != null;

                    if (this.instancePlot) {
                        int pos = en.lastIndexOf('-');
                        if (pos != -1) {
                            en = en.substring(0, pos);
                        }
                    }
                    hl.highlight(en);
                }
            }
        }
        this.repaint();
    }

    public void keyPressed(KeyEvent event) {
        // Tracked here because MouseEvent handlers below read ctrlPressed instead of the event's
        // modifiers.
        if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
            this.ctrlPressed = true;
        }
    }

    public void keyReleased(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
            this.ctrlPressed = false;
        }
    }

    public void keyTyped(KeyEvent event) {
    }

    /**
     * Maps x to a bar: margin 50, barWidth 2 and x = 57 give bar (57-50)/2 = 3. Without Ctrl the
     * selection here and in every listener is cleared first and the bar is selected; with Ctrl
     * only that bar is flipped.
     */
    public void mouseClicked(MouseEvent event) {
        this.requestFocus();
        int x = event.getX();
        int y = event.getY();

        if (this.opticsInfo != null && event.getButton() == MouseEvent.BUTTON1 && y >= 0 && y < this.height) {
            int i = (x - this.margin) / this.barWidth;

            if (i >= 0 && i < this.selected.length) {
                if (!this.ctrlPressed && !this.dragging) {
                    this.resetMySelection();
                }
                if (this.ctrlPressed) {
                    this.toggle(i);
                } else {
                    this.highlight(i);
                }
            }
        }
        this.dragging = false;
    }

    /**
     * Stores the press point that the first drag step checks against the plot height.
     */
    public void mousePressed(MouseEvent event) {
        this.requestFocus();
        if (event.getButton() == MouseEvent.BUTTON1) {
            this.lastMouseX = event.getX();
            this.lastMouseY = event.getY();
        }
    }

    public void mouseReleased(MouseEvent event) {
        // Ending the drag here makes the next drag take a fresh snapshot and anchor.
        this.dragging = false;
        this.requestFocus();
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
        this.dragging = false;
    }

    /**
     * Sets the tooltip to the name under the pointer, or to a "first to last" range when a bar
     * holds several points. With ratio 3, bar 2 shows names[6] to names[8], falling back to the
     * last name when the range runs past the end. Outside the bars the tooltip text is empty.
     */
    public void mouseMoved(MouseEvent event) {
        int index, ib;
        this.mouseX = event.getX();
        this.mouseY = event.getY();
        String text;

        if (this.graphMax != null) {
            index = (this.mouseX - this.margin) / this.barWidth;
            String[] names = this.opticsInfo.getNameOrder();

            if (index >= 0 && index < names.length / this.barRatio) {

                text = "";

                if (this.barRatio == 1) {
                    text = names[index];
                } else {
                    ib = index * this.barRatio;
                    text = names[ib] + " to ";
                    int ibplus = ib + this.barRatio - 1;
                    if (ibplus < names.length) {
                        text += names[ibplus];
                    } else {
                        text += names[names.length - 1];
                    }
                }

                this.setToolTipText(text);
                this.toolTip = this.createToolTip();
                this.repaint();
            } else {
                this.setToolTipText("");
                this.toolTip = this.createToolTip();
                this.repaint();
            }
        }
    }

    /**
     * The first step of a drag clears the selection unless Ctrl is held, snapshots it here and in
     * every listener and stores the anchor. Each later step restores that snapshot and re-selects
     * the range, so moving back toward the anchor shrinks the range.
     */
    public void mouseDragged(MouseEvent event) {
        int x = event.getX();
        int y = event.getY();
        int fromAdder, toAdder, from, to;

        if (this.opticsInfo == null) {
            return;
        }

        if (!this.dragging && !this.ctrlPressed) {
            this.resetMySelection();
        }

        if (!this.dragging) {
            this.invokeCopyingOfSelection();
            this.draggingMouseX = x;
            this.draggingMouseY = y;
        }

        this.dragging = true;

        // The dragging flag is already set, so a step outside the plot height just leaves the
        // current selection in place.
        if (!(y >= 0 && y < this.height && this.lastMouseY >= 0 && this.lastMouseY < this.height)) {
            return;
        }

        this.invokePastingOfSelectionCopy();

        fromAdder = 0;
        toAdder = 0;

        // The pointer side that is further right rounds up to include a partly covered bar and the
        // left side gets one extra bar.
        if (this.draggingMouseX > x) {
            from = x;
            to = this.draggingMouseX;
            toAdder = 1;
        } else {
            from = this.draggingMouseX;
            to = x;
            fromAdder = -1;
        }

        // Trace with margin 50 and barWidth 2: anchor 55 and pointer 60 give from = 5/2 - 1 = 1
        // and to = 0 + 5 + 0 = 5, bars 1 to 4; anchor 60 and pointer 55 give from = 2 and to = 0 +
        // 5 + 1 = 6, bars 2 to 5.
        from = (from - this.margin) / this.barWidth + fromAdder;
        to = ((to - this.margin) % this.barWidth != 0 ? 1 : 0) + (to - this.margin) / this.barWidth + toAdder;

        for (int i = from; i < to; i++) {
            // Indexes from the extra bar or outside the margins are skipped.
            if (i >= 0 && i < this.selected.length) {
                this.highlight(i);
            }
        }
        this.lastMouseX = x;
        this.lastMouseY = y;
    }

    /**
     * Saves the current per-bar flags; pasteCopyOfSelection needs this to have run on an array at
     * least as long as selected.
     */
    public void makeCopyOfSelection() {
        this.selectedCopy = new boolean[this.selected.length];

        for (int i = 0; i < this.selected.length; i++) {
            this.selectedCopy[i] = this.selected[i];
        }
    }

    /**
     * Snapshots this plot and then every listener, so a drag can restore all of them together.
     */
    public void invokeCopyingOfSelection() {
        this.makeCopyOfSelection();
        if (this.highlightListeners != null) {
            for (int i = 0; i < this.highlightListeners.size(); i++) {
                HighlightListener hl = (HighlightListener) this.highlightListeners.elementAt(i);
                hl.makeCopyOfSelection();
            }
        }
    }

    public void pasteCopyOfSelection() {
        for (int i = 0; i < this.selected.length; i++) {
            this.selected[i] = this.selectedCopy[i];
        }
    }

    /**
     * Restores this plot and then every listener to the snapshot taken at the start of the drag.
     */
    public void invokePastingOfSelectionCopy() {
        this.pasteCopyOfSelection();
        if (this.highlightListeners != null) {
            for (int i = 0; i < this.highlightListeners.size(); i++) {
                HighlightListener hl = (HighlightListener) this.highlightListeners.elementAt(i);
                hl.pasteCopyOfSelection();
            }
        }
    }

    /**
     * Expands per-bar flags to per-point flags: with 10 points and ratio 3, points 9 takes the
     * flag of bar 3.
     */
    public boolean[] getSelected() {
        boolean[] result = new boolean[this.reach.length];
        for (int i = 0; i < this.reach.length; i++) {
            result[i] = this.selected[i / this.barRatio];
        }
        return result;
    }

    public boolean isInstancePlot() {
        return this.instancePlot;
    }

    /**
     * Nothing is drawn while the visible area is empty; without data only a placeholder text is
     * shown.
     */
    public void paintComponent(Graphics g) {
        int width, height;

        Dimension d = this.getSize();
        Rectangle vr = this.getVisibleRect();
        Dimension s = vr.getSize();
        if (s.height == 0 || s.width == 0) {
            return;
        }

        width = d.width;
        height = d.height;

        if (this.graphMax != null) {
            this.paintPlot(g, d, vr);
        } else {
            g.setColor(this.getBackground());
            g.fillRect(0, 0, width, height);

            g.setColor(this.getForeground());
            g.drawString("No data to display.", 2, (height - g.getFont().getSize() + 2) / 2);
        }
    }

    /**
     * Layers are drawn in order so later ones cover earlier ones: white fill, grid, selected-bar
     * background, max bars, min bars, outline, then axis labels.
     */
    public void paintPlot(Graphics g, Dimension size, Rectangle visibleRect) {

        int width = size.width;
        int height = size.height;

        Dimension visSize = visibleRect.getSize();
        int visWidth = visSize.width;
        int visHeight = visSize.height;

        Point visLocation = visibleRect.getLocation();
        int visX = (int) visLocation.getX();
        int visY = (int) visLocation.getY();

        // Only bars inside the visible rectangle are painted; a view starting inside the left
        // margin begins at bar 0.
        int firstIndex = (visX - this.margin) / this.barWidth;
        if (firstIndex < 0) {
            firstIndex = 0;
        }

        int lastIndex = (visX - this.margin + visWidth) / this.barWidth;
        if (lastIndex >= this.graphMax.length) {
            lastIndex = this.graphMax.length;
        }

        // Recomputed on each paint, so new height, barWidth or data take effect here without a
        // separate call.
        this.actualizeAspectRatio();

        int v;

        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);

        int from, to;

        g.setColor(new Color(239, 239, 245));
        from = visX / this.gridWidth;
        to = (visX + visWidth) / this.gridWidth + 1;
        for (int i = from; i < to; i++) {
            for (int j = 0; j < this.nSteps; j++) {
                // Checkerboard shading: v is 0, 10 or 20, e.g. column 1 and row 0 give v = 10 and
                // colour (230, 230, 235).
                v = i % 2 * 10 + j % 2 * 10;
                g.setColor(new Color(220 + v, 220 + v, 225 + v));
                // Rows stack upward from the bottom: row j spans gridHeight pixels ending
                // (j+1)*gridHeight above the bottom edge.
                g.fillRect(i * this.gridWidth, height - (j + 1) * this.gridHeight, this.gridWidth, this.gridHeight);
            }
        }

        if (this.showSelected) {
            g.setColor(new Color(180, 200, 255));
            for (int i = firstIndex; i < lastIndex; i++) {
                if (this.selected[i]) {
                    g.fillRect(this.margin + i * this.barWidth, 0, this.barWidth, height);
                }
            }
        }

        if (this.showGraphMax) {
            for (int i = firstIndex; i < lastIndex; i++) {

                // Selected bars are drawn 16 units darker than unselected ones.
                v = this.selected[i] ? 16 : 0;
                // Colour comes from the class of the bar's first point; class 0 is white, classes
                // 1 to 12 have fixed colours and any other value is grey.
                switch (this.classOrder[i * this.barRatio]) {
                    case 0:
                        g.setColor(new Color(255 - v, 255 - v, 255 - v));
                        break;
                    case 1:
                        g.setColor(new Color(252 - v, 232 - v, 128 - v));
                        break;
                    case 2:
                        g.setColor(new Color(255 - v, 0, 0));
                        break;
                    case 3:
                        g.setColor(new Color(0, 255 - v, 0));
                        break;
                    case 4:
                        g.setColor(new Color(0, 0, 255 - v));
                        break;
                    case 5:
                        g.setColor(new Color(255 - v, 0, 255 - v));
                        break;
                    case 6:
                        g.setColor(new Color(0, 255 - v, 255 - v));
                        break;
                    case 7:
                        g.setColor(new Color(255 - v, 128 - v, 0));
                        break;
                    case 8:
                        g.setColor(new Color(255 - v, 0, 128 - v));
                        break;
                    case 9:
                        g.setColor(new Color(0, 255 - v, 128 - v));
                        break;
                    case 10:
                        g.setColor(new Color(128 - v, 255 - v, 0));
                        break;
                    case 11:
                        g.setColor(new Color(128 - v, 0, 255 - v));
                        break;
                    case 12:
                        g.setColor(new Color(0, 128 - v, 255 - v));
                        break;
                    default:
                        g.setColor(new Color(155 - v, 155 - v, 155 - v));
                        break;
                }

                g.fillRect(this.margin + i * this.barWidth, height - this.graphMax[i], this.barWidth, this.graphMax[i]);
            }
        }

        if (this.showGraphMin) {
            for (int i = firstIndex; i < lastIndex; i++) {
                // Min bars use the same class colours 24 units darker, or 32 when selected, so
                // they stand out over the max bars they cover.
                v = this.selected[i] ? 32 : 24;
                switch (this.classOrder[i * this.barRatio]) {
                    case 0:
                        g.setColor(new Color(255 - v, 255 - v, 255 - v));
                        break;
                    case 1:
                        g.setColor(new Color(252 - v, 232 - v, 128 - v));
                        break;
                    case 2:
                        g.setColor(new Color(255 - v, 0, 0));
                        break;
                    case 3:
                        g.setColor(new Color(0, 255 - v, 0));
                        break;
                    case 4:
                        g.setColor(new Color(0, 0, 255 - v));
                        break;
                    case 5:
                        g.setColor(new Color(255 - v, 0, 255 - v));
                        break;
                    case 6:
                        g.setColor(new Color(0, 255 - v, 255 - v));
                        break;
                    case 7:
                        g.setColor(new Color(255 - v, 128 - v, 0));
                        break;
                    case 8:
                        g.setColor(new Color(255 - v, 0, 128 - v));
                        break;
                    case 9:
                        g.setColor(new Color(0, 255 - v, 128 - v));
                        break;
                    case 10:
                        g.setColor(new Color(128 - v, 255 - v, 0));
                        break;
                    case 11:
                        g.setColor(new Color(128 - v, 0, 255 - v));
                        break;
                    case 12:
                        g.setColor(new Color(0, 128 - v, 255 - v));
                        break;
                    default:
                        g.setColor(new Color(155 - v, 155 - v, 155 - v));
                        break;
                }

                g.fillRect(this.margin + i * this.barWidth, height - this.graphMin[i], this.barWidth, this.graphMin[i]);
            }
        }

        if (this.showBlackLine) {
            g.setColor(Color.black);
            // With one-pixel bars the outline is a vertical stroke from each bar top down to the
            // lower of its neighbours' tops. Neighbours 40 and 55 around a bar of 70 give a stroke
            // from height-70 down to height-40.
            if (this.barWidth == 1) {
                for (int i = firstIndex; i < lastIndex; i++) {
                    int middle = this.graphMax[i];
                    int left = middle;
                    if (i != 0) {
                        left = this.graphMax[i - 1];
                    }
                    int right = middle;
                    if (i != this.graphMax.length - 1) {
                        right = this.graphMax[i + 1];
                    }

                    int leftDist = (middle > left ? middle - left : 0);
                    int rightDist = (middle > right ? middle - right : 0);

                    int dist = Math.max(leftDist, rightDist);

                    int x1 = this.margin + i * this.barWidth;
                    int y1 = height - this.graphMax[i];

                    int y2 = y1 + dist;

                    g.drawLine(x1, y1, x1, y2);
                }
            } else {
                // With wider bars the outline is a step line: across each bar top, then down or up
                // to the next bar's top.
                for (int i = firstIndex; i < lastIndex; i++) {
                    if (i != this.graphMax.length - 1) {
                        int x1 = this.margin + i * this.barWidth;
                        int y1 = height - this.graphMax[i];
                        int x2 = x1 + this.barWidth;
                        int y2 = height - this.graphMax[i + 1];

                        // When the next bar is lower, the vertical step is drawn one pixel to the
                        // left so it stays inside this bar.
                        g.drawLine(x1, y1, (y2 > y1 ? x2 - 1 : x2), y1);
                        if (y2 > y1) {
                            x2--;
                            g.drawLine(x2, y1, x2, y2);
                        } else {
                            g.drawLine(x2, y1, x2, y2);
                        }
                    } else {
                        // The last bar has no right neighbour, so only its top edge is drawn.
                        int x1 = this.margin + i * this.barWidth;
                        int y1 = height - this.graphMax[i];
                        int x2 = x1 + this.barWidth;
                        g.drawLine(x1, y1, x2, y1);
                    }
                }
            }
        }

        g.setColor(Color.black);

        double n = 0.0;

        // Labels are drawn in the left margin only when it is visible, and in the right margin
        // only when that is visible.
        if (visX < this.margin) {
            for (int i = 0; i < this.nSteps; i++) {
                n = i * this.stepHeight;
                // Label i marks value i * stepHeight at grid row i: with step 0.1, label 3 reads
                // "0.3" at height - 3*gridHeight.
                g.drawString(this.doubleToString(n), 1, height - i * this.gridHeight);
            }
        }
        if (visX + visWidth >= width - this.margin) {
            for (int i = 0; i < this.nSteps; i++) {
                n = i * this.stepHeight;
                g.drawString(this.doubleToString(n), width - this.margin + 1, height - i * this.gridHeight);
            }
        }

    }

    @Override
    public void resetSelection() {
        this.selected = new boolean[this.selected.length];

    }

    /**
     * Clears the selection here and in every listener.
     */
    public void resetMySelection() {
        this.resetSelection();

        if (this.highlightListeners != null) {
            for (int i = 0; i < this.highlightListeners.size(); i++) {
                HighlightListener hl = (HighlightListener) this.highlightListeners.elementAt(i);
                hl.resetSelection();
            }
        }
    }

    /**
     * Paints the whole panel into an offscreen image, passing its full size as the visible
     * rectangle so bars outside the scroll view are included, then writes it to absoluteFileName
     * plus ".jpg" at quality 1. Any exception is printed and no dialog is shown.
     */
    public void saveAsJPEG() {
        if (this.graphMax == null) {
            System.out.println("No Data to save...");
            return;
        }
        try {
            Dimension size = this.getSize();

            BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            Rectangle vr = new Rectangle(0, 0, size.width, size.height);
            this.paintPlot(g, size, vr);
            g.dispose();

            String fname = this.absoluteFileName + ".jpg";

            Iterator iterator = ImageIO.getImageWritersBySuffix("jpeg");
            // Takes the first writer registered for the "jpeg" suffix; if none exists the
            // resulting exception is caught below.
            ImageWriter imageWriter = (ImageWriter) iterator.next();
            JPEGImageWriteParam imageWriteParam = new JPEGImageWriteParam(Locale.getDefault());
            imageWriteParam.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
            imageWriteParam.setCompressionQuality(1f);
            IIOImage iioImage = new IIOImage(img, null, null);

            imageWriter.setOutput(ImageIO.createImageOutputStream(new File(fname)));
            imageWriter.write(null, iioImage, imageWriteParam);
            JOptionPane.showMessageDialog(this, "Saved as JPEG ( " + fname + " )", "Message", JOptionPane.ERROR_MESSAGE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the bars and resizes the panel width to the new bar count; if that count changes,
     * actualizeAspectRatio replaces the selection with a cleared array.
     */
    public void setBarRatio(int ratio) {
        this.barRatio = ratio;
        if (graphMax != null) {
            this.actualizeAspectRatio();
            this.setSize(this.getPreferredWidth(), this.getSize().height);
        }
        this.repaint();
        this.myPanel.setPixelToRatioTextField("" + getBarWidth() + ":" + getBarRatio());
    }

    /**
     * The new width is used on the next paint; the panel size is not changed here.
     */
    public void setBarWidth(int bw) {
        this.barWidth = bw;
        this.repaint();
        this.myPanel.setPixelToRatioTextField("" + getBarWidth() + ":" + getBarRatio());
    }

    public void setHeadline(String text, String toolTip) {
        this.myPanel.setHeadline(text, toolTip);
    }

    public void setInstancePlot(boolean i) {
        this.instancePlot = i;
    }

    /**
     * Passing null drops the data, so paintComponent shows the placeholder text.
     */
    public void setOPTICSInformation(OPTICSInformation opi) {
        this.opticsInfo = opi;
        if (this.opticsInfo != null) {
            this.absoluteFileName = opticsInfo.getAbsoluteFileName();
            this.fileName = opticsInfo.getFileName();
            this.setHeadline(this.fileName, this.absoluteFileName);
            this.reach = opticsInfo.getReachArray();

            // Maximum found before the -1 entries are replaced; since it starts above zero, those
            // -1 entries never become the maximum.
            double max = Double.MIN_VALUE;
            for (int i = 0; i < this.reach.length; i++) {
                if (this.reach[i] > max) {
                    max = this.reach[i];
                }
            }

            // undefined reachabilities (-1) are drawn at the maximum height
            for (int i = 0; i < this.reach.length; i++) {
                if (this.reach[i] == -1) {
                    this.reach[i] = max;
                }
            }

            // reach and classOrder must both be set before actualizeAspectRatio, and the width can
            // only be taken from the bar count afterwards.
            this.classOrder = opticsInfo.getClassOrderArray();
            this.actualizeAspectRatio();
            this.setSize(this.getPreferredWidth(), this.getSize().height);
            this.setInstancePlot(opi.couldBeAInstancePlot());
        } else {
            this.graphMax = null;
            this.graphMin = null;
            this.reach = null;
            this.classOrder = null;
        }
        this.repaint();
    }

    public void setPlotPanel(PlotPanel parent) {
        this.myPanel = parent;
    }

    public PlotPanel getPlotPanel() {
        return this.myPanel;
    }

    public void setShowBlackLine(boolean b) {
        if (this.showBlackLine != b) {
            this.showBlackLine = b;
            this.repaint();
        }
    }

    public boolean isShowingBlackLine() {
        return this.showBlackLine;
    }

    public void setShowGraphMax(boolean b) {
        if (this.showGraphMax != b) {
            this.showGraphMax = b;
            this.repaint();
        }
    }

    public boolean isShowingGraphMax() {
        return this.showGraphMax;
    }

    public void setShowGraphMin(boolean b) {
        if (this.showGraphMin != b) {
            this.showGraphMin = b;
            this.repaint();
        }
    }

    public boolean isShowingGraphMin() {
        return this.showGraphMin;
    }

    @Override
    public void toggle(String name) {
        String[] nameOrder = this.opticsInfo.getNameOrder();

        for (int i = 0; i < nameOrder.length; i++) {
            String en = nameOrder[i];
            if (this.instancePlot) {
                en = en.substring(0, en.lastIndexOf('-'));
            }
            if (en.equals(name)) {
                this.selected[i / this.barRatio] = !this.selected[i / this.barRatio];
            }
        }
        this.repaint();
    }

    /**
     * Flips bar index and sends a toggle for each of its points' names to every listener, stopping
     * at the last point for a partial bar.
     */
    public void toggle(int index) {
        this.selected[index] = !this.selected[index];

        if (this.highlightListeners != null) {
            for (int i = 0; i < this.highlightListeners.size(); i++) {
                HighlightListener hl = (HighlightListener) this.highlightListeners.elementAt(i);
                for (int j = index * this.barRatio; j < (index + 1) * this.barRatio && j < this.reach.length; j++) {
                    String en = this.opticsInfo.getNameAt(j);
                    if (this.instancePlot) {
                        int pos = en.lastIndexOf('-');
                        if (pos != -1) {
                            en = en.substring(0, pos);
                        }
                    }
                    hl.toggle(en);
                }
            }
        }
        this.repaint();
    }
}
