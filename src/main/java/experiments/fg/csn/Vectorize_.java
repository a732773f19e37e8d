/*
 * ImageJ plugin filter that runs a Vectorizer over an RGB image and opens two new windows, one
 * with the painted segments and one with the Canny edge result. The input image is not changed,
 * and an IOException raised by the vectorizer is logged instead of being shown.
 */
package experiments.fg.csn;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Vectorize_ implements PlugInFilter {

    private Logger log = Logger.getLogger(Vectorize_.class.getName());
    private ImagePlus imp;

    public int setup(String arg, ImagePlus imp) {
        // NO_CHANGES tells ImageJ that the source image is left unchanged.
        return PlugInFilter.DOES_RGB + PlugInFilter.NO_CHANGES;
    }

    public void run(ImageProcessor ip) {
        try {
            ip.snapshot();
            Vectorizer vectorizer = new Vectorizer(ip);
            vectorizer.vectorize();

            // Both results are read only after vectorize() has run.
            ImageProcessor canny = vectorizer.getCanny();

            ImageProcessor vectorized = vectorizer.paintSegments();

            // start an ImageJ instance if the main gui is not already running
            if (IJ.getInstance() == null) {
                // The instance stays hidden, so only the result windows appear.
                new ImageJ().setVisible(false);
            }

            ImagePlus newImp;
            newImp = new ImagePlus("vectorized", vectorized);
            // The window is registered with WindowManager by hand, while the Canny image uses
            // show().
            ImageWindow iw = new ImageWindow(newImp);
            WindowManager.addWindow(iw);
            iw.setVisible(true);

            new ImagePlus("canny", canny).show();
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }
}
