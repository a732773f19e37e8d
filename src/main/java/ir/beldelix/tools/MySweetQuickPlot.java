package ir.beldelix.tools;

import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.io.FileSaver;

import java.applet.Applet;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.util.List;

/**
 * A simple plot applet showing x/y values.
 * 
 */
public class MySweetQuickPlot extends Applet {
	private static final long serialVersionUID = -3076447611384594451L;

	double x[], y[];
	String title, xaxis, yaxis;
	double[] borders = null;

	Plot plot;
	PlotWindow pw;

	/**
	 * Instantiate the QuickPlot object.
	 * 
	 * @param x
	 * @param y
	 */
	public MySweetQuickPlot(double[] x, double[] y, String title, String xaxis, String yaxis)
			throws HeadlessException {
		super();
		if (x.length != y.length)
			throw new IllegalArgumentException(
					"Must have a similar number of x and y coordinates; is (" + x.length + ","
							+ y.length + ")");
		else if (x.length == 0)
			throw new IllegalArgumentException("Cannot create an empty scatter plot");
		this.x = x;
		this.y = y;
		this.title = title;
		this.xaxis = xaxis;
		this.yaxis = yaxis;

		calculateBorders();
		// init the plot

		initQuietly();
	}

	/**
	 * Instantiate the QuickPlot object.
	 * 
	 * @param choice
	 * @param xc
	 * @param yc
	 * @throws HeadlessException
	 */
	public MySweetQuickPlot(List<double[]> choice, int xc, int yc, String title, String xaxis,
			String yaxis) throws HeadlessException {
		super();
		if (choice.size() == 0)
			throw new IllegalArgumentException("Cannot plot empty tuple list");

		this.x = new double[choice.size()];
		this.y = new double[choice.size()];
		int i = 0;
		for (double[] tuple : choice) {
			this.x[i] = tuple[xc];
			this.y[i++] = tuple[yc];
		}
		this.title = title;
		this.xaxis = xaxis;
		this.yaxis = yaxis;

		calculateBorders();
		// init the plot

		initQuietly();
	}

	/**
	 * Init the plot.
	 */
	private void initQuietly() {
		// initialize the border
		plot = new Plot(title, xaxis, yaxis, x, y);
		plot.setLimits(borders[0], borders[1], borders[2], borders[3]);
		plot.setLineWidth(2);
	}

	/**
	 * Sets the plot limits (xmin, xmax, ymin, ymax) and rebuilds the plot.
	 * 
	 * @param borders
	 *            the new limits
	 */
	public void setBorders(double[] borders) {
		this.borders = borders;

		initQuietly();
	}

	/**
	 * Calculate borders.
	 */
	void calculateBorders() {
		borders = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE,
				-Double.MAX_VALUE };
		for (int i = 0; i < x.length; i++) {
			if (x[i] < borders[0])
				borders[0] = x[i];
			if (x[i] > borders[1])
				borders[1] = x[i];
		}
		for (int i = 0; i < y.length; i++) {
			if (y[i] < borders[2])
				borders[2] = y[i];
			if (y[i] > borders[3])
				borders[3] = y[i];
		}
	}

	@Override
	public void init() {
		pw = plot.show();
		// add window listener
		pw.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
	}

	@Override
	public void destroy() {
		pw.close();
		pw.invalidate();
		super.destroy();
	}

	public void savePlot(String filename) {
		FileSaver fs = new FileSaver(plot.getImagePlus());
		fs.saveAsPng(filename);
	}

	public Image getQPImage() throws MalformedURLException {
		return plot.getImagePlus().getImage();
	}

}
