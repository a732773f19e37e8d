/*
 * Shows a Swing window that collects clustering settings (k, eps and an output extension) for one
 * file and runs the clustering off the event thread. The constructor builds the controls through
 * initComponents and then shows the window centred over the viewer. Pressing ok disables the
 * inputs and starts a daemon worker that parses the numbers, runs Plotter with the shared progress
 * bar, and then has the viewer load the resulting file and disposes this window. Cancel interrupts
 * that worker, which the worker checks only after Plotter returns.
 */
package dm.gui;

import dm.tasks.Plotter;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class StartDialogue2 extends JFrame {
  
  /**
   * Receives the finished result file through loadFile; it is null when the frame is built by the
   * no-argument constructor.
   */
  Viewer viewer;
  String filename;
  /**
   * Worker started by the ok button; it stays null until ok is first pressed, and each later press
   * replaces it with a new thread.
   */
  Thread t = null;
  
  /**
   * Creates new form StartDialogue2
   */
  private StartDialogue2() {
    // With this constructor, viewer and filename both stay null.
    initComponents();
  }
      
  public StartDialogue2(Viewer viewer, String filename) {
    this.viewer = viewer;
    this.filename = filename;
    // Must run first, because the title, position and visibility calls below act on the frame that
    // it builds and packs.
    initComponents();
    
    setTitle("Clustering "+filename);
    setLocationRelativeTo(viewer);
    setVisible(true);
  }
  
  /**
   * Builds a list of the file names of every instance plot, with "none" always as the first entry;
   * c counts only the real matches.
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
        // With no instance plots the list holds just "none", and the method ends here.
        if (c == 0) return;
        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(result);
    }

  /**
   * This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {

    JPanel container = new JPanel();
    JPanel settings = new JPanel();
    JLabel kLabel = new JLabel();
    JLabel epsLabel = new JLabel();
    JLabel extLabel = new JLabel();
    kField = new JTextField();
    epsField = new JTextField();
    extField = new JTextField();
    JLabel jLabel4 = new JLabel();
    cosDistance = new JCheckBox();
    progressbar = new ProgressBar();
    JPanel buttons = new JPanel();
    goButton = new JButton();
    cancelButton = new JButton();
    closeButton = new JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Clustering");

    container.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    container.setLayout(new BorderLayout());

    settings.setLayout(new GridBagLayout());

    kLabel.setText("k:");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    // This label and kField keep the default grid position, which makes them the first row (k) of
    // the settings grid.
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(1, 1, 1, 1);
    settings.add(kLabel, gridBagConstraints);

    epsLabel.setText("eps:");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(1, 1, 1, 1);
    settings.add(epsLabel, gridBagConstraints);

    extLabel.setText("extension:");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(1, 1, 1, 1);
    settings.add(extLabel, gridBagConstraints);

    kField.setText("10");
    gridBagConstraints = new GridBagConstraints();
    // In each field's column, weightx 1.0 and horizontal fill let the fields take up extra width,
    // while the labels keep their own width and align to the right.
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(1, 1, 1, 1);
    settings.add(kField, gridBagConstraints);

    epsField.setText("1000");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(1, 1, 1, 1);
    settings.add(epsField, gridBagConstraints);

    extField.setText(".OPTICs");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(1, 1, 1, 1);
    settings.add(extField, gridBagConstraints);

    jLabel4.setText("Cosinus Dist.");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(1, 1, 1, 1);
    settings.add(jLabel4, gridBagConstraints);

    // The checkbox starts unticked and disabled, so the user cannot change which Plotter method
    // the worker calls.
    cosDistance.setEnabled(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    settings.add(cosDistance, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    // The progress bar spans both columns below the four settings rows.
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    settings.add(progressbar, gridBagConstraints);

    container.add(settings, BorderLayout.CENTER);

    buttons.setLayout(new FlowLayout(FlowLayout.RIGHT));

    goButton.setText("ok");
    goButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        goButtonActionPerformed(evt);
      }
    });
    buttons.add(goButton);

    cancelButton.setText("cancel");
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });
    buttons.add(cancelButton);

    closeButton.setText("close");
    closeButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        closeButtonActionPerformed(evt);
      }
    });
    buttons.add(closeButton);

    container.add(buttons, BorderLayout.SOUTH);

    getContentPane().add(container, BorderLayout.CENTER);

    pack();
  }

  private void goButtonActionPerformed(ActionEvent evt) {
    // Locking the inputs keeps their values fixed while the worker reads them.
    goButton.setEnabled(false);
    kField.setEnabled(false);
    epsField.setEnabled(false);
    extField.setEnabled(false);
        
    t = new Thread() {
      public void run() {
        int k;
        double eps;
        try {
          // With the defaults "10" and "1000", k becomes 10 and eps 1000.0; text such as "abc", or
          // "10.5" for k, throws and ends up in the catch block.
          k = Integer.parseInt(StartDialogue2.this.kField.getText());
          eps = Double.parseDouble(StartDialogue2.this.epsField.getText());
        } catch (NumberFormatException ex) {
          // Bad input puts the dialog back into its editable state, so the user can correct the
          // value and press ok again.
          StartDialogue2.this.cancelButton.setEnabled(false);
          StartDialogue2.this.goButton.setEnabled(true);
          StartDialogue2.this.kField.setEnabled(true);
          StartDialogue2.this.epsField.setEnabled(true);
          StartDialogue2.this.extField.setEnabled(true);
          return;
        }
        String newExtension = StartDialogue2.this.extField.getText();
        String opticsFile = "";
        if (StartDialogue2.this.cosDistance.isSelected()){
          // Both branches pass the file, extension, progress bar, k and eps to Plotter and get
          // back the name of the file the viewer should load.
          opticsFile = Plotter.processTextFile(StartDialogue2.this.filename, newExtension, (ProgressBar) StartDialogue2.this.progressbar, k, eps,false);
        } else {
          opticsFile = Plotter.processFile(StartDialogue2.this.filename, newExtension, (ProgressBar) StartDialogue2.this.progressbar, k, eps, false);
        }
        // Interruption only sets a flag, so a cancelled run still goes through Plotter; this check
        // stops its result from reaching the viewer.
        if (isInterrupted()) // cancelled: the plot is incomplete
          return;

        StartDialogue2.this.cancelButton.setEnabled(false);
        StartDialogue2.this.closeButton.setEnabled(true);
        StartDialogue2.this.viewer.loadFile(opticsFile, false);
        StartDialogue2.this.setVisible(false);
        StartDialogue2.this.dispose();
      }
    };
    // Daemon status means that an unfinished clustering run does not stop the JVM from exiting.
    t.setDaemon(true);
    t.start();
            
    // Cancel becomes available only once there is a worker to interrupt.
    cancelButton.setEnabled(true);
  }

  private void cancelButtonActionPerformed(ActionEvent evt) {
    cancelButton.setEnabled(false);
    goButton.setEnabled(true);
    if (t != null) {
      // interrupt only marks the worker; whether processing stops early depends on Plotter, and in
      // any case the worker skips loading the file.
      t.interrupt();
    }
  }

  private void closeButtonActionPerformed(ActionEvent evt) {
    // This does the same as the window's close box, which is set to DISPOSE_ON_CLOSE.
    setVisible(false);
    dispose();
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        // Standalone launch on the event thread, using the private constructor, so there is no
        // viewer and no file name.
        new StartDialogue2().setVisible(true);
      }
    });
  }

  private JButton cancelButton;
  private JButton closeButton;
  private JCheckBox cosDistance;
  private JTextField epsField;
  private JTextField extField;
  private JButton goButton;
  private JTextField kField;
  /**
   * Declared as JProgressBar but always holds the ProgressBar made in initComponents, which is why
   * the worker casts it before passing it to Plotter.
   */
  private JProgressBar progressbar;
  
}
