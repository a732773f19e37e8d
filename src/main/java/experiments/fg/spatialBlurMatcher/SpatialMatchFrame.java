/*
 * Demo entry point that matches two fixed images with the spatial blur matcher and shows the
 * resulting minimum mapping in a match panel. main reads the logging configuration and loads both
 * images. It then runs the matcher on the calling thread and builds and shows the frame on the
 * event dispatch thread, giving the panel the images before the vectors.
 */
package experiments.fg.spatialBlurMatcher;

import experiments.fg.gui.MatchPanel;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.logging.LogManager;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.JFrame;

public class SpatialMatchFrame extends javax.swing.JFrame {

    private MatchPanel matchPanel;

    /** Creates new form SpatialMatchFrame */
    public SpatialMatchFrame() {
	initComponents();
    }

    private void initComponents() {
	matchPanel = new MatchPanel();

	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	setTitle("SpatialMatch");

	GroupLayout matchPanelLayout = new GroupLayout(matchPanel);
	matchPanel.setLayout(matchPanelLayout);
	matchPanelLayout.setHorizontalGroup(matchPanelLayout.createParallelGroup(
		GroupLayout.Alignment.LEADING).addGap(0, 660, Short.MAX_VALUE));
	matchPanelLayout.setVerticalGroup(matchPanelLayout.createParallelGroup(
		GroupLayout.Alignment.LEADING).addGap(0, 427, Short.MAX_VALUE));

	getContentPane().add(matchPanel, BorderLayout.CENTER);

	// pack sizes the window to the panel's preferred size from the layout gaps, 660 by 427.
	pack();
    }

    public static void main(String[] args) throws Exception {
	LogManager.getLogManager().readConfiguration(new FileInputStream(
		"./logging.properties"));

	final BufferedImage left = ImageIO.read(new File(
		"c:\\temp\\Bild1-framed.png"));

	final BufferedImage right = ImageIO.read(new File(
		"c:\\temp\\Bild1-framed-trans.png"));

	SpatialBlurMatcher sbm = new SpatialBlurMatcher();
	// Matching finishes before the GUI is created, so getMinMapping reads a completed result.
	sbm.start(left, right);
	final List list = sbm
		.getMinMapping();

	EventQueue.invokeLater(new Runnable() {
	    public void run() {
		SpatialMatchFrame spf = new SpatialMatchFrame();
		spf.matchPanel.setImages(left, right);
		spf.matchPanel.showFVs(list, true);
		spf.setVisible(true);
		spf.toFront();
	    }
	});
    }
}
