/*
 * Builds a window that shows an image in a scrollable centre area, with an east column holding a
 * settings panel, a 4 by 4 histogram grid and a text area. Each component is created lazily by its
 * getter, which keeps one instance in a field, so the nested getters assemble the layout from
 * getJContentPane downward. A mouse press on the image stores the position in point and calls
 * update. update hands the image to the LmuExtractor, asks it for the vector at that point, and
 * shows the result both as histograms and as sixteen rows of eight integers. The refresh button
 * reruns update for the stored point, while the Canny and reachability controls are created
 * disabled.
 */
package ir.garnevik.lmu.ui;

import ir.garnevik.lmu.LmuExtractor;
import ir.garnevik.lmu.LmuVector;
import ir.brarezo.ImagePanel;
import ir.brarezo.ImagePanelContextMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;

public class LmuFrame extends JFrame {
	private Logger log = Logger.getLogger(LmuFrame.class.getName());
	/**
	 * Last pressed position on the image panel, written by the mouse handler and read by update;
	 * it starts at (0,0), so pressing refresh before any click computes the vector at the origin.
	 */
	Point point = new Point();
	
	private static final long serialVersionUID = 1L;
    private JPanel jContentPane = null;
    private JPanel eastPanel = null;
    private JPanel lmuControlPanel = null;
    private JLabel cannyHeadLabel = null;
    private JLabel cannySigmaLabel = null;
    private JLabel cannyLowLabel = null;
    private JLabel cannyHighLabel = null;
    private JTextField cannyRadiusField = null;
    private JTextField cannyLowField = null;
    private JTextField cannyHighField = null;
    private JLabel cannyActiveLabel = null;
    private JCheckBox cannyOnBox = null;
    private JLabel cannyFilterLabel = null;
    private JCheckBox cannyFilterBox = null;
    private JButton refreshButton = null;
    private LmuVectorUi lmuVectorUi = null;
    private JScrollPane scrollPane = null;
    private ImagePanel imagePanel = null;
    // Modell ***************
    private LmuExtractor extractor ;
    private JLabel reachabilityLabel = null;
    private JCheckBox reachableBox = null;
    private JButton cannyHarrisButton = null;
    private JTextArea textArea = null;
    private JScrollPane jScrollPane = null;
    /**
     * This method initializes eastPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getEastPanel() {
        // Lays out one column of three rows: settings at row 0, the histogram grid at row 1 with
        // 20 pixels above it, and the text area at row 2, which alone has weights and fill BOTH,
        // so it takes all spare height and width of the column.
        if (eastPanel == null) {
            GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
            gridBagConstraints6.fill = GridBagConstraints.BOTH;
            gridBagConstraints6.gridy = 2;
            gridBagConstraints6.weightx = 1.0;
            gridBagConstraints6.weighty = 1.0;
            gridBagConstraints6.insets = new Insets(10, 2, 2, 2);
            gridBagConstraints6.gridx = 0;
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.insets = new Insets(20, 2, 2, 2);
            gridBagConstraints1.gridy = 1;
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.gridy = 0;
            eastPanel = new JPanel();
            eastPanel.setLayout(new GridBagLayout());
            eastPanel.add(getLmuControlPanel(), gridBagConstraints);
            eastPanel.add(getLmuVectorUi(), gridBagConstraints1);
            eastPanel.add(getJScrollPane(), gridBagConstraints6);
        }
        return eastPanel;
    }

    /**
     * This method initializes lmuControlPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getLmuControlPanel() {
        if (lmuControlPanel == null) {
            // Rows run 5 for the heading spanning both columns, 6 activate, 7 sigma, 8 filter, 9
            // low, 10 high, 11 reachability, 17 refresh and 18 the second button; labels sit in
            // column 0 anchored east and controls in column 1 anchored west. GridBagLayout gives
            // empty rows no height, so the gaps in the row numbers add no space; only the insets
            // do.
            GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
            gridBagConstraints17.gridx = 0;
            gridBagConstraints17.gridwidth = 2;
            gridBagConstraints17.gridy = 18;
            GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
            gridBagConstraints16.gridx = 1;
            gridBagConstraints16.anchor = GridBagConstraints.WEST;
            gridBagConstraints16.insets = new Insets(10, 0, 0, 0);
            gridBagConstraints16.gridy = 11;
            GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
            gridBagConstraints15.gridx = 0;
            gridBagConstraints15.anchor = GridBagConstraints.EAST;
            gridBagConstraints15.insets = new Insets(10, 0, 0, 0);
            gridBagConstraints15.gridy = 11;
            reachabilityLabel = new JLabel();
            reachabilityLabel.setText("nur Erreichbare:");
            GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
            gridBagConstraints14.insets = new Insets(20, 0, 0, 0);
            gridBagConstraints14.gridx = 0;
            gridBagConstraints14.gridy = 17;
            gridBagConstraints14.gridwidth = 2;
            GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
            gridBagConstraints13.anchor = GridBagConstraints.WEST;
            gridBagConstraints13.gridy = 8;
            gridBagConstraints13.gridx = 1;
            GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
            gridBagConstraints12.anchor = GridBagConstraints.EAST;
            gridBagConstraints12.gridy = 8;
            gridBagConstraints12.gridx = 0;
            cannyFilterLabel = new JLabel();
            cannyFilterLabel.setText("Filter:");
            GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
            gridBagConstraints11.anchor = GridBagConstraints.WEST;
            gridBagConstraints11.gridy = 6;
            gridBagConstraints11.gridx = 1;
            GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
            gridBagConstraints10.anchor = GridBagConstraints.EAST;
            gridBagConstraints10.gridy = 6;
            gridBagConstraints10.gridx = 0;
            cannyActiveLabel = new JLabel();
            cannyActiveLabel.setText("activate:");
            // The three text fields have weightx 1 and horizontal fill, so they stretch over the
            // spare width of column 1 while the labels keep their natural size.
            GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
            gridBagConstraints9.anchor = GridBagConstraints.WEST;
            gridBagConstraints9.gridx = 1;
            gridBagConstraints9.gridy = 10;
            gridBagConstraints9.weightx = 1.0;
            gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
            GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
            gridBagConstraints8.anchor = GridBagConstraints.WEST;
            gridBagConstraints8.gridx = 1;
            gridBagConstraints8.gridy = 9;
            gridBagConstraints8.weightx = 1.0;
            gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
            GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
            gridBagConstraints7.anchor = GridBagConstraints.WEST;
            gridBagConstraints7.gridx = 1;
            gridBagConstraints7.gridy = 7;
            gridBagConstraints7.weightx = 1.0;
            gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.anchor = GridBagConstraints.EAST;
            gridBagConstraints5.gridy = 10;
            gridBagConstraints5.gridx = 0;
            cannyHighLabel = new JLabel();
            cannyHighLabel.setText("high:");
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.anchor = GridBagConstraints.EAST;
            gridBagConstraints4.gridy = 9;
            gridBagConstraints4.gridx = 0;
            cannyLowLabel = new JLabel();
            cannyLowLabel.setText("low:");
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.anchor = GridBagConstraints.EAST;
            gridBagConstraints3.gridy = 7;
            gridBagConstraints3.gridx = 0;
            cannySigmaLabel = new JLabel();
            cannySigmaLabel.setText("Sigma:");
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.insets = new Insets(20, 0, 0, 0);
            gridBagConstraints2.gridx = 0;
            gridBagConstraints2.gridy = 5;
            gridBagConstraints2.gridwidth = 2;
            cannyHeadLabel = new JLabel();
            cannyHeadLabel.setText("Canny Options:");
            lmuControlPanel = new JPanel();
            lmuControlPanel.setLayout(new GridBagLayout());
            lmuControlPanel.setBorder(null);
            lmuControlPanel.add(cannyHeadLabel, gridBagConstraints2);
            lmuControlPanel.add(cannySigmaLabel, gridBagConstraints3);
            lmuControlPanel.add(cannyLowLabel, gridBagConstraints4);
            lmuControlPanel.add(cannyHighLabel, gridBagConstraints5);
            lmuControlPanel.add(getCannyRadiusField(), gridBagConstraints7);
            lmuControlPanel.add(getCannyLowField(), gridBagConstraints8);
            lmuControlPanel.add(getCannyHighField(), gridBagConstraints9);
            lmuControlPanel.add(cannyActiveLabel, gridBagConstraints10);
            lmuControlPanel.add(getCannyOnBox(), gridBagConstraints11);
            lmuControlPanel.add(cannyFilterLabel, gridBagConstraints12);
            lmuControlPanel.add(getCannyFilterBox(), gridBagConstraints13);
            lmuControlPanel.add(getRefreshButton(), gridBagConstraints14);
            lmuControlPanel.add(reachabilityLabel, gridBagConstraints15);
            lmuControlPanel.add(getReachableBox(), gridBagConstraints16);
            lmuControlPanel.add(getCannyHarrisButton(), gridBagConstraints17);
        }
        return lmuControlPanel;
    }

    /**
     * This method initializes cannyRadiusField	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField getCannyRadiusField() {
        if (cannyRadiusField == null) {
            cannyRadiusField = new JTextField();
            // A preferred size of 50 by 16 pixels keeps the field narrow, and since it is disabled
            // the user cannot edit it.
            cannyRadiusField.setPreferredSize(new Dimension(50, 16));
            // initialize later overwrites this text with 1, so the window opens showing 1 rather
            // than 1.6.
            cannyRadiusField.setText("1.6");
            cannyRadiusField.setEnabled(false);
        }
        return cannyRadiusField;
    }

    /**
     * This method initializes cannyLowField	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField getCannyLowField() {
        if (cannyLowField == null) {
            cannyLowField = new JTextField();
            cannyLowField.setPreferredSize(new Dimension(50, 16));
            cannyLowField.setText("1");
            cannyLowField.setEnabled(false);
        }
        return cannyLowField;
    }

    /**
     * This method initializes cannyHighField	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField getCannyHighField() {
        if (cannyHighField == null) {
            cannyHighField = new JTextField();
            cannyHighField.setPreferredSize(new Dimension(50, 16));
            cannyHighField.setText("10");
            cannyHighField.setEnabled(false);
        }
        return cannyHighField;
    }

    /**
     * This method initializes cannyOnBox	
     * 	
     * @return javax.swing.JCheckBox	
     */
    private JCheckBox getCannyOnBox() {
        if (cannyOnBox == null) {
            cannyOnBox = new JCheckBox();
            // Created unchecked and disabled; initialize writes the same unchecked state again.
            cannyOnBox.setSelected(false);
            cannyOnBox.setEnabled(false);
        }
        return cannyOnBox;
    }

    /**
     * This method initializes cannyFilterBox	
     * 	
     * @return javax.swing.JCheckBox	
     */
    private JCheckBox getCannyFilterBox() {
        if (cannyFilterBox == null) {
            cannyFilterBox = new JCheckBox();
            cannyFilterBox.setSelected(false);
            cannyFilterBox.setEnabled(false);
        }
        return cannyFilterBox;
    }

    /**
     * This method initializes refreshButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getRefreshButton() {
        if (refreshButton == null) {
            refreshButton = new JButton();
            refreshButton.setText("Aktualisieren");
            // Recomputes the vector at the stored point without a new click, for instance after
            // setImage has placed a new image in the panel.
            refreshButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    update();
                }
            });
        }
        return refreshButton;
    }

    /**
     * Copies the panel's current image into the extractor. When the panel has no image, the
     * extractor keeps whatever image it held before. Because it dereferences extractor, it may
     * only run after the extractor has been created.
     */
    protected void configExtractor() {
        Image img = getImagePanel().getImage();
        if (img != null) {
            extractor.setImage(img);
        }
    }

    /**
     * This method initializes lmuVectorUi	
     * 	
     * @return ir.garnevik.lmu.ui.LmuVectorUi	
     */
    private LmuVectorUi getLmuVectorUi() {
        if (lmuVectorUi == null) {
            lmuVectorUi = new LmuVectorUi();
            // Preferred size is 300 by 300 with a 200 by 200 minimum; GridBagLayout falls back to
            // minimum sizes when the column cannot fit preferred ones, so the grid shrinks no
            // further than that.
            lmuVectorUi.setPreferredSize(new Dimension(300, 300));
            lmuVectorUi.setMinimumSize(new Dimension(200, 200));
            lmuVectorUi.setBorder(BorderFactory.createLineBorder(Color.black, 1));
        }
        return lmuVectorUi;
    }

    /**
     * This method initializes scrollPane	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            // Placing the image panel in the viewport lets an image larger than the centre area be
            // scrolled.
            scrollPane = new JScrollPane();
            scrollPane.setBorder(BorderFactory.createLineBorder(Color.black, 1));
            scrollPane.setViewportView(getImagePanel());
        }
        return scrollPane;
    }

    /**
     * This method initializes imagePanel	
     * 	
     * @return ir.brarezo.ImagePanel	
     */
    private ImagePanel getImagePanel() {
        if (imagePanel == null) {
            // Two mouse listeners are registered: the context menu, and the handler below that
            // selects a point.
            imagePanel = new ImagePanel();
            imagePanel.setPointSize(2);
            imagePanel.setDndSupport(true);
            imagePanel.addMouseListener(new ImagePanelContextMenu(imagePanel));
            imagePanel.addMouseListener(new MouseAdapter() { 
                @Override
				public void mousePressed(MouseEvent e) {
                    // The point is stored before update runs, so update reads the newly pressed
                    // position. It is in panel coordinates, as given by the mouse event. The
                    // repaint call redraws the frame so the panel can show the point it was just
                    // given.
                    point = e.getPoint();
            		imagePanel.setPoint(point);
            		repaint();
            		update();
                }
            });
        }
        return imagePanel;
    }
    
    
    /**
     * Computes the vector at the selected point and shows it, 8 values per line.
     */
    protected void update(){
        // Without an image there is nothing to sample, so a click on an empty panel changes
        // neither the histograms nor the text.
        if (getImagePanel().getImage()==null)
            return;
        configExtractor();
        extractor.setImage(getImagePanel().getImage());
        LmuVector v = extractor.getVector(point);
        // The same values feed both views: LmuVectorUi splits them into sixteen histograms, and
        // the loop below prints them.
        getLmuVectorUi().setVector(v);
        getTextArea().setText("");
        double[] data = v.getValues();
        // The loop reads exactly 128 values, the same count LmuVectorUi splits into 16 cells of 8,
        // so getValues must return at least that many. A line break goes before indices 8, 16 and
        // so on up to 120, giving 16 lines of 8.
        for(int i=0; i < 128; i++){
            if (i%8 == 0 && i!=0){
                getTextArea().append("\r\n");
            }
            // Each value is truncated toward zero and padded to three characters plus a space, so
            // 12.9 prints as " 12 " and -3.7 as " -3 "; a value of 1000 or more widens its column.
            getTextArea().append(String.format("%3d ", (int)data[i]));
        }
    }

    /**
     * This method initializes reachableBox	
     * 	
     * @return javax.swing.JCheckBox	
     */
    private JCheckBox getReachableBox() {
        if (reachableBox == null) {
            // Created disabled and without a listener, so it shows a fixed unchecked box.
            reachableBox = new JCheckBox();
            reachableBox.setEnabled(false);
        }
        return reachableBox;
    }

    /**
     * This method initializes cannyHarrisButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getCannyHarrisButton() {
        if (cannyHarrisButton == null) {
            // Disabled, with no text and no listener; only its tooltip is set.
            cannyHarrisButton = new JButton();
            cannyHarrisButton.setEnabled(false);
            cannyHarrisButton.setToolTipText("gibts nimmer!");
        }
        return cannyHarrisButton;
    }

    /**
     * This method initializes textArea	
     * 	
     * @return javax.swing.JTextArea	
     */
    private JTextArea getTextArea() {
        if (textArea == null) {
            textArea = new JTextArea();
            textArea.setBorder(null);
            // A fixed-width font keeps the padded numbers written by update lined up in columns.
            textArea.setFont(new Font("Courier New", Font.PLAIN, 13));
        }
        return textArea;
    }

    /**
     * This method initializes jScrollPane	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getJScrollPane() {
        if (jScrollPane == null) {
            // The scroll pane lets the 16 lines of output scroll when the east column gives the
            // text area less room than it needs.
            jScrollPane = new JScrollPane();
            jScrollPane.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
            jScrollPane.setViewportView(getTextArea());
        }
        return jScrollPane;
    }




    /**
     * Builds and shows the frame on the event dispatch thread. It replaces the dispose-on-close
     * setting from initialize with exit-on-close, so closing this window ends the program. An
     * optional first argument names an image file, which is read after the frame is visible; a
     * read error is printed and the frame stays without an image.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                LmuFrame thisClass = new LmuFrame();
                thisClass.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                thisClass.setVisible(true);
                if(args.length>0){
                    try {
                        thisClass.setImage(ImageIO.read(new File(args[0])));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } 
            }
        });

    }
    /**
     * Only hands the image to the panel. No vector is computed until the next click or refresh,
     * and until then the histograms and text keep their previous content.
     */
    protected void setImage(BufferedImage image) {
        getImagePanel().setImage(image);
        
    }

    /**
     * This is the default constructor
     */
    public LmuFrame() {
        super();
        initialize();
    }

    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize() {
        // getJContentPane builds every component through the lazy getters, so all fields are set
        // before the control defaults below are written.
        this.setSize(673, 686);
        this.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        this.setContentPane(getJContentPane());
        this.setTitle("LmuVisualizer");
        extractor = new LmuExtractor();

        // Restores the control defaults: both boxes unchecked, high 10, low 1, and the sigma field
        // 1, which replaces its initial 1.6.
        getCannyOnBox().setSelected(false);
        getCannyFilterBox().setSelected(false);
        getCannyHighField().setText(Integer.toString(10));
        getCannyLowField().setText(Integer.toString(1));
        getCannyRadiusField().setText(Integer.toString(1));
        
        extractor  = new LmuExtractor();
        // configExtractor must follow the creation of the extractor, because it calls setImage on
        // it whenever the panel already holds an image.
        configExtractor();
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    
    private JPanel getJContentPane() {
        // BorderLayout gives the east column its preferred width and the centre image area all
        // remaining space, so widening the window only widens the image area.
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getEastPanel(), BorderLayout.EAST);
            jContentPane.add(getScrollPane(), BorderLayout.CENTER);
        }
        return jContentPane;
    }

}
