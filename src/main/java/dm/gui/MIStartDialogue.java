/*
 * Collects clustering parameters for one input file and runs the processing on a background
 * thread. The constructor builds a form of text fields, a distance-function combo box, an optional
 * combo box of loaded instance plots, a progress bar, a cosine checkbox and go/cancel/close
 * buttons. Pressing go reads the fields, builds a distance measure, and has Plotter write a
 * density result file and a multi-instance result file, both of which are then loaded into the
 * Viewer. The dialog hides and disposes itself once that work finishes or fails with an
 * IOException.
 */
package dm.gui;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.Hausdorff;
import dm.data.MIObjects.KNNDistance;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.SMD;
import dm.data.MIObjects.WeightSMD;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.data.texttype.CosineCoefficient;
import dm.tasks.Plotter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for starting processing a file.
 */
public class MIStartDialogue extends JDialog implements ActionListener {
	
	/**
	 * Passed into every Plotter call, so those calls can report progress in this dialog.
	 */
	private ProgressBar progressBar;
	/**
	 * Set on each go press.
	 */
	private Thread clusteringThread;
	
	private Viewer viewer;
	private JButton goButton, cancelButton, closeButton;
	
	private JTextField kTextField;
	private JTextField epsTextField;
	/**
	 * Its text is handed to Plotter as the extension for the output files; it defaults to
	 * ".OPTICS".
	 */
	private JTextField newExtensionTextField;	
	private JComboBox distanceFunctionsComboBox;
	private JComboBox instancePlotComboBox;
	private JCheckBox cosDistance;
	private JPanel panel;
	/**
	 * Input file handed to Plotter; also shown in the title.
	 */
	private String fileName;
	
	public MIStartDialogue(Viewer ov, String fn) {
		super();
		setTitle("Clustering " + fn);
		viewer = ov;
		fileName = fn;

		JPanel p = new JPanel();
		p.setLayout(new GridLayout(5,1));
		
		// Must exist before addTextField and addInstancePlots run, because both add their rows to
		// this panel.
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		// Each call adds a labelled row to panel in call order, so k, eps and newExtension appear
		// top to bottom.
		kTextField = addTextField("k", "10", 10);
		epsTextField = addTextField("eps", "1000", 10);
		newExtensionTextField = addTextField("newExtension", ".OPTICS", 10);
		
		// add combobox for distance functions
		Vector<String> distanceFunctionsVector = new Vector<String>();
		distanceFunctionsVector.add(new String("Hausdorff"));
		distanceFunctionsVector.add(new String("SMD"));
		distanceFunctionsVector.add(new String("KNN"));
		distanceFunctionsVector.add(new String("WSMD"));
		
		// The chosen string is matched by name in the worker thread, so renaming an entry here
		// also changes which measure is built there.
		distanceFunctionsComboBox = new JComboBox(distanceFunctionsVector);
		panel.add(distanceFunctionsComboBox);

		// add combobox for optional instance plot
		addInstancePlots();
		
		p.add(panel);

		progressBar = new ProgressBar("ProgressBar");
		p.add(progressBar);

		// add checkbox for using cosine distance
		cosDistance = new JCheckBox("Cosine Distance");
		p.add(cosDistance);
		
		JPanel p2 = new JPanel();
		p2.setLayout(new BorderLayout());
		
		goButton = new JButton("go");
		goButton.setActionCommand("go");
		goButton.addActionListener(this);
		goButton.setEnabled(true);
		p2.add(goButton, BorderLayout.WEST);
		
		cancelButton = new JButton("cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setEnabled(false);
		cancelButton.setVisible(false);
		p2.add(cancelButton, BorderLayout.CENTER);
		
		closeButton = new JButton("close");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);
		closeButton.setEnabled(false);
		p2.add(closeButton, BorderLayout.EAST);
		
		p.add(p2);
		
		add(p);
		pack();
		setLocationRelativeTo(viewer);
		setVisible(true);
		setAlwaysOnTop(true);
	}
	
	/**
	 * Wraps a label and a field of l columns in a FlowLayout row, appends the row to panel and
	 * returns the field so the caller can read it later.
	 */
	public JTextField addTextField(String labelText, String initText, int l) {
		JPanel result = new JPanel();
		result.setLayout(new FlowLayout());
		JLabel label = new JLabel(labelText);
		JTextField tf = new JTextField(initText,l);
		result.add(label);
		result.add(tf);
		panel.add(result);
		return tf;
	}

	/**
	 * Offers "none" followed by the file names of loaded instance plots. With two loaded plots of
	 * which one is an instance plot, the list is "none" and that plot's name. When none are
	 * loaded, it returns early and instancePlotComboBox stays null.
	 */
	public void addInstancePlots() {
		JPanel result = new JPanel();
		Vector<Plot> plots = viewer.getInterconnectPanel().getPlots();
		
		Vector<String> fileNames = new Vector<String>();
		
		fileNames.add("none");
		
		// add all the file names of instance plots that are already loaded into a combobox
		int c = 0;
		for(int i = 0; i < plots.size(); i++) {
			if(((Plot) plots.elementAt(i)).isInstancePlot()) {
				fileNames.add(plots.elementAt(i).getFileName());
				c++;
			}
		}
		// if no instancePlots were found, exit the method
		if(c == 0)
			return;
		
		// Add combobox about instance plots.
		instancePlotComboBox = new JComboBox(fileNames);
		result.add(instancePlotComboBox);
		// Add result panel to central panel.
		panel.add(result);
	}
	
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		
		if(command.equals("go")) {
			
			// Inputs stay disabled while the worker runs; the parse-failure branch re-enables
			// them.
			goButton.setEnabled(false);		
			kTextField.setEnabled(false);		
			epsTextField.setEnabled(false);		
			newExtensionTextField.setEnabled(false);
			
			//**********************************************************************
			// Begin clustering.
			// **********************************************************************

			clusteringThread = new Thread (new Runnable() {
				public void run() {
					int k;
					double eps;
					try {
						// Parsing runs inside the worker, so bad input is found only after go;
						// that branch restores the inputs and returns, leaving the dialog open.
						k = Integer.parseInt(kTextField.getText());	
						eps = Double.parseDouble(epsTextField.getText());
					} catch (NumberFormatException ex) {
						cancelButton.setEnabled(false);
						kTextField.setEnabled(true);
						epsTextField.setEnabled(true);
						newExtensionTextField.setEnabled(true);
						goButton.setEnabled(true);
						JOptionPane.showMessageDialog(MIStartDialogue.this, "Invalid value for k or eps.");
						return;
					}
					String newExtension = newExtensionTextField.getText();
					String disf = (String) distanceFunctionsComboBox.getSelectedItem();
					String opticsFile = "";
					String opticsMIFile="";					
					MIDistanceMeasure distM = null;
					// The checkbox selects both the base measure here and, below, which Plotter
					// methods run.
					DistanceMeasure dist = cosDistance.isSelected() ? new CosineCoefficient() : new EuclidianDistance();
					// Any name other than Hausdorff, KNN or WSMD, including "SMD", falls through
					// to SMD. Only KNN also uses the parsed k.
					if (disf.equals("Hausdorff"))
						distM = new Hausdorff(dist);
					else if (disf.equals("KNN"))
						distM = new KNNDistance(k, dist);
					else if (disf.equals("WSMD"))
						distM = new WeightSMD<FeatureVector>(dist);
					else
						distM = new SMD<FeatureVector>(dist);

					try {
						// The density file is always produced; the boolean flag passed to it
						// matches the checkbox.
						if (cosDistance.isSelected()) {
							opticsFile = Plotter.processDensityPlot(fileName, newExtension, progressBar, k, eps, true);
							opticsMIFile =  Plotter.processTextMIFile(fileName, newExtension, progressBar, k, eps, distM);
						} else {
							opticsFile = Plotter.processDensityPlot(fileName, newExtension, progressBar, k, eps, false);
							opticsMIFile = Plotter.processMIFile(fileName, newExtension, progressBar, k, eps, distM);
						}
						cancelButton.setEnabled(false);		
						closeButton.setEnabled(true);
						// The density file is loaded with true and the multi-instance file with
						// false, in that order.
						viewer.loadFile(opticsFile,true);
						viewer.loadFile(opticsMIFile,false);
					} catch (IOException ex) {
						Logger.getLogger(MIStartDialogue.class.getName()).log(Level.SEVERE, null, ex);
					}
					// Reached after success or a logged IOException, so the dialog closes either
					// way.
					setVisible(false);
					dispose();
				}				
			});
			// Cancel is enabled only after the thread has started.
			clusteringThread.start();
			
			// enable cancel button
			cancelButton.setEnabled(true);		

		} else if(command.equals("cancel")) {
			// disable cancel button
			cancelButton.setEnabled(false);
			// drop the reference to the clustering thread
			clusteringThread = null;
			// enable go button
			goButton.setEnabled(true);		
		} else if(command.equals("close")) {
			// Close is enabled only after a successful run.
			setVisible(false);
			dispose();
		}		
	}
	
	public ProgressBar getProgressBar() {
		return progressBar;
	}
}
