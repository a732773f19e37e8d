package dm.gui;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The InterconnectPanel is the JScrollPanel shown in a tab of the
 * right pane of Viewer which contains the PlotPanesl and manages
 * the scrolling of all plots inside them at the same time.
 */
public class InterconnectPanel extends JScrollPane implements ChangeListener {
	
	/* JPanel within the JScrollPane. Will be filled with PlotPanels. 
	 * */
	private JPanel panel;

	/* Vector of Plots associated with this InterconnectPanel. The Plots are
	 * all kept in sync, since a Plot notifies all others about highlight()/
	 * makeCopyOfSelection()/pasteCopyOfSelection() events. 
	 * */
	private Vector<Plot> plots;

	/* Vector of PlotPanels.
	 * */
	private Vector<PlotPanel> plotPanels;

	/* The main GUI class of this DM Viewer.
	 * */
	private Viewer viewer;
	
	/**
	 * Constructs a new empty InterconnectPanels with a BoxLayout on it and
	 * empty plot and plotPanel vectors.
	 * @param v - Reference to the main GUI viewer class.
	 */
	public InterconnectPanel(Viewer v) {
		super(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		viewer = v;
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		this.getViewport().add(panel);
		plotPanels = new Vector<PlotPanel>();
		plots = new Vector<Plot>();
		this.setAutoscrolls(true);
		getViewport().addChangeListener(this);
	}
	
	/**
	 * Integrates one PlotPanel to this InterconnectPanel, keeps the 
	 * associated Plot in sync with all other plots managed by this panel.
	 * @param pp  - Reference to the PlotPanel that should be integrated.
	 */
	public void integratePlotPanel(PlotPanel pp) {
		pp.setInterconnectPanel(this);
		plotPanels.add(pp);
		panel.add(pp);
		plots.add(pp.getPlot());
		
		// Iterate over all plots associated with this InterconnectPanel, add (double)
		// cross references to all other plots in the panel. This makes sure e.g. the 
		// highlight functionality works.
		int n = plots.size();
		for(int i=0; i < n; i++) {
			for(int j=0; j < n; j++) {
				if(i!=j)
					plots.elementAt(i).addHighlightListener(plots.elementAt(j));
			}	
		}
	}

	/** Removes a plot panel from the list **/
	public void removePlotPanel(PlotPanel pp) {
		Plot plot = pp.getPlot();
		plots.remove(plot);
		for (int i = 0; i < plots.size(); i++) {
			((Plot) plots.elementAt(i)).removeHighlightListener(plot);
		}
		plotPanels.remove(pp);
		panel.remove(pp);
		pp.dispose();
		this.revalidate();
		this.repaint();
		viewer.buildTree();
	}

	public Vector<Plot> getPlots() {
		return plots;
	}
	
	/**
	 * Makes all plots (each in its line) fit all others into this panel.
	 * 
	 */
	public void fitWidth() {
		Dimension d = this.getViewport().getExtentSize();
		for(int i = 0; i < plots.size(); i++){
			Plot p = ((Plot) plots.elementAt(i));
			int n = p.getNumberOfInstances();
			int b = p.getMargin();
			int dd = n + 2 * b;
			int w = d.width - b * 2;
			if (d.width > dd) {
				int r = (int) Math.floor(w/(double)n);
                r = (r == 0 ? 1 : r);
				p.setBarWidth(r);
				p.setBarRatio(1);
			} else {
				p.setBarWidth(1);
				int r = (int) Math.ceil(n/(double)w);
                r = (r == 0 ? 1 : r);
				p.setBarRatio(r);
			}						
		}
		this.revalidate();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		for(int i = 0; i < plots.size(); i++)
			((Plot) plots.elementAt(i)).repaint();
	}
}
