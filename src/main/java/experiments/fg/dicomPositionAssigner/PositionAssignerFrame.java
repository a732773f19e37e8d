/*
 * Lets the user open a directory of dcm, jpg and png images, lists them sorted, and shows the
 * selected one in a scrollable image panel. On the right, a skeleton picture carries a MarkPanel
 * overlay where the user drags a range. Saving turns the range's pixel edges into fractions of the
 * skeleton image height and spreads the listed files evenly over that range in list order. It
 * writes file name to position pairs as Properties into map.txt in the directory, then reloads
 * them as lines on the overlay. openDir must run before saving, because it sets mapFile and fills
 * the list.
 */
package experiments.fg.dicomPositionAssigner;

import ir.beldelix.DICOM2;
import ir.beldelix.FileExtensionFilter;
import ir.beldelix.FileInfo;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * tool for assigning the image files of a dataset directory to positions.
 * positions are in [0,1], head = 0 and feet = 1
 */
public class PositionAssignerFrame extends javax.swing.JFrame {

    static final String mapfileName = "mapping.txt";
    /**
     * Pixel height of the skeleton image, used to turn overlay y values into [0,1] positions; it
     * stays -1 if the image cannot be read.
     */
    private double height = -1;
    /**
     * Both are set by openDir; mapFile is always map.txt inside the chosen directory.
     */
    private File dicomDir = null, mapFile = null;

    /** Creates new form PositionAssignerFrame */
    public PositionAssignerFrame() {
        initComponents();
        try {
            // The skeleton image is loaded from the class path, next to this class.
            BufferedImage simg = ImageIO.read(getClass().getResource("skeleton.png"));
            height = simg.getHeight();
            skeletonPanel.setImage(simg);
        } catch (IOException ex) {
            Logger.getLogger(PositionAssignerFrame.class.getName()).log(Level.SEVERE, null, ex);
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Needs a loaded skeleton and start <= end, which MarkPanel ensures after a mouse release. The
     * positions are computed from the current overlay band and the current list order.
     */
    private void assignAndSave() {

        assert height > 0 : "skeleton height not set!";
        assert markPanel.getStart() <= markPanel.getEnd() : "start > end not allowed";
        /* assign positions */
        double

                start = markPanel.getStart() / height,
                end = markPanel.getEnd() / height,
                step;

        // A click without a drag leaves start equal to end, so the range has zero length and
        // nothing is written.
        if (start == end) {
            JOptionPane.showMessageDialog(this, "Start == end. Nothing saved.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // With start 0.1, end 0.5 and 4 files, step is 0.1 and the files get 0.1, 0.2, 0.3 and
        // 0.4. The last file lands one step before end, not on it.
        step = (end - start) / listModel.getSize();
        assert !Double.isNaN(step) : "step = NaN";

        Properties map = new Properties();

        //save map
        {     // create map

            for (int i = 0; i < listModel.toArray().length; i++) {
                File f = (File) listModel.get(i);
                // The file at list index i gets start plus i steps, so the sorted list order sets
                // the head-to-feet order.
                double pos = start + i * step;
                // Only the file name is the key, so the directory path is not stored and the
                // mapping stays local to that directory.
                map.put(f.getName(), Double.toString(pos));
            }

            //save mapfile
            try {
                FileWriter fw = new FileWriter(mapFile);
                map.store(fw, "mapping of files to positions assuming head = 0 and feet = 1");
                fw.close();
                // The file is reread right after writing, so the overlay shows exactly what was
                // saved.
                loadMap();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, FileInfo.getInfo(mapFile), "IOException", JOptionPane.ERROR_MESSAGE);
                Logger.getLogger(PositionAssignerFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Reads all values of the map file as doubles and shows them as mark lines; the keys are
     * dropped, so only the set of positions appears. If the file is missing, the empty list clears
     * the marks. If a read error occurs, the values parsed so far are still shown.
     */
    private void loadMap() {
        List<Double> values = new ArrayList<>(0);
        if (mapFile.exists()) {
            try {
                Properties map = new Properties();
                FileReader fr = new FileReader(mapFile);
                map.load(fr);
                values = new ArrayList<>();
                for (Object o : map.values()) {
                    // Each stored value is parsed back from the text form written by
                    // Double.toString.
                    double v = new Double(o.toString());
                    values.add(v);
                }
                fr.close();
            } catch (IOException ex) {
                Logger.getLogger(PositionAssignerFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        markPanel.setMarks(values);
    }

    private void openDir() {
        if (filechooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            dicomDir = filechooser.getSelectedFile();
            // Set before the directory check, so loadMap can look for an earlier mapping right
            // away.
            mapFile = new File(dicomDir, "map.txt");

            // load data
            if (dicomDir != null && dicomDir.exists() && (dicomDir.canRead() && dicomDir.canWrite())) {
                // Only files with these extensions are listed.
                File[] dicoms = dicomDir.listFiles(new FileExtensionFilter("dcm", "jpg", "png"));
                // Runs before the empty check, so saved marks appear even when the directory has
                // no matching images.
                loadMap();
                // File.compareTo orders by path name, and since all files share a directory this
                // sorts them by name; that order decides which position each file gets.
                Arrays.sort(dicoms);
                if (dicoms.length == 0) {
                    JOptionPane.showMessageDialog(this, "No files found (allowed extension: dcm, jpg, png).", "Info", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // The list is refilled while marked as adjusting, so listeners can tell a bulk
                // change is in progress.
                this.dicomList.setValueIsAdjusting(true);

                listModel.clear();
                for (File f : dicoms) {
                    listModel.addElement(f);
                }
                this.dicomList.setValueIsAdjusting(false);
                // Selecting the first entry fires dicomListValueChanged, which loads and shows
                // that image.
                dicomList.setSelectedIndex(0);
            } else {
                Logger.getLogger(PositionAssignerFrame.class.getName()).log(Level.SEVERE, null, FileInfo.getInfo(dicomDir));
                JOptionPane.showMessageDialog(this, FileInfo.getInfo(dicomDir), "Error", JOptionPane.ERROR_MESSAGE);
                dicomDir = null;
            }
        }
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        filechooser = new javax.swing.JFileChooser();
        listModel = new javax.swing.DefaultListModel<File>();
        javax.swing.JPanel eastPanel = new javax.swing.JPanel();
        skeletonPanel = new ir.brarezo.ImagePanel();
        markPanel = new experiments.fg.dicomPositionAssigner.MarkPanel();
        javax.swing.JSplitPane splitPane = new javax.swing.JSplitPane();
        javax.swing.JScrollPane imageScrolpane = new javax.swing.JScrollPane();
        imagePanel = new ir.brarezo.ImagePanel();
        javax.swing.JScrollPane dicomListScrolpane = new javax.swing.JScrollPane();
        dicomList = new javax.swing.JList<File>();
        javax.swing.JMenuBar menuBar = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        openItem = new javax.swing.JMenuItem();
        saveItem = new javax.swing.JMenuItem();
        exitItem = new javax.swing.JMenuItem();

        // Only directories can be picked, so getSelectedFile returns the dataset directory.
        filechooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Position Assigner");

        eastPanel.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 0, 0));

        // This half-transparent red is the color MarkPanel uses to fill the picked band.
        markPanel.setBackground(new java.awt.Color(255, 0, 0, 128));
        markPanel.setForeground(new java.awt.Color(255, 0, 0));

        javax.swing.GroupLayout markPanelLayout = new javax.swing.GroupLayout(markPanel);
        markPanel.setLayout(markPanelLayout);
        markPanelLayout.setHorizontalGroup(
            markPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        markPanelLayout.setVerticalGroup(
            markPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        // The overlay sits inside the skeleton panel; assignAndSave divides the overlay's y values
        // by the skeleton image height.
        skeletonPanel.add(markPanel, java.awt.BorderLayout.CENTER);

        eastPanel.add(skeletonPanel);

        getContentPane().add(eastPanel, java.awt.BorderLayout.EAST);

        splitPane.setDividerLocation(150);

        javax.swing.GroupLayout imagePanelLayout = new javax.swing.GroupLayout(imagePanel);
        imagePanel.setLayout(imagePanelLayout);
        imagePanelLayout.setHorizontalGroup(
            imagePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 512, Short.MAX_VALUE)
        );
        imagePanelLayout.setVerticalGroup(
            imagePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 562, Short.MAX_VALUE)
        );

        imageScrolpane.setViewportView(imagePanel);

        splitPane.setRightComponent(imageScrolpane);

        // The list shows the shared listModel, which assignAndSave reads by index.
        dicomList.setModel(listModel);
        dicomList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                dicomListValueChanged(evt);
            }
        });
        dicomListScrolpane.setViewportView(dicomList);

        splitPane.setLeftComponent(dicomListScrolpane);

        getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);

        fileMenu.setMnemonic('f');
        fileMenu.setText("File");

        openItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_MASK));
        openItem.setMnemonic('o');
        openItem.setText("open CT dataset");
        openItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openItemActionPerformed(evt);
            }
        });
        fileMenu.add(openItem);

        saveItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
        saveItem.setMnemonic('v');
        saveItem.setText("save mapping");
        saveItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveItem);

        exitItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F4, java.awt.event.InputEvent.ALT_MASK));
        exitItem.setMnemonic('x');
        exitItem.setText("Exit");
        exitItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitItemActionPerformed(evt);
            }
        });
        fileMenu.add(exitItem);

        menuBar.add(fileMenu);

        setJMenuBar(menuBar);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void exitItemActionPerformed(java.awt.event.ActionEvent evt) {
        System.exit(0);
    }

    private void openItemActionPerformed(java.awt.event.ActionEvent evt) {
        openDir();
    }

    private void dicomListValueChanged(javax.swing.event.ListSelectionEvent evt) {
        File dicom = null;
        try {
            dicom = (File) dicomList.getSelectedValue();
            // The selection is empty, for example while the list is cleared, so there is nothing
            // to show.
            if (dicom == null) {
                return;
            }
            BufferedImage bimg = null;
            // The choice is made by name suffix: names ending in dcm are decoded by DICOM2, all
            // others by ImageIO.
            if (dicom.getName().endsWith("dcm")) {
                bimg = new DICOM2(dicom).getBufferedImage();
            } else {
                bimg = ImageIO.read(dicom);
            }
            imagePanel.setImage(bimg);
            // fit panel to image size
            this.imagePanel.setPreferredSize(new Dimension(bimg.getWidth(), bimg.getHeight()));
            this.imagePanel.setSize(new Dimension(bimg.getWidth(), bimg.getHeight()));
        } catch (IOException ex) {
            Logger.getLogger(PositionAssignerFrame.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, FileInfo.getInfo(dicom), "IOException", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveItemActionPerformed(java.awt.event.ActionEvent evt) {
        assignAndSave();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception {

        // The logging setup is read from logging.properties in the working directory; if that file
        // is missing, FileInputStream throws and main stops before any window opens.
        LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
        // The frame is built and shown on the Swing event thread.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new PositionAssignerFrame().setVisible(true);
            }
        });
    }
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JMenuItem exitItem;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JFileChooser filechooser;
    private ir.brarezo.ImagePanel imagePanel;
    /**
     * Holds the sorted image files; their index order is the order in which positions are
     * assigned.
     */
    private javax.swing.DefaultListModel<File> listModel;
    private experiments.fg.dicomPositionAssigner.MarkPanel markPanel;
    private javax.swing.JList<File> dicomList;
    private javax.swing.JMenuItem openItem;
    private javax.swing.JMenuItem saveItem;
    private ir.brarezo.ImagePanel skeletonPanel;
    // End of variables declaration//GEN-END:variables
}
