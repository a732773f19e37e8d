/*
 * Opens a window showing an image loaded from a path, with square marks drawn over it. The
 * constructor loads the image synchronously, passes it to ic and gives its width to the mark panel
 * as the reference for scaling. Each later addMark call appends a mark that the panel draws at
 * once.
 */
package ir.brarezo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

public class ImageMarker extends JFrame {

	
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel jPanel = null;
	private ImageComponent ic = new ImageComponent();
	private MarkPanel markPanel = new MarkPanel();
	
	
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			// OverlayLayout stacks both children in the same area, and Swing paints the child
			// added first on top, so the transparent mark panel lies over ic.
			jPanel.setLayout(new OverlayLayout(jPanel));
			jPanel.add(markPanel);
			jPanel.add(ic);
		}
		return jPanel;
	}
	
	public ImageMarker(String image) {
		
		this.setContentPane(getJContentPane());
		Image im = loadImage(image);
		ic.setImage(im);
		// Marks are given in image pixels, and the panel scales them by its current width over
		// this value. A 400-pixel image in an 800-pixel-wide panel draws marks at twice their
		// coordinates and size.
		markPanel.setInitialWidth(im.getWidth(this));
		this.setSize(im.getWidth(this)+10,im.getHeight(this)+40);
		this.setTitle("JFrame");
		this.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		this.setVisible(true);
		repaint();
		
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJPanel(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	
	public static Image loadImage(String im) {
		Image image = Toolkit.getDefaultToolkit().getImage(im);
		MediaTracker mediaTracker = new MediaTracker(new Container());
		mediaTracker.addImage(image, 0);
		try {
		    // Blocks until the image is loaded, so the width and height read in the constructor
		    // are real sizes. If interrupted, the image is returned possibly incomplete.
		    mediaTracker.waitForID(0);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		return image;
	}
	
	
	public void addMark(int x, int y, int size, double rotation, Color color) {
		markPanel.addSquare(x, y, size, rotation, color);
	}
	
	
	
}
