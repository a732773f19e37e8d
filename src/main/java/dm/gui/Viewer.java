package dm.gui;

import dm.data.OPTICSInformation;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The main window of the DM Viewer. The left pane shows the tree of the loaded
 * plots (one node per plot, one leaf per object in the order of its reachability
 * plot), the right pane holds in its tab the InterconnectPanel with the PlotPanels.
 * OPTICS plot files are opened from the file menu (or given as arguments); the
 * start dialogues cluster an ARFF file and load the resulting plot via loadFile.
 */
public class Viewer extends JFrame {

	/* Directory of the images shown as thumbnails of the selected objects.
	 * */
	public static String IMGDIRECTORY = ".";

	/* Directory the ARFF files to cluster are chosen from.
	 * */
	public static String DATADIRECTORY = ".";

	/* Directory the OPTICS plot files are chosen from.
	 * */
	public static String PLOTDIRECTORY = ".";

	/* Panel with all loaded plots, in the tab of the right pane.
	 * */
	private InterconnectPanel interconnectPanel;

	/* Tree of the loaded plots and their objects (left pane).
	 * */
	private JTree treeP;

	public Viewer() {
		super("DM Viewer");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		interconnectPanel = new InterconnectPanel(this);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Plots", interconnectPanel);

		treeP = new JTree(new DefaultMutableTreeNode("Plots"));
		// a selected object is highlighted in all plots
		treeP.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeP.getLastSelectedPathComponent();
				if (node == null || !(node.getUserObject() instanceof NodeInformation))
					return;
				NodeInformation ni = (NodeInformation) node.getUserObject();
				Vector<Plot> plots = interconnectPanel.getPlots();
				for (int i = 0; i < plots.size(); i++) {
					plots.elementAt(i).resetSelection();
					plots.elementAt(i).highlight(ni.name);
				}
			}
		});

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(treeP), tabs);
		split.setDividerLocation(200);
		getContentPane().add(split, BorderLayout.CENTER);

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		JMenuItem openItem = new JMenuItem("Open plot...");
		openItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(PLOTDIRECTORY);
				chooser.setMultiSelectionEnabled(true);
				if (chooser.showOpenDialog(Viewer.this) == JFileChooser.APPROVE_OPTION) {
					for (File f : chooser.getSelectedFiles())
						loadFile(f.getPath(), false);
				}
			}
		});
		fileMenu.add(openItem);
		JMenuItem clusterItem = new JMenuItem("Cluster ARFF file...");
		clusterItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(DATADIRECTORY);
				if (chooser.showOpenDialog(Viewer.this) == JFileChooser.APPROVE_OPTION)
					new StartDialogue2(Viewer.this, chooser.getSelectedFile().getPath());
			}
		});
		fileMenu.add(clusterItem);
		JMenuItem clusterTextItem = new JMenuItem("Cluster text ARFF file...");
		clusterTextItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(DATADIRECTORY);
				if (chooser.showOpenDialog(Viewer.this) == JFileChooser.APPROVE_OPTION)
					new StartDialogue(Viewer.this, chooser.getSelectedFile().getPath());
			}
		});
		fileMenu.add(clusterTextItem);
		JMenuItem clusterMIItem = new JMenuItem("Cluster multi-instance ARFF file...");
		clusterMIItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(DATADIRECTORY);
				if (chooser.showOpenDialog(Viewer.this) == JFileChooser.APPROVE_OPTION)
					new MIStartDialogue(Viewer.this, chooser.getSelectedFile().getPath());
			}
		});
		fileMenu.add(clusterMIItem);
		fileMenu.addSeparator();
		JMenuItem closeItem = new JMenuItem("Close");
		closeItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		fileMenu.add(closeItem);
		menuBar.add(fileMenu);

		JMenu viewMenu = new JMenu("View");
		JMenuItem fitItem = new JMenuItem("Fit width");
		fitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				interconnectPanel.fitWidth();
			}
		});
		viewMenu.add(fitItem);
		menuBar.add(viewMenu);
		setJMenuBar(menuBar);

		setSize(1000, 700);
		setLocationRelativeTo(null);
	}

	public InterconnectPanel getInterconnectPanel() {
		return interconnectPanel;
	}

	/**
	 * Loads an OPTICS plot file and shows it as a new PlotPanel in the InterconnectPanel.
	 * May be called from any thread (the start dialogues call it from their clustering thread).
	 * @param fileName - The plot file.
	 * @param deriveClusters - Whether the clusters are derived from the reachabilities
	 * (see OPTICSInformation.load) instead of taking the classes of the file.
	 */
	public void loadFile(final String fileName, final boolean deriveClusters) {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						loadFile(fileName, deriveClusters);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		OPTICSInformation info = new OPTICSInformation(new File(fileName));
		if (!info.load(deriveClusters)) {
			JOptionPane.showMessageDialog(this, "Cannot load " + fileName + ": " + info.getErrorMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Plot plot = new Plot();
		PlotPanel plotPanel = new PlotPanel(plot);
		plot.setOPTICSInformation(info);
		plotPanel.setInstancePlot(plot.isInstancePlot());
		interconnectPanel.integratePlotPanel(plotPanel);
		interconnectPanel.revalidate();
		interconnectPanel.repaint();
		buildTree();
	}

	/**
	 * Rebuilds the tree of the left pane from the plots in the InterconnectPanel.
	 */
	public void buildTree() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Plots");
		Vector<Plot> plots = interconnectPanel.getPlots();
		for (int i = 0; i < plots.size(); i++) {
			OPTICSInformation info = plots.elementAt(i).getOPTICSInformation();
			DefaultMutableTreeNode plotNode = new DefaultMutableTreeNode(info.getFileName());
			String[] names = info.getNameOrder();
			int[] classes = info.getClassOrderArray();
			double[] reach = info.getReachArray();
			double[] core = info.getCoreArray();
			for (int j = 0; j < names.length; j++)
				plotNode.add(new DefaultMutableTreeNode(new NodeInformation(names[j], classes[j], reach[j], core[j], true)));
			root.add(plotNode);
		}
		treeP.setModel(new DefaultTreeModel(root));
	}

	/**
	 * Opens the DM Viewer; plot files given as arguments are loaded.
	 */
	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Viewer viewer = new Viewer();
				viewer.setVisible(true);
				for (String f : args)
					viewer.loadFile(f, false);
			}
		});
	}
}
