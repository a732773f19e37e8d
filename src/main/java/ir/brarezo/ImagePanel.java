/*
 * Displays a BufferedImage at its natural size and can overlay a polygon outline and a single
 * point on it. paintComponent draws the image, then the polygon, then the point, so later layers
 * cover earlier ones. Images arrive through the setImage overloads or by drag and drop through an
 * ImageTransferHandler. A left-button press starts a copy drag carrying the image and polygon.
 * setPolygon and setPoint only store the value, so callers must repaint.
 */
package ir.brarezo;

import ij.process.ImageProcessor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

@SuppressWarnings("serial")
public class ImagePanel extends JComponent {

	private final Logger logger = Logger.getLogger(ImagePanel.class.getName());

	private final MouseAdapter mouseDndAdapter;
	private BufferedImage bImg = null;

	private Color stroke1 = Color.white;
	private Color stroke2 = Color.red;
	private int strokeWitdh = 2;
	private Polygon polygon;

	private Color pointIn = Color.green;
	private Color pointBorder = Color.darkGray;
	private int pointSize = 8;
	private Point point;

	public ImagePanel() {
		this.setLayout(new BorderLayout());

		mouseDndAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					ImagePanel.this.getTransferHandler().exportAsDrag(
							(JComponent) e.getSource(), e, TransferHandler.COPY);
				}
			}
		};
		setDndSupport(true);

	}

	public void setDndSupport(boolean flag) {
		if (flag) {
			// Skips installing when a handler already exists, so switching support on twice never
			// adds the mouse listener twice.
			if (this.getTransferHandler() == null) {
				this.setTransferHandler(new ImageTransferHandler());
				addMouseListener(mouseDndAdapter);
			}
		} else {
			setTransferHandler(null);
			removeMouseListener(mouseDndAdapter);
		}
	}

	public boolean getDndSupport() {
		if (this.getTransferHandler() != null)
			return true;
		else
			return false;
	}

	protected void paintImage(Graphics2D g) {
		if (bImg == null)
			return;

		g.drawImage(bImg, 0, 0, null);
	}

	protected void paintPolygon(Graphics2D g) {

		if (polygon == null)
			return;

		// The polygon is drawn twice along the same path, first solid white, then dashed red. The
		// dash array 12, 5 draws 12 pixels and skips 5, so white shows in the gaps.
		g.setStroke(new BasicStroke(strokeWitdh));
		g.setColor(stroke1);
		g.draw(polygon);

		float[] f = { 12, 5 };
		g.setStroke(new BasicStroke(strokeWitdh, BasicStroke.CAP_ROUND,
				BasicStroke.CAP_ROUND, 1, f, 0));
		g.setColor(stroke2);
		g.draw(polygon);
	}

	protected void paintPoint(Graphics2D g) {
		if (point == null)
			return;

		g.setColor(pointBorder);
		// The border oval is one pixel larger on each side than the fill. With pointSize 8 at
		// (20,20) it spans 15..25 and the green fill spans 16..24, leaving a one-pixel dark ring.
		g.fillOval(point.x - pointSize / 2 - 1, point.y - pointSize / 2 - 1,
				pointSize + 2, pointSize + 2);

		g.setColor(pointIn);
		g.fillOval(point.x - pointSize / 2, point.y - pointSize / 2, pointSize,
				pointSize);
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		paintImage(g2);
		paintPolygon(g2);
		paintPoint(g2);
		// Resets the stroke so the dashed stroke left by paintPolygon does not carry into later
		// painting with this Graphics.
		g2.setStroke(new BasicStroke());
	}

	public ImagePanel setPolygon(Polygon polygon) {
		this.polygon = polygon;
		return this;
	}

	public Polygon getPolygon() {
		return polygon;
	}

	public ImagePanel setPoint(Point p) {
		this.point = p;
		return this;
	}
	
	public void setPointSize(int pointSize) {
		this.pointSize = pointSize;
	}

	public void setImage(File file) {
		try {
			// ImageIO.read returns null when no reader fits the file, which leaves the panel
			// without an image; read errors are only logged.
			setImage(ImageIO.read(file));
		} catch (IOException e) {
			logger.log(Level.WARNING, "error reading picture " + file, e);
		}
	}

	public void setImage(BufferedImage image) {
		BufferedImage old = getImage();
		this.bImg = image;
		// A null image keeps the previous size. Otherwise the preferred and actual size follow the
		// image, so the enclosing layout resizes after revalidate.
		if (image != null) {
			Dimension d = new Dimension(this.bImg.getWidth(), bImg.getHeight());
			setPreferredSize(d);
			setSize(d);
		}
		firePropertyChange("image", old, image);
		revalidate();
		repaint();
	}

	public void setImage(ImageProcessor ip) {
		BufferedImage img = new BufferedImage(ip.getWidth(), ip.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		img.getGraphics().drawImage(ip.createImage(), 0, 0, null);
		setImage(img);
	}

	public void clear() {
		BufferedImage old = getImage();
		this.bImg = null;
		firePropertyChange("image", old, null);
		repaint();
	}

	public BufferedImage getImage() {
		return this.bImg;
	}

	public ImagePanel setStrokeWitdh(int strokeWitdh) {
		if (strokeWitdh <= 0) {
			logger.log(Level.WARNING, "strokewidth <= 0, setting stoke to 1");
			// Values of zero or below become 1, so -3 gives a one-pixel stroke.
			strokeWitdh = Math.max(1, strokeWitdh);
		}
		this.strokeWitdh = strokeWitdh;
		return this;
	}

}
