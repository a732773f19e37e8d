package ir.beldelix;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

/**
 * Heat Map, supports multi-threading by synchronizing<br>
 * <code>
 * //usage<br>
 * HeatMap hm = new HeatMap(200,200);<br>
 * hm.raiseTemp(100,100,0.234);<br>
 * hm.show();<br>
 * </code><br>
 *
 */
public class HeatMap {
    private Logger log = Logger.getLogger(HeatMap.class.getName());
    private FloatProcessor ip;
    private ColorProcessor cp = null;
    private ImageWindow iw = null;
    private int raster = 1;
    double max = Double.MIN_VALUE;
    boolean processed[][];
    private Color unprocessed = Color.red;

    /**
     * Creates a heatmap of pre-defined width/height.
     *
     * @param w width of the image
     * @param h height of the image
     */
    public HeatMap(int w, int h) {
        this(w, h, 1);
    }

    /**
     * Creates a heatmap of pre-defined width/height.
     *
     * @param w     width of the image
     * @param h     height of the image
     * @param rSize edge length of the square drawn for each processed point
     */
    public HeatMap(int w, int h, int rSize) {
        this.ip = new FloatProcessor(w, h);
        ip.setColor(Color.black);
        ip.fill();
        processed = new boolean[ip.getWidth()][ip.getHeight()];
        raster = rSize;
    }

    /**
     * Sets the temperature of a heatmap at coordinates [x,y] to <code>value</code>.<br>
     * Negative values and coordinates outside the map are ignored.
     */
    public synchronized void raiseTemp(int x, int y, double value) {
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("value is a NaN");
        }
        // TODO find out why raise can be < 0
        if (value < 0)
            return;
        if ((x >= ip.getWidth()) || (y >= ip.getHeight()) || x < 0 || y < 0)
            return;

        ip.setf(x, y, (float) value); // save only
        processed[x][y] = true;
        max = Math.max(max, value);
    }

    /**
     * Simulates raising the temperature of a heatmap at the center of ROI according to the given value.
     *
     * @param roi   a ROI
     * @param value how much the temperature is raised
     */
    public synchronized void raiseTemp(Rectangle roi, double value) {
        int x = (roi.x + roi.width / 2);
        int y = (roi.y + roi.height / 2);
        raiseTemp(x, y, value);
    }

    /**
     * Shows the corresponging image.
     */
    public void show() {

        if (cp == null)
            createMap();
        ImagePlus iplus = new ImagePlus("HeatMap | white: low value / black: high value)", cp);
        iw = new ImageWindow(iplus);
        WindowManager.addWindow(iw);
        iw.setVisible(true);
        // on dbl click, show ij window (which is otherwise hidden).
        iw.getCanvas().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if ((e.getClickCount() > 1)) {
                    ImageJ ij = IJ.getInstance();
                    if (ij == null) {
                        ij = new ImageJ();
                        ij.exitWhenQuitting(false);
                    }
                    ij.setVisible(true);
                }
            }

        });
    }


    /**
     * creates only the image; subclasses of HeatMap could overwrite this method to draw onto the created object.<br>
     * Called at the first time show() is called.
     */
    public ColorProcessor createMap() {
        cp = new ColorProcessor(ip.getWidth(), ip.getHeight());
        cp.setColor(unprocessed);
        cp.fill();

        for (int x = 0; x < ip.getWidth(); x++)
            for (int y = 0; y < ip.getHeight(); y++) {
                if (processed[x][y]) {
                    // map the stored value to a grey level: high values become dark
                    double v = ip.getPixelValue(x, y);
                    v = 255.0 - ((v) / max * 255.0);
                    int f = (int) Math2.bind(0.0, v, 255.0);
                    cp.setColor(new Color(f, f, f));
                    if (raster > 1) {
                        cp.setRoi(x - raster / 2, y - raster / 2, raster, raster);
                        cp.fill();
                    } else {
                        cp.drawPixel(x, y);
                    }
                }
            }
        return cp;
    }

    /** return the iw	 */
    public ImageWindow getImageWindow() {
        if (iw == null) {
            throw new IllegalStateException("call only valid after show() was invoked");
        }
        return iw;
    }

    /** return the unprocessed	 */
    public Color getUnprocessedColor() {
        return unprocessed;
    }

    /** set the unprocessed */
    public void setUnprocessedColor(Color unprocessed) {
        this.unprocessed = unprocessed;
    }

    /** return the the processor */
    public ColorProcessor getHeatMapProcessor() {
        return cp;
    }

    /** converts to rgb and sets such a processor as heat map	 */
    public void setHeatMapProcessor(ImageProcessor cp) {
        this.cp = (ColorProcessor) cp.convertToRGB();
    }

}
