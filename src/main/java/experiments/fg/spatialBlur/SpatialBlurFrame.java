/*
 * Shows a window with a source image on the left, a destination image on the right and a small
 * descriptor view between them, above a control panel holding blur settings and a progress label.
 * A click on the source image reads the settings, cancels any running SpatialBlurWorker and starts
 * a new one on the click point and both images. The frame listens to that worker and turns its
 * progress events into a percentage on the status label. It also asks the worker for its query
 * descriptors on the event thread and shows the first one in the descriptor view. The main method
 * loads two fixed image files into the panels after the frame is shown.
 */
package experiments.fg.spatialBlur;

import java.awt.GridBagConstraints;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ReflectionException;

public class SpatialBlurFrame extends javax.swing.JFrame implements PropertyChangeListener {

    Logger log = Logger.getLogger(SpatialBlurFrame.class.getName());
    /**
     * Most recently started worker, kept so the next click can cancel it; null until the first
     * click with both images present.
     */
    SpatialBlurWorker sw = null;

    public SpatialBlurFrame() {
        initComponents();
        // Sets a process-wide system property before any processing runs, so every later reader of
        // plugins.dir in this JVM sees this folder.
        System.setProperty("plugins.dir", "C:\\Programme\\ImageJ\\plugins\\");
        // These assignments run after initComponents, so they replace its defaults: sigma stays
        // 2.0, but steps becomes 20 instead of the 15 set there.
        radiusField.setText("2.0");
        stepsField.setText("20");
    }

    /**
     * Creates every field component and lays it out; the constructor depends on this running
     * first, because the text fields are null until this method assigns them.
     */
    private void initComponents() {

        imgsPanel = new javax.swing.JPanel();
        javax.swing.JScrollPane scrollPane1 = new javax.swing.JScrollPane();
        srcPanel = new ir.brarezo.ImagePanel();
        descriptorPanel = new ir.brarezo.ImagePanel();
        javax.swing.JScrollPane scrollPane2 = new javax.swing.JScrollPane();
        dstPanel = new ir.brarezo.ImagePanel();
        controlPanel = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();
        javax.swing.JLabel infoLabel = new javax.swing.JLabel();
        startComparison = new javax.swing.JCheckBox();
        valuesPanel = new javax.swing.JPanel();
        radiusField = new javax.swing.JTextField();
        heightField = new javax.swing.JTextField();
        javax.swing.JLabel wxhLabel = new javax.swing.JLabel();
        javax.swing.JLabel sigmaLabel = new javax.swing.JLabel();
        widthField = new javax.swing.JTextField();
        stepsLabel = new javax.swing.JLabel();
        stepsField = new javax.swing.JTextField();
        javax.swing.JLabel jLabel4 = new javax.swing.JLabel();
        scaleImgFactor = new javax.swing.JTextField();
        cropBox = new javax.swing.JCheckBox();
        detectorBox = new javax.swing.JCheckBox();

        // Closing this window ends the whole JVM, including any worker that is still running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Spatial Blur");
        getContentPane().setLayout(new java.awt.GridBagLayout());

        imgsPanel.setLayout(new java.awt.GridBagLayout());

        scrollPane1.setPreferredSize(new java.awt.Dimension(250, 250));

        // Any click on the source panel goes to srcPanelMouseClicked, which is the only entry
        // point that starts processing.
        srcPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                srcPanelMouseClicked(evt);
            }
        });

        // The empty gap gives the panel a requested size of 336 by 276 pixels, larger than the 250
        // by 250 scroll pane that holds it.
        javax.swing.GroupLayout srcPanelLayout = new javax.swing.GroupLayout(srcPanel);
        srcPanel.setLayout(srcPanelLayout);
        srcPanelLayout.setHorizontalGroup(
            srcPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 336, Short.MAX_VALUE)
        );
        srcPanelLayout.setVerticalGroup(
            srcPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 276, Short.MAX_VALUE)
        );

        scrollPane1.setViewportView(srcPanel);

        // Both image scroll panes get weightx 0.5, so extra window width is split evenly between
        // them.
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
        // With gridx left at RELATIVE this pane lands in column 0, before the descriptor panel,
        // which is placed explicitly at column 1.
        imgsPanel.add(scrollPane1, gridBagConstraints);

        descriptorPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 255)));
        descriptorPanel.setPreferredSize(new java.awt.Dimension(100, 100));

        javax.swing.GroupLayout descriptorPanelLayout = new javax.swing.GroupLayout(descriptorPanel);
        descriptorPanel.setLayout(descriptorPanelLayout);
        descriptorPanelLayout.setHorizontalGroup(
            descriptorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        descriptorPanelLayout.setVerticalGroup(
            descriptorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        // The descriptor panel has no fill and no weight, so it keeps its 100 by 100 preferred
        // size while the image panes stretch around it.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
        imgsPanel.add(descriptorPanel, gridBagConstraints);

        scrollPane2.setPreferredSize(new java.awt.Dimension(250, 250));

        javax.swing.GroupLayout dstPanelLayout = new javax.swing.GroupLayout(dstPanel);
        dstPanel.setLayout(dstPanelLayout);
        dstPanelLayout.setHorizontalGroup(
            dstPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 336, Short.MAX_VALUE)
        );
        dstPanelLayout.setVerticalGroup(
            dstPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 276, Short.MAX_VALUE)
        );

        scrollPane2.setViewportView(dstPanel);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
        // Added after the descriptor panel with gridx RELATIVE, this pane takes the next free
        // column, column 2, on the right.
        imgsPanel.add(scrollPane2, gridBagConstraints);

        // The image area takes all extra space in the window, while the control panel below it has
        // no weight and keeps its preferred size.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(imgsPanel, gridBagConstraints);

        statusLabel.setText("0%");

        infoLabel.setText("Blur mit Rechtsklick ins linke Fester erstellen");

        startComparison.setSelected(true);
        startComparison.setText("Vergleich automatisch starten");

        // Settings grid: row 0 holds the sigma label and field across two columns, row 1 holds the
        // width and height fields side by side, and row 2 holds steps.
        valuesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Blur"));
        valuesPanel.setLayout(new java.awt.GridBagLayout());

        // This field is labelled Sigma, and its text is parsed as the blur sigma, not as a radius.
        radiusField.setText("2.0");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
        valuesPanel.add(radiusField, gridBagConstraints);

        heightField.setText("30");
        heightField.setMinimumSize(new java.awt.Dimension(30, 20));
        heightField.setPreferredSize(new java.awt.Dimension(25, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
        valuesPanel.add(heightField, gridBagConstraints);

        wxhLabel.setText("w x h:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
        valuesPanel.add(wxhLabel, gridBagConstraints);

        sigmaLabel.setText("Sigma:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
        valuesPanel.add(sigmaLabel, gridBagConstraints);

        widthField.setText("30");
        widthField.setMinimumSize(new java.awt.Dimension(30, 20));
        widthField.setPreferredSize(new java.awt.Dimension(25, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
        valuesPanel.add(widthField, gridBagConstraints);

        stepsLabel.setText("Steps:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
        valuesPanel.add(stepsLabel, gridBagConstraints);

        stepsField.setText("15");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
        valuesPanel.add(stepsField, gridBagConstraints);

        jLabel4.setText("Scale img:");

        // Factor applied to both images before processing; 0.4 shrinks an 800 pixel wide image to
        // 320 pixels.
        scaleImgFactor.setText("0.4");

        cropBox.setSelected(true);
        cropBox.setText("Kanten schneiden");

        // Disabled while selected, so the user cannot turn this option off.
        detectorBox.setSelected(true);
        detectorBox.setText("Punktdetektor statt Full Scan");
        detectorBox.setEnabled(false);

        javax.swing.GroupLayout controlPanelLayout = new javax.swing.GroupLayout(controlPanel);
        controlPanel.setLayout(controlPanelLayout);
        // Horizontally, the settings box sits at the left and a column of info label, checkbox
        // with status, two more checkboxes and the 33 pixel scale field sits to its right.
        controlPanelLayout.setHorizontalGroup(
            controlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(controlPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(valuesPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(controlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(infoLabel)
                    .addGroup(controlPanelLayout.createSequentialGroup()
                        .addComponent(startComparison)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(statusLabel))
                    .addComponent(cropBox)
                    .addComponent(detectorBox)
                    .addGroup(controlPanelLayout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scaleImgFactor, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically, the settings box is top-aligned, while the right-hand column is aligned to
        // the bottom with a stretchable gap of at least 15 pixels above it.
        controlPanelLayout.setVerticalGroup(
            controlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(controlPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(valuesPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(26, 26, 26))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, controlPanelLayout.createSequentialGroup()
                .addContainerGap(15, Short.MAX_VALUE)
                .addComponent(infoLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(controlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(startComparison)
                    .addComponent(statusLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cropBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(detectorBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(controlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(scaleImgFactor, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        getContentPane().add(controlPanel, gridBagConstraints);

        // Sizes the window to the preferred sizes set above, so the image panes open at 250 by
        // 250.
        pack();
    }

    /**
     * Starts a new comparison for the clicked point; only the latest worker is kept, and the
     * previous one is cancelled first.
     */
    private void srcPanelMouseClicked(MouseEvent evt) {
        if (sw != null) {
            // Cancellation happens even if the method then returns early, so a click without
            // images still stops a running job.
            sw.cancel(true);
        }
        // Both images must be loaded, because the worker converts each of them into an image
        // processor.
        if (srcPanel.getImage() == null || dstPanel.getImage() == null) {
            return;
        }
        // Values are parsed with no validation; text that is not a number throws out of this
        // handler, and no new worker starts.
        double factor = Double.parseDouble(scaleImgFactor.getText());
        double blurSigma = Double.parseDouble(radiusField.getText());
        int blurSteps = Integer.parseInt(stepsField.getText());
        int blurW = Integer.parseInt(widthField.getText());
        int blurH = Integer.parseInt(heightField.getText());
        // The click point is passed in panel coordinates, unscaled; the worker applies the scale
        // factor itself.
        sw = new SpatialBlurWorker(evt.getPoint(), factor, srcPanel.getImage(), dstPanel.getImage(), blurSigma, blurSteps, blurW, blurH);
        // The listener is registered before execute, so no progress event can fire before the
        // frame is listening.
        sw.addPropertyChangeListener(this);
        sw.execute();
        try {
            // getQueryprocessors recomputes the source descriptors synchronously on the event
            // thread, and the first one is displayed here.
            descriptorPanel.setImage(sw.getQueryprocessors().get(0));
        } catch (ReflectionException ex) {
            // A failure here is only logged, and the background worker keeps running.
            Logger.getLogger(SpatialBlurFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Receives every property event of the worker, including the standard SwingWorker state
     * events, but reacts only to PROP_PROGRESS.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String pname = evt.getPropertyName();
        if (pname.equals(SpatialBlurWorker.PROP_PROGRESS)) {
            // The new value is a Double fraction; 37 of 50 points gives 0.74, which becomes 74,
            // and the cast truncates rather than rounds.
            int percent = (int) ((Double) evt.getNewValue() * 100.0);
            statusLabel.setText(percent + "%");
        }
    }

    public static void main(String args[]) throws Exception {
        // The look and feel is set before any component is created, so every component of the
        // frame uses it.
        javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());

        // The frame is built and shown on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                SpatialBlurFrame frame = new SpatialBlurFrame();
                frame.setVisible(true);
                // The images load after setVisible, so the window first appears with empty panels;
                // clicks before loading finishes return early.
                frame.srcPanel.setImage(new File("c:\\temp\\air.png"));
                frame.dstPanel.setImage(new File("c:\\temp\\Bild2.png"));
            }
        });
    }
    private javax.swing.JPanel controlPanel;
    private javax.swing.JCheckBox cropBox;
    private ir.brarezo.ImagePanel descriptorPanel;
    private javax.swing.JCheckBox detectorBox;
    private ir.brarezo.ImagePanel dstPanel;
    private javax.swing.JTextField heightField;
    private javax.swing.JPanel imgsPanel;
    private javax.swing.JTextField radiusField;
    private javax.swing.JTextField scaleImgFactor;
    private ir.brarezo.ImagePanel srcPanel;
    private javax.swing.JCheckBox startComparison;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JTextField stepsField;
    private javax.swing.JLabel stepsLabel;
    private javax.swing.JPanel valuesPanel;
    private javax.swing.JTextField widthField;
    // Ende Deklarationen
}
