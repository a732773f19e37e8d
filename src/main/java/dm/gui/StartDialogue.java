/*
 * Collects clustering parameters for one file (k, eps, an output extension and a cosine-distance
 * switch) and runs the clustering on a background thread. Pressing go locks the inputs, parses k
 * as an int and eps as a double, and calls Plotter.processTextFile when the cosine box is ticked
 * or Plotter.processFile otherwise, passing the dialog's progress bar. The path those calls return
 * is loaded into the owning Viewer, and then the dialog disposes itself. The constructor builds,
 * packs and shows the dialog, so no further call is needed to display it.
 */
package dm.gui;

import dm.tasks.Plotter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog to trigger the clustering on some file.
 */
public class StartDialogue extends JDialog implements ActionListener {
    private ProgressBar progressBar;
    private Thread clusteringThread;
    /**
     * The owner is used to place the dialog, to list plots in addInstancePlots and to load the
     * clustering output.
     */
    private Viewer viewer;
    
    private JButton goButton;
    private JButton cancelButton;
    private JButton closeButton;
    
    private JTextField kTextField;
    private JTextField epsTextField;
    
    private JTextField  newExtensionTextField;
    private JCheckBox cosDistance;
    private JPanel panel;
    
    /**
     * The input file handed to Plotter; it also appears in the title.
     */
    private String fileName;
    

    public StartDialogue(Viewer ov, String fn) {
        super();
        setTitle("Clustering " + fn);
        viewer = ov;
        fileName = fn;
        JPanel p = new JPanel();
        p.setLayout(new GridLayout(4, 1));
        
        // This panel must exist before the addTextField calls below, since each of them appends
        // its row to it.
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        kTextField = addTextField("k", "10", 10);
        epsTextField = addTextField("eps", "1000", 10);
        newExtensionTextField = addTextField("newExtension", ".OPTICS", 10);
        
        // This call must follow the assignment of viewer, because it queries the viewer's plots.
        addInstancePlots();
        
        p.add(panel);
        
        
        progressBar = new ProgressBar("ProgressBar");       
        
        p.add(progressBar);
        
        cosDistance = new JCheckBox("Cosinus Distance");
        p.add(cosDistance);
        
        JPanel p2 = new JPanel();
        p2.setLayout(new BorderLayout());
        {
            goButton = new JButton("go");
            goButton.setActionCommand("go");
            goButton.addActionListener(this);
            goButton.setEnabled(true);
            p2.add(goButton, BorderLayout.WEST);

            cancelButton = new JButton("cancel");
            cancelButton.setActionCommand("cancel");
            cancelButton.addActionListener(this);
            // The cancel button starts disabled and hidden; go enables it once the worker thread
            // has started.
            cancelButton.setEnabled(false);
            cancelButton.setVisible(false);
            p2.add(cancelButton, BorderLayout.CENTER);

            closeButton = new JButton("close");
            closeButton.setActionCommand("close");
            closeButton.addActionListener(this);
            // Close starts disabled; the worker enables it when a clustering run completes.
            closeButton.setEnabled(false);
            p2.add(closeButton, BorderLayout.EAST);
        }
        p.add(p2);

        add(p);
        // Packing first gives the dialog its size, so setLocationRelativeTo can center it over the
        // viewer.
        pack();
        setLocationRelativeTo(viewer);
        setVisible(true);
    }

    /**
     * Appends a label and a text field of l columns to panel as one FlowLayout row, and returns
     * the field so the caller can read its text later.
     */
    public JTextField  addTextField(String labelText, String initText, int l) {
        JPanel result = new JPanel();
        result.setLayout(new FlowLayout());
        JLabel label = new JLabel(labelText);
        JTextField tf = new JTextField(initText, l);
        result.add(label);
        result.add(tf);
        panel.add(result);
        return tf;
    }
  
    
    /**
     * Collects the file names of the viewer's instance plots after a leading "none" entry. If it
     * finds none, it returns without touching the form; otherwise it appends an empty row panel.
     */
    public void addInstancePlots() { 
        
        JPanel result = new JPanel();
        Vector<Plot> plots = viewer.getInterconnectPanel().getPlots();
        Vector<String> fileNames = new Vector<String>();
        fileNames.add("none");
        int c = 0;
        for (int i = 0; i < plots.size(); i++) {
          if (plots.elementAt(i).isInstancePlot()){
           fileNames.add(plots.elementAt(i).getFileName());
           c++;
          }
        }
        if (c == 0) return;
        
        panel.add(result);
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("go")) {
            goButton.setEnabled(false);
            kTextField.setEnabled(false);
            epsTextField.setEnabled(false);
            newExtensionTextField.setEnabled(false);
            // The clustering runs off the event thread so the dialog keeps repainting, which lets
            // the progress bar move while Plotter works.
            clusteringThread = new Thread(new Runnable() {
                public void run() {
                    int k;
                    double eps;
                    try {
                        k = Integer.parseInt(kTextField.getText());
                        eps = Double.parseDouble(epsTextField.getText());
                    } catch (NumberFormatException ex) {
                        cancelButton.setEnabled(false);
                        goButton.setEnabled(true);
                        kTextField.setEnabled(true);
                        epsTextField.setEnabled(true);
                        newExtensionTextField.setEnabled(true);
                        return;
                    }
                    String newExtension = newExtensionTextField.getText();
                    String opticsFile = "";
                    if (cosDistance.isSelected()){
                            opticsFile =Plotter.processTextFile(fileName, newExtension, progressBar, k, eps,false);
                    } else {
                            opticsFile =Plotter.processFile(fileName, newExtension, progressBar, k, eps, false);
                    }

                    cancelButton.setEnabled(false);
                    closeButton.setEnabled(true);
                    // The output path from Plotter becomes the file the viewer opens; the dialog
                    // then hides and releases its resources.
                    viewer.loadFile(opticsFile, false);
                    StartDialogue.this.setVisible(false);
                    StartDialogue.this.dispose();

                }
            });
            clusteringThread.start();
            cancelButton.setEnabled(true);
        } else if (command.equals("cancel")) {
            cancelButton.setEnabled(false);
            // Cancel drops this dialog's reference to the worker and re-enables go.
            clusteringThread = null;
            goButton.setEnabled(true);
        } else if (command.equals("close")) {
            setVisible(false);
            dispose();
        }
    }
}
