/*
 * Shows every listed image except the query image as an RFPanel thumbnail in a scrolling grid of
 * three columns. The constructor sizes the grid from how many listed files exist, builds one panel
 * per other image under dirName, and shows the window. When the window is closing, the panels'
 * marks are written into the shared results map, and then the shared flag is set to announce that
 * the map is filled.
 */
package dm.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RFFrame extends JFrame implements WindowListener {

	JScrollPane thumbs;
	MyBoolean closed;
	JPanel tPanel = new JPanel();
	Map<String, Integer> results;
	LinkedList<RFPanel> panels;

	public RFFrame(String query, List images, String dirName, Map<String, Integer> selected, MyBoolean stop) throws Exception {
		super();
		closed = stop;
		results = selected;
		int countF = 0;
		// Existence is checked on each listed string as given, not joined with dirName.
		Iterator iter = images.iterator();
		while (iter.hasNext()) {
			File f = new File((String) iter.next());
			if (f.exists())
				countF++;
		}
		thumbs = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		setName("Thumbnail Window");
		int breadth, height, columns, rows;
		breadth = 480;
		height = 200;
		columns = 3;
		// Integer division, so 7 files give 2 rows; with a nonzero row count GridLayout derives
		// the columns from the panel count, and with 0 rows it fills 3 columns.
		int x = countF / columns;
		rows = (int) x;
		tPanel.setMaximumSize(new Dimension(400, 300));
		getContentPane().setLayout(new BorderLayout());
		tPanel.setLayout(new GridLayout(rows, columns));
		tPanel.applyComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		tPanel.setBackground(new Color(100, 100, 200));
		thumbs.getViewport().add(tPanel);
		getContentPane().add(thumbs, BorderLayout.CENTER);
		iter = images.iterator();
		String queryImage = dirName + "\\" + query;
		panels = new LinkedList<RFPanel>();
		while (iter.hasNext()) {
			String aktImage = (String) iter.next();
			String aktImageFile = dirName + "\\" + aktImage;
			// The query is skipped only on an exact match of the joined path strings.
			if (!aktImageFile.equals(queryImage)) {
				RFPanel rfPanel = new RFPanel(aktImage, queryImage, aktImageFile);
				panels.add(rfPanel);
				tPanel.add(rfPanel, BorderLayout.EAST);
				tPanel.validate();
			}
		}
		int horizontalInset = 5;
		int verticalInset = 5;
		int width;
		Toolkit.getDefaultToolkit().getScreenSize();
		width = 1024;
		setBounds(horizontalInset, verticalInset, width, 520);
		this.addWindowListener(this);
		setVisible(true);
		validateTree();
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	public void windowActivated(WindowEvent arg0) {
	}

	public void windowClosed(WindowEvent arg0) {
	}

	public void windowClosing(WindowEvent arg0) {
		Iterator<RFPanel> iter = panels.iterator();
		// A panel marked both ways ends as -1, since that put comes second and overwrites.
		while(iter.hasNext()){
			RFPanel panel = iter.next();
			if(panel.isSimilar()) results.put(panel.getResultName(),new Integer(1));
			if(panel.isDissimilar()) results.put(panel.getResultName(),new Integer(-1));
		}
		// Set last so the flag is raised only after the map holds every mark.
		closed.set(true);
	}

	public void windowDeactivated(WindowEvent arg0) {
	}

	public void windowDeiconified(WindowEvent arg0) {
	}

	public void windowIconified(WindowEvent arg0) {
	}

	public void windowOpened(WindowEvent arg0) {
	}


}
