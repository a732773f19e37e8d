/*
 * Shows the ConnectionGraph of a fixed test folder in a window. Each picture appears as a
 * 100-pixel thumbnail placed on a circle, and each stored connection is a red line labelled with
 * its match count. The constructor does all of the feature extraction and matching, and main runs
 * it on the Swing event thread, so the window appears only after that work is done.
 */
package ir.Seldenex.graph;

import ir.brarezo.ImageComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GraphVisualisation extends JFrame {

	private static final long serialVersionUID = 1L;

	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					GraphVisualisation thisClass = new GraphVisualisation();
					thisClass.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					thisClass.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	private JPanel jContentPane = null;
	/**
	 * Stays null until the constructor fills it, and paint draws no lines while it is null.
	 */
	Vector<Line> vect;
	public GraphVisualisation() throws Exception{
		initialize();
		long time=System.currentTimeMillis();
		
		double radius=300;
		ConnectionGraph cg = new ConnectionGraph("../data/test/", 100,3);
		int pics = cg.pictures.size();
		for (int i=0 ; i<pics ; i++){
			// Picture i sits at i/pics of a full turn on a circle of radius 300 whose corner
			// positions centre on (400, 400). For example, with 4 pictures, picture 0 gets (400,
			// 700) and picture 1 gets (700, 400).
			int x=(int)(radius * Math.sin((double)i/(double)pics * Math.PI *2) + radius + 100);
			int y=(int)(radius * Math.cos((double)i/(double)pics * Math.PI *2) + radius + 100);
			
			cg.pictures.get(i).setPosition(x,y);
			ImageComponent ic = new ImageComponent();
			ic.setImage(new File(cg.pictures.get(i).fileName),100);
			this.getContentPane().add(ic);
			ic.reshape(x,y,100,100);
		}
		this.getContentPane().add(new ImageComponent());
		
		vect = new Vector<Line>();
		for (int i=0; i<pics ; i++){
			Picture p = cg.pictures.get(i);
			Vector<Picture.matchConnection> mcs = p.matches;
			for (int j=0; j<mcs.size();j++){
				// The +50 offsets move each end of a line from a thumbnail's top-left corner to
				// its centre, which matches the 100-pixel size set by reshape.
				vect.add(new Line(p.x+50,p.y+50,mcs.get(j).image.x+50,mcs.get(j).image.y+50,mcs.get(j).matchingInstances));
			}
		}
		// Integer division, so the time is reported in whole seconds, rounded down.
		System.out.println("This took "+(System.currentTimeMillis()-time)/1000 +" seconds");
		repaint();
	}
	
	public void paint(Graphics g){
		// Lines are drawn after super.paint so they lie over the thumbnails, and each label sits
		// at its line's midpoint.
		super.paint(g);
		Graphics2D g2 = (Graphics2D)g;
		if (vect!=null){
		for (int i=0;i<vect.size();i++){
			g2.setColor(Color.RED);
			g2.drawLine(vect.get(i).x1, vect.get(i).y1, vect.get(i).x2, vect.get(i).y2);
			g2.drawString(Integer.toString(vect.get(i).matches), (vect.get(i).x1+vect.get(i).x2)/2, (vect.get(i).y1+vect.get(i).y2)/2);
		}}		
	}
	
	private void initialize() {
		this.setSize(300, 200);
		this.setContentPane(getJContentPane());
		this.setTitle("JFrame");
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
		}
		return jContentPane;
	}

}
