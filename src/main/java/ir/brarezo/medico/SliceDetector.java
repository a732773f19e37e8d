/*
 * A Swing frame that loads a feature database through DBMaintenance and works on it in three tabs:
 * nearest-neighbour search for a query image by its thumbnail vector, height prediction for a
 * stored image by a trained model or leave-one-out, and a launcher for the Viewer. Loading,
 * training and leave-one-out prediction run in SwingWorkers behind a small always-on-top waiting
 * frame, and each worker's done() updates the widgets on the event thread. The dbM field is the
 * shared hub: the load worker assigns it, and the query, sample, train and predict handlers read
 * it; imageClassDBM is derived from it after training or LOO and supplies the ranked height
 * results. Result browsing keeps a 1-based current rank per tab, while query browsing keeps a
 * 0-based index into a file or key list that ImageScrollTask workers step while an arrow button is
 * held. Directory settings come from a properties resource read in the constructor, and image keys
 * are resolved against its imageDir entry.
 */
package ir.brarezo.medico;

import dm.data.DistanceMeasure;
import dm.data.featureVector.FeatureVector;
import dm.data.generator.ThumbnailsWriter;
import dm.gui.Viewer;
import dm.util.FilenameComparator;

import ij.plugin.DICOM;

import ir.brarezo.medico.util.DBMaintenance;
import ir.brarezo.medico.util.FileNameTreatment;
import ir.brarezo.medico.util.ImagePreview;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Slice detector frame: similarity queries, height regression and a
 * clustering view on a database of images.
 */
public class SliceDetector extends javax.swing.JFrame {

	/**
	 * Serialization id for the JFrame, which is Serializable; it is separate from the version
	 * string shown in the title.
	 */
	private static final long serialVersionUID = 6309302001145318880L;
	
	/**
	 * Version of the slice detector.
	 */
	private static final String version = "0.1";

	/** Program properties (directories etc.) */
	private Properties properties = new Properties();
	/** Currently selected database file. */
	private String selectedDBFile = null;
	/** Currently selected query file. */
	private String selectedQueryFile = null;
	/** Interface to the selected database */
	private DBMaintenance dbM = null;
	/** The distance measure used in this interface */
	private DistanceMeasure distanceMeasure = null;
	
	/** Currently displayed query image */
	private Image queryImage = null;
	/** Currently displayed query image files (of same folder) */
	private File[] queryImages = null;
	/** Currently displayed query image index */
	private int queryImageIndex = -1;
	/** Feature vector of query object */
	private FeatureVector queryVector = null;
	/** Index of currently shown nearest neighbor */
	private int currentRank = -1;
	/** Default thumbnail size */
	private int tnWidth = 16, tnHeight = 16;
	/** Should RGB thumbnails be generated? */
	private boolean rgb = false;

	/** User option to rapidly change thumbnails that are displayed */
	private ImageScrollTask fileScroller = null;

	/** Currently displayed SVR query image */
	private Image svrQueryImage = null;
	/** File names of the SVR query images */
	private List<String> svrQueryImages = null;
	/** Index of the currently selected SVR query image */
	private int svrQueryImageIndex = -1;
	/** Index of currently shown height NN */
	private int svrCurrentRank = -1;
	/** The divided and ordered DB */
	private DBMaintenance imageClassDBM = null;

	/** User option to rapidly change height images */
	private ImageScrollTask trainingScroller = null;

	/**
	 * Class used for scrolling through library images: either to normal images
	 * or height images.
	 */
	private class ImageScrollTask extends SwingWorker<Void, Integer> {

		/** The frame to work on. */
		private SliceDetector sd;
		/* The current image index. */
		private int index;
		/* The limits within which to stay. */
		private int[] limits;
		/*
		 * Whether we're handling a height image might also be a simple
		 * similarity query.
		 */
		private boolean regression;
		/* Going up or down the list of images? */
		private boolean up = true;

		/**
		 * Initializes a thread to run through the image list
		 * 
		 * @param sd
		 *            frame to modify
		 * @param startingIndex
		 *            initial index to use
		 * @param limits
		 *            lower, upper bound
		 * @param regression
		 *            is this a height mode or a simple similarity query?
		 * @param up
		 *            going up or down the list of images?
		 */
		public ImageScrollTask(SliceDetector sd, int startingIndex,
				int[] limits, boolean regression, boolean up) {
			// Delegates to the four-argument constructor for the bounds check, then replaces the
			// default upward direction; with up false the task counts down toward limits[0]
			// instead of up toward limits[1].
			this(sd, startingIndex, limits, regression);
			this.up = up;
		}

		/**
		 * Initializes a thread to run through the image list (upwards)
		 * 
		 * @param sd
		 *            frame to modify
		 * @param startingIndex
		 *            initial index to use
		 * @param limits
		 *            lower, upper bound
		 * @param regression
		 *            is this a height mode or a simple similarity query?
		 */
		public ImageScrollTask(SliceDetector sd, int startingIndex,
				int[] limits, boolean regression) {
			// The fields are assigned before the length check, but an array of the wrong size
			// still aborts construction with the exception, so a task with bad limits cannot be
			// executed. limits[0] is the lower and limits[1] the upper index, both inclusive, for
			// example {0, 41} for a list of 42 entries.
			this.sd = sd;
			index = startingIndex;
			this.limits = limits;
			if (limits.length != 2)
				throw new IllegalArgumentException(
						"Need lower and upper bound, not an array of size "
								+ limits.length);
			this.regression = regression;
		}

		/**
		 * Runs on the worker thread until cancelled or until a bound is reached. Each pass moves
		 * index one step in the chosen direction, publishes it and sleeps 50 ms, so the display
		 * advances at most about twenty images per second. Example: start 3, limits {0, 5},
		 * upward: it publishes 4, then 5, then sees index equal to 5, shows image 5 directly and
		 * stops. A task that starts on its bound shows that image once and ends at once.
		 */
		protected Void doInBackground() {
			while (!isCancelled()) {
				// is the index at one of its bounds?
				if (up && index == limits[1]) {
					// The bound image is shown by calling the frame directly from the worker
					// thread rather than through publish; for the height list visualizeSVRQuery
					// returns early when that index is already displayed, so this final call costs
					// nothing after process has shown it.
					if (regression)
						sd.visualizeSVRQuery(index);
					else
						sd.visualizeQuery(index);
					break;
				} else if (!up && index == limits[0]) {
					if (regression)
						sd.visualizeSVRQuery(index);
					else
						sd.visualizeQuery(index);
					break;
				} else {
					// The index is changed before it is published, so the starting image is not
					// published again; the first value sent is the start plus or minus one.
					publish(new Integer[] { new Integer(index += (up ? 1 : -1)) });
					// wait a moment, otherwise chaos
					try {
						// cancel(true) from a mouse-release handler interrupts this sleep; the
						// interruption is swallowed here and the loop condition then sees
						// isCancelled() and ends the task.
						Thread.sleep(50);
					} catch (InterruptedException ie) {
					}
				}
			}
			return null;
		}

		/**
		 * Runs on the event thread with all indices published since the last call; only the newest
		 * is shown, so when the worker outpaces painting the skipped intermediate images are never
		 * loaded.
		 */
		protected void process(List<Integer> ints) {
			Integer in = ints.get(ints.size() - 1);
			if (regression)
				sd.visualizeSVRQuery(in.intValue());
			else
				sd.visualizeQuery(in.intValue());
		}
	}

	/**
	 * Get the currently selected db file.
	 * 
	 * @return String representation of full file name
	 */
	public String getSelectedDBFile() {
		return selectedDBFile;
	}

	/**
	 * Get the current db maintenance, which stores all current information
	 * of the loaded database.
	 * 
	 * @return {@link DBMaintenance}
	 */
	public DBMaintenance getDBMaintenance() {
		return dbM;
	}

	/**
	 * Handle on the JRadioButton.
	 * 
	 * @return the ".arff" file radio button
	 */
	public JRadioButton getArffRadioButton() {
		// These getters expose the load options of the frame; loadFile hands the whole frame to
		// DBMaintenance.loadDB, so the selected file, radio buttons and feature type are reachable
		// from there.
		return arffRadioButton;
	}

	/**
	 * Handle on the JRadioButton.
	 * 
	 * @return the dicom parse radio button
	 */
	public JRadioButton getDicomParseRadioButton() {
		return dicomParseRadioButton;
	}

	/**
	 * Handle on the JRadioButton.
	 * 
	 * @return the SVR model radio button
	 */
	public JRadioButton getSvrModelRadioButton() {
		return svrModelRadioButton;
	}

	/**
	 * Handle on the JComboBox.
	 * 
	 * @return the feature type combo box
	 */
	public JComboBox getFeatureType_ComboBox() {
		return featureType_ComboBox;
	}

	/*
	 * Set the {@link DBMaintenance} object corresponding to the image kmeans
	 * (image height order).
	 */
	private void setImageClassDBMaintenance(DBMaintenance idbM) {
		// Called from the training and leave-one-out workers' done() methods on the event thread;
		// displaySVRResult, showSVRResultImage and the svrRes handlers read this field and need it
		// set before they run.
		imageClassDBM = idbM;
	}

	/*
	 * Get the {@link DBMaintenance} object corresponding to the image kmeans
	 * (image height order).
	 */
	private DBMaintenance getImageClassDBMaintenance() {
		return imageClassDBM;
	}

	/**
	 * Constructor. Initializes the components, loads the properties and runs
	 * the custom init.
	 */
	public SliceDetector() {
		// The system look and feel is installed before initComponents so every component is
		// created with it; a failure is only logged under the Medico_LMU logger and the default
		// look remains.
		try {
			UIManager
					.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(Medico_LMU.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(Medico_LMU.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(Medico_LMU.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(Medico_LMU.class.getName()).log(Level.SEVERE,
					null, ex);
		}

		// initComponents must come before customizedInit, which writes into the text fields and
		// panels created here; the properties are loaded in between because customizedInit copies
		// openDir and imageDir into those fields.
		initComponents();
		// The resource is looked up relative to the Medico_LMU class, not this one. If it is
		// absent the stream is null, Properties.load then throws, and the generic catch below only
		// prints the exception, leaving nothing but the system defaults.
		InputStream istream = Medico_LMU.class
				.getResourceAsStream("demo.properties");
		// System properties are the defaults, so getProperty falls back to them for any key the
		// resource does not define.
		properties = new Properties(System.getProperties());
		try {
			properties.load(istream);
		} catch (IOException ex) {
			System.err.println("ex: " + ex.toString());
			ex.printStackTrace();
		} catch (Exception ex) {
			System.err.println("ex: " + ex.toString());
			ex.printStackTrace();
		}
		customizedInit();
	}

	/**
	 * Creates every widget, connects each listener to a private handler and arranges the frame
	 * with GroupLayout: the load panel and the properties panel on top, and a tabbed pane with the
	 * Similarity Query, Height Regression and Vico tabs below. It only builds the initial look;
	 * customizedInit afterwards hides the panels that need loaded data and fills the directory
	 * fields.
	 */
	private void initComponents() {

		dbInputButtonGroup = new ButtonGroup();
		dbLoadPanel = new JPanel();
		dicomParseRadioButton = new JRadioButton();
		initialDirectoryFormattedTextField = new JFormattedTextField();
		arffRadioButton = new JRadioButton();
		resetButton = new JButton();
		browseDBButton = new JButton();
		featureTypePanel = new JPanel();
		featureTypeLabel = new JLabel();
		featureType_ComboBox = new JComboBox<String>();
		svrModelRadioButton = new JRadioButton();
		addDBCheckBox = new JCheckBox();
		propsPanel = new JPanel();
		orderingPanel = new JPanel();
		numberOfClassesLabel = new JLabel();
		propsLabel = new JLabel();
		samplingPanel = new JPanel();
		sampleSizeTextField = new JTextField();
		sampleButton = new JButton();
		queryTabbedPane = new JTabbedPane();
		queryPanel = new JPanel();
		selectQueryPanel = new JPanel();
		queryFormattedTextField = new JFormattedTextField();
		browseQueryButton = new JButton();
		queryImageLabel = new JLabel();
		upDownPanel = new JPanel();
		upButton = new JButton();
		downButton = new JButton();
		queryResultPanel = new JPanel();
		queryResultImageLabel = new JLabel();
		resUpDownPanel = new JPanel();
		resUpButton = new JButton();
		resDownButton = new JButton();
		rankLabel = new JLabel();
		rankTextField = new JTextField();
		similarityQueryButton = new JButton();
		heightRegressionPanel = new JPanel();
		svrSelectQueryPanel = new JPanel();
		svrInitQueryButton = new JButton();
		svrQueryImageLabel = new JLabel();
		svrUpDownPanel = new JPanel();
		svrUpButton = new JButton();
		svrDownButton = new JButton();
		imageNrTextField = new JTextField();
		imageNrLabel = new JLabel();
		sortInputButton = new JButton();
		svrTrainButton = new JButton();
		queryHeightLabel = new JLabel();
		looCheckBox = new JCheckBox();
		svrQueryResultPanel = new JPanel();
		svrQueryResultImageLabel = new JLabel();
		svrResUpDownPanel = new JPanel();
		svrResUpButton = new JButton();
		svrResDownButton = new JButton();
		svrRankLabel = new JLabel();
		svrRankTextField = new JTextField();
		height4RankLabel = new JLabel();
		predictionButton = new JButton();
		heightLabel = new JLabel();
		vicoPanel = new JPanel();
		vicoButton = new JButton();
		imageDirectoryLabel = new JLabel();
		imageDirectoryTextField = new JTextField();
		dataDirectoryLabel = new JLabel();
		dataDirectoryTextField = new JTextField();
		plotDirectoryLabel = new JLabel();
		plotDirectoryTextField = new JTextField();

		// Closing the main frame ends the whole JVM, including any load, training or prediction
		// worker still running.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		dbLoadPanel.setBorder(BorderFactory.createTitledBorder(null,
				"Load database", TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 12))); // NOI18N

		// The three load-mode radio buttons share one group, so selecting one deselects the
		// others; arff is preselected a few lines below.
		dbInputButtonGroup.add(dicomParseRadioButton);
		dicomParseRadioButton.setText("parse dicom directory structure");
		// ItemListener fires on both selection and deselection, so the feature type panel follows
		// the dicom option in both directions.
		dicomParseRadioButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				dicomParseRadioButtonItemStateChanged(evt);
			}
		});

		// This start text is replaced by the openDir property in customizedInit.
		initialDirectoryFormattedTextField
				.setText("P:/nfs/infdbs/WissProj/Theseus/Data/LeberMeshes/");
		// Enter in this field loads the database directly, without going through the file chooser.
		initialDirectoryFormattedTextField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent evt) {
				initialDirectoryFormattedTextFieldKeyTyped(evt);
			}
		});

		dbInputButtonGroup.add(arffRadioButton);
		arffRadioButton.setSelected(true);
		arffRadioButton.setText("\".arff\" file");

		resetButton.setText("Reset");
		// Reset stays disabled until a database load completes without an exception; done() in
		// loadFile enables it.
		resetButton.setEnabled(false);
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				resetButtonActionPerformed(evt);
			}
		});

		browseDBButton.setText("Browse");
		browseDBButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				browseDBButtonActionPerformed(evt);
			}
		});

		featureTypeLabel.setText("feature type");

		// The feature type choices shown beside the dicom option; the selection is exposed through
		// getFeatureType_ComboBox.
		featureType_ComboBox
				.setModel(new DefaultComboBoxModel<String>(new String[] { "hog",
						"hog4", "SIFT", "Polar" }));

		GroupLayout featureTypePanelLayout = new GroupLayout(featureTypePanel);
		featureTypePanel.setLayout(featureTypePanelLayout);
		featureTypePanelLayout
				.setHorizontalGroup(featureTypePanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								featureTypePanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(featureTypeLabel)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(featureType_ComboBox,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		featureTypePanelLayout.setVerticalGroup(featureTypePanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						featureTypePanelLayout
								.createSequentialGroup()
								.addGroup(
										featureTypePanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
												.addComponent(featureTypeLabel)
												.addComponent(
														featureType_ComboBox,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
								.addContainerGap(GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)));

		dbInputButtonGroup.add(svrModelRadioButton);
		svrModelRadioButton.setText("load SVR model");

		addDBCheckBox.setText("add DB");

		GroupLayout dbLoadPanelLayout = new GroupLayout(dbLoadPanel);
		dbLoadPanel.setLayout(dbLoadPanelLayout);
		dbLoadPanelLayout
				.setHorizontalGroup(dbLoadPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								dbLoadPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												dbLoadPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																dbLoadPanelLayout
																		.createSequentialGroup()
																		.addGroup(
																				dbLoadPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addGroup(
																								dbLoadPanelLayout
																										.createSequentialGroup()
																										.addComponent(
																												initialDirectoryFormattedTextField,
																												GroupLayout.DEFAULT_SIZE,
																												271,
																												Short.MAX_VALUE)
																										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
																						.addComponent(
																								arffRadioButton))
																		.addGroup(
																				dbLoadPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								browseDBButton)
																						.addComponent(
																								addDBCheckBox)))
														.addGroup(
																dbLoadPanelLayout
																		.createSequentialGroup()
																		.addGroup(
																				dbLoadPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								svrModelRadioButton)
																						.addComponent(
																								dicomParseRadioButton))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				featureTypePanel,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(resetButton)
										.addContainerGap()));
		dbLoadPanelLayout.setVerticalGroup(dbLoadPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						dbLoadPanelLayout
								.createSequentialGroup()
								.addGroup(
										dbLoadPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
												.addComponent(
														initialDirectoryFormattedTextField,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addComponent(browseDBButton)
												.addComponent(resetButton))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										dbLoadPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
												.addComponent(arffRadioButton)
												.addComponent(addDBCheckBox))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										dbLoadPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.LEADING)
												.addGroup(
														dbLoadPanelLayout
																.createSequentialGroup()
																.addComponent(
																		dicomParseRadioButton)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		svrModelRadioButton))
												.addComponent(
														featureTypePanel,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
								.addGap(13, 13, 13)));

		propsPanel
				.setBorder(BorderFactory.createTitledBorder(null,
						"Database properties",
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 12))); // NOI18N

		// Placeholder texts; updatePropsPanel overwrites them once a database has been loaded.
		numberOfClassesLabel.setText("Z classes");

		propsLabel.setText("X objects of type XXX");

		GroupLayout orderingPanelLayout = new GroupLayout(orderingPanel);
		orderingPanel.setLayout(orderingPanelLayout);
		orderingPanelLayout.setHorizontalGroup(orderingPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						orderingPanelLayout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										orderingPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.LEADING)
												.addComponent(
														numberOfClassesLabel)
												.addComponent(propsLabel))
								.addContainerGap(117, Short.MAX_VALUE)));
		orderingPanelLayout.setVerticalGroup(orderingPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						GroupLayout.Alignment.TRAILING,
						orderingPanelLayout.createSequentialGroup()
								.addComponent(propsLabel)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED,
										GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(numberOfClassesLabel)));

		// Placeholder; sampleButtonActionPerformed rejects it as a non-integer until the user
		// types a number.
		sampleSizeTextField.setText("<size>");

		sampleButton.setText("Draw Sample");
		sampleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				sampleButtonActionPerformed(evt);
			}
		});

		GroupLayout samplingPanelLayout = new GroupLayout(samplingPanel);
		samplingPanel.setLayout(samplingPanelLayout);
		samplingPanelLayout
				.setHorizontalGroup(samplingPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								samplingPanelLayout
										.createSequentialGroup()
										.addComponent(sampleSizeTextField,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(sampleButton)));
		samplingPanelLayout
				.setVerticalGroup(samplingPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								samplingPanelLayout
										.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
										.addComponent(sampleSizeTextField,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(sampleButton)));

		GroupLayout propsPanelLayout = new GroupLayout(propsPanel);
		propsPanel.setLayout(propsPanelLayout);
		propsPanelLayout
				.setHorizontalGroup(propsPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								propsPanelLayout
										.createSequentialGroup()
										.addGroup(
												propsPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																orderingPanel,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addGroup(
																propsPanelLayout
																		.createSequentialGroup()
																		.addGap(10,
																				10,
																				10)
																		.addComponent(
																				samplingPanel,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)))
										.addContainerGap()));
		propsPanelLayout.setVerticalGroup(propsPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						propsPanelLayout
								.createSequentialGroup()
								.addComponent(orderingPanel,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(samplingPanel,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap(46, Short.MAX_VALUE)));

		queryTabbedPane.setToolTipText("null");

		queryPanel
				.setToolTipText("Find similar imagaes in the loaded database according to a simple thumbnail representation.");

		selectQueryPanel
				.setBorder(BorderFactory.createTitledBorder(null,
						"Query image",
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 12))); // NOI18N

		queryFormattedTextField
				.setText("P:/nfs/infdbs/WissProj/Theseus/Data/LeberMeshes/");
		queryFormattedTextField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent evt) {
				queryFormattedTextFieldKeyTyped(evt);
			}
		});

		browseQueryButton.setText("Browse");
		browseQueryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				browseQueryButtonActionPerformed(evt);
			}
		});

		upButton.setText("^");
		// The arrow buttons scroll through mouse press and release: pressing starts an
		// ImageScrollTask and releasing cancels it, so holding the button runs through the folder;
		// the action listeners below lead to handlers with empty bodies.
		upButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				upButtonMousePressed(evt);
			}

			public void mouseReleased(MouseEvent evt) {
				upButtonMouseReleased(evt);
			}
		});
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				upButtonActionPerformed(evt);
			}
		});

		downButton.setText("v");
		downButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				downButtonMousePressed(evt);
			}

			public void mouseReleased(MouseEvent evt) {
				downButtonMouseReleased(evt);
			}
		});
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				downButtonActionPerformed(evt);
			}
		});

		GroupLayout upDownPanelLayout = new GroupLayout(upDownPanel);
		upDownPanel.setLayout(upDownPanelLayout);
		upDownPanelLayout
				.setHorizontalGroup(upDownPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								upDownPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												upDownPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																upButton,
																GroupLayout.PREFERRED_SIZE,
																43,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																downButton,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																43,
																Short.MAX_VALUE))
										.addContainerGap()));
		upDownPanelLayout.setVerticalGroup(upDownPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						GroupLayout.Alignment.TRAILING,
						upDownPanelLayout.createSequentialGroup()
								.addContainerGap(33, Short.MAX_VALUE)
								.addComponent(upButton)
								.addGap(18, 18, 18)
								.addComponent(downButton)
								.addGap(38, 38, 38)));

		GroupLayout selectQueryPanelLayout = new GroupLayout(selectQueryPanel);
		selectQueryPanel.setLayout(selectQueryPanelLayout);
		selectQueryPanelLayout
				.setHorizontalGroup(selectQueryPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								selectQueryPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												selectQueryPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																selectQueryPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				queryImageLabel,
																				GroupLayout.PREFERRED_SIZE,
																				237,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				upDownPanel,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE))
														.addGroup(
																selectQueryPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				queryFormattedTextField,
																				GroupLayout.PREFERRED_SIZE,
																				170,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				browseQueryButton)))
										.addContainerGap()));
		selectQueryPanelLayout.setVerticalGroup(selectQueryPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						selectQueryPanelLayout
								.createSequentialGroup()
								.addGroup(
										selectQueryPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
												.addComponent(
														queryFormattedTextField,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addComponent(
														browseQueryButton))
								.addGroup(
										selectQueryPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.LEADING,
														false)
												.addGroup(
														selectQueryPanelLayout
																.createSequentialGroup()
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		queryImageLabel,
																		GroupLayout.PREFERRED_SIZE,
																		237,
																		GroupLayout.PREFERRED_SIZE)
																.addContainerGap())
												.addGroup(
														GroupLayout.Alignment.TRAILING,
														selectQueryPanelLayout
																.createSequentialGroup()
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED,
																		GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.addComponent(
																		upDownPanel,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE)
																.addGap(40, 40,
																		40)))));

		queryResultPanel
				.setBorder(BorderFactory.createTitledBorder(null,
						"Query Result",
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 12))); // NOI18N

		resUpButton.setText("^");
		resUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				resUpButtonActionPerformed(evt);
			}
		});

		resDownButton.setText("v");
		resDownButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				resDownButtonActionPerformed(evt);
			}
		});

		rankLabel.setText("rank");

		// Placeholder until a similarity query sets the rank to 1.
		rankTextField.setText("<rank>");
		rankTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				rankTextFieldActionPerformed(evt);
			}
		});

		GroupLayout resUpDownPanelLayout = new GroupLayout(resUpDownPanel);
		resUpDownPanel.setLayout(resUpDownPanelLayout);
		resUpDownPanelLayout
				.setHorizontalGroup(resUpDownPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								resUpDownPanelLayout
										.createSequentialGroup()
										.addGroup(
												resUpDownPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																resUpDownPanelLayout
																		.createSequentialGroup()
																		.addContainerGap()
																		.addGroup(
																				resUpDownPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING,
																								false)
																						.addComponent(
																								resUpButton,
																								GroupLayout.DEFAULT_SIZE,
																								43,
																								Short.MAX_VALUE)
																						.addComponent(
																								resDownButton,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								rankTextField)))
														.addGroup(
																resUpDownPanelLayout
																		.createSequentialGroup()
																		.addGap(19,
																				19,
																				19)
																		.addComponent(
																				rankLabel)))
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		resUpDownPanelLayout.setVerticalGroup(resUpDownPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						GroupLayout.Alignment.TRAILING,
						resUpDownPanelLayout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(rankLabel)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(rankTextField,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED,
										58, Short.MAX_VALUE)
								.addComponent(resUpButton).addGap(18, 18, 18)
								.addComponent(resDownButton)
								.addGap(38, 38, 38)));

		similarityQueryButton.setText("Similarity Query");
		similarityQueryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				similarityQueryButtonActionPerformed(evt);
			}
		});

		GroupLayout queryResultPanelLayout = new GroupLayout(queryResultPanel);
		queryResultPanel.setLayout(queryResultPanelLayout);
		queryResultPanelLayout
				.setHorizontalGroup(queryResultPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								queryResultPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												queryResultPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																queryResultPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				queryResultImageLabel,
																				GroupLayout.PREFERRED_SIZE,
																				237,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				resUpDownPanel,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addContainerGap())
														.addGroup(
																GroupLayout.Alignment.TRAILING,
																queryResultPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				similarityQueryButton)
																		.addGap(109,
																				109,
																				109)))));
		queryResultPanelLayout
				.setVerticalGroup(queryResultPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								queryResultPanelLayout
										.createSequentialGroup()
										.addComponent(similarityQueryButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addComponent(queryResultImageLabel,
												GroupLayout.PREFERRED_SIZE,
												237, GroupLayout.PREFERRED_SIZE)
										.addContainerGap())
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								queryResultPanelLayout.createSequentialGroup()
										.addGap(29, 29, 29)
										.addComponent(resUpDownPanel,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addGap(37, 37, 37)));

		GroupLayout queryPanelLayout = new GroupLayout(queryPanel);
		queryPanel.setLayout(queryPanelLayout);
		queryPanelLayout
				.setHorizontalGroup(queryPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								queryPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(selectQueryPanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(queryResultPanel,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addContainerGap()));
		queryPanelLayout
				.setVerticalGroup(queryPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								queryPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												queryPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addComponent(
																queryResultPanel,
																GroupLayout.Alignment.LEADING,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																selectQueryPanel,
																GroupLayout.Alignment.LEADING,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE))
										.addContainerGap()));

		// First tab: thumbnail similarity query with the query image on the left and the ranked
		// result on the right.
		queryTabbedPane.addTab("Similarity Query", queryPanel);

		heightRegressionPanel
				.setToolTipText("Find similar images by learning the query image's <i>height</i>, and subsequently deriving similar images from the database according to this learned value.");

		svrSelectQueryPanel
				.setBorder(BorderFactory.createTitledBorder(null,
						"Query image",
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 12))); // NOI18N

		svrInitQueryButton.setText("Initialize");
		svrInitQueryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				svrInitQueryButtonActionPerformed(evt);
			}
		});

		svrUpButton.setText("^");
		svrUpButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				svrUpButtonMousePressed(evt);
			}

			public void mouseReleased(MouseEvent evt) {
				svrUpButtonMouseReleased(evt);
			}
		});
		svrUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				svrUpButtonActionPerformed(evt);
			}
		});

		svrDownButton.setText("v");
		svrDownButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				svrDownButtonMousePressed(evt);
			}

			public void mouseReleased(MouseEvent evt) {
				svrDownButtonMouseReleased(evt);
			}
		});
		svrDownButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				svrDownButtonActionPerformed(evt);
			}
		});

		// Placeholder; Initialize sets it to 0 and imageNrLabel to the number of keys.
		imageNrTextField.setText("<nr>");
		imageNrTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				imageNrTextFieldActionPerformed(evt);
			}
		});

		// Replaced by "of N" on Initialize, N being the size of the height query list.
		imageNrLabel.setText("of <X>");

		sortInputButton.setText("Sort");
		sortInputButton.setMargin(new Insets(2, 8, 2, 8));
		sortInputButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				sortInputButtonActionPerformed(evt);
			}
		});

		GroupLayout svrUpDownPanelLayout = new GroupLayout(svrUpDownPanel);
		svrUpDownPanel.setLayout(svrUpDownPanelLayout);
		svrUpDownPanelLayout
				.setHorizontalGroup(svrUpDownPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								svrUpDownPanelLayout
										.createSequentialGroup()
										.addContainerGap(GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addGroup(
												svrUpDownPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING,
																false)
														.addComponent(
																sortInputButton,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																imageNrLabel,
																GroupLayout.Alignment.TRAILING)
														.addComponent(
																imageNrTextField,
																GroupLayout.Alignment.TRAILING))
										.addContainerGap())
						.addGroup(
								svrUpDownPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												svrUpDownPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING,
																false)
														.addComponent(
																svrDownButton,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																svrUpButton,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE))
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		svrUpDownPanelLayout
				.setVerticalGroup(svrUpDownPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								svrUpDownPanelLayout
										.createSequentialGroup()
										.addGap(32, 32, 32)
										.addComponent(imageNrTextField,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(imageNrLabel)
										.addGap(18, 18, 18)
										.addComponent(svrUpButton)
										.addGap(18, 18, 18)
										.addComponent(svrDownButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED,
												49, Short.MAX_VALUE)
										.addComponent(sortInputButton)
										.addContainerGap()));

		svrTrainButton.setText("Train");
		svrTrainButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				svrTrainButtonActionPerformed(evt);
			}
		});

		queryHeightLabel.setText("height: ");

		// Read when Predict is clicked to choose between the trained model and the leave-one-out
		// worker.
		looCheckBox.setText("LOO");
		looCheckBox
				.setToolTipText("<html>\nPerform <i>Leave-One-Out</i> (LOO) prediction? This is the correct way to train an SVR, however, it will result in by far slower prediction times. To be fixed by avoiding pre-calculated kernels.\n</html>");

		GroupLayout svrSelectQueryPanelLayout = new GroupLayout(
				svrSelectQueryPanel);
		svrSelectQueryPanel.setLayout(svrSelectQueryPanelLayout);
		svrSelectQueryPanelLayout
				.setHorizontalGroup(svrSelectQueryPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								svrSelectQueryPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												svrSelectQueryPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING,
																false)
														.addGroup(
																svrSelectQueryPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				svrQueryImageLabel,
																				GroupLayout.PREFERRED_SIZE,
																				237,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				svrUpDownPanel,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE))
														.addGroup(
																svrSelectQueryPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				svrInitQueryButton)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				queryHeightLabel)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addComponent(
																				looCheckBox)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				svrTrainButton)))
										.addContainerGap()));
		svrSelectQueryPanelLayout
				.setVerticalGroup(svrSelectQueryPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								svrSelectQueryPanelLayout
										.createSequentialGroup()
										.addGroup(
												svrSelectQueryPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																svrInitQueryButton)
														.addComponent(
																svrTrainButton)
														.addComponent(
																queryHeightLabel)
														.addComponent(
																looCheckBox))
										.addGap(6, 6, 6)
										.addGroup(
												svrSelectQueryPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																svrUpDownPanel,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																svrQueryImageLabel,
																GroupLayout.PREFERRED_SIZE,
																237,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));

		svrQueryResultPanel
				.setBorder(BorderFactory.createTitledBorder(null,
						"Query Result",
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 12))); // NOI18N

		svrResUpButton.setText("^");
		svrResUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				svrResUpButtonActionPerformed(evt);
			}
		});

		svrResDownButton.setText("v");
		svrResDownButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				svrResDownButtonActionPerformed(evt);
			}
		});

		svrRankLabel.setText("rank");

		svrRankTextField.setText("<rank>");
		svrRankTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				svrRankTextFieldActionPerformed(evt);
			}
		});

		height4RankLabel.setText("height: ");

		GroupLayout svrResUpDownPanelLayout = new GroupLayout(svrResUpDownPanel);
		svrResUpDownPanel.setLayout(svrResUpDownPanelLayout);
		svrResUpDownPanelLayout
				.setHorizontalGroup(svrResUpDownPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								svrResUpDownPanelLayout
										.createSequentialGroup()
										.addGroup(
												svrResUpDownPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																svrResUpDownPanelLayout
																		.createSequentialGroup()
																		.addContainerGap()
																		.addComponent(
																				svrRankTextField,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED,
																				2,
																				Short.MAX_VALUE))
														.addGroup(
																svrResUpDownPanelLayout
																		.createSequentialGroup()
																		.addGap(19,
																				19,
																				19)
																		.addComponent(
																				svrRankLabel))
														.addGroup(
																svrResUpDownPanelLayout
																		.createSequentialGroup()
																		.addContainerGap()
																		.addComponent(
																				height4RankLabel,
																				GroupLayout.DEFAULT_SIZE,
																				45,
																				Short.MAX_VALUE)
																		.addGap(8,
																				8,
																				8))
														.addGroup(
																svrResUpDownPanelLayout
																		.createSequentialGroup()
																		.addContainerGap()
																		.addGroup(
																				svrResUpDownPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING,
																								false)
																						.addComponent(
																								svrResUpButton,
																								GroupLayout.DEFAULT_SIZE,
																								43,
																								Short.MAX_VALUE)
																						.addComponent(
																								svrResDownButton,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE))))
										.addContainerGap()));
		svrResUpDownPanelLayout
				.setVerticalGroup(svrResUpDownPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								svrResUpDownPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(svrRankLabel)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(svrRankTextField,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(
												height4RankLabel,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addGap(18, 18, 18)
										.addComponent(svrResUpButton)
										.addGap(18, 18, 18)
										.addComponent(svrResDownButton)
										.addGap(53, 53, 53)));

		predictionButton.setText("Predict");
		// Predict starts disabled; Initialize or a finished training enables it, and a failed
		// training or a missing model or query disables it again.
		predictionButton.setEnabled(false);
		predictionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				predictionButtonActionPerformed(evt);
			}
		});

		heightLabel.setText("predicted height:");

		GroupLayout svrQueryResultPanelLayout = new GroupLayout(
				svrQueryResultPanel);
		svrQueryResultPanel.setLayout(svrQueryResultPanelLayout);
		svrQueryResultPanelLayout
				.setHorizontalGroup(svrQueryResultPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								svrQueryResultPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												svrQueryResultPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																svrQueryResultPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				svrQueryResultImageLabel,
																				GroupLayout.PREFERRED_SIZE,
																				237,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				svrResUpDownPanel,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE))
														.addGroup(
																svrQueryResultPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				predictionButton)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				heightLabel)))
										.addContainerGap()));
		svrQueryResultPanelLayout.setVerticalGroup(svrQueryResultPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						GroupLayout.Alignment.TRAILING,
						svrQueryResultPanelLayout
								.createSequentialGroup()
								.addGroup(
										svrQueryResultPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
												.addComponent(predictionButton)
												.addComponent(heightLabel))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED,
										GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(svrQueryResultImageLabel,
										GroupLayout.PREFERRED_SIZE, 237,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap())
				.addGroup(
						GroupLayout.Alignment.TRAILING,
						svrQueryResultPanelLayout.createSequentialGroup()
								.addGap(29, 29, 29)
								.addComponent(svrResUpDownPanel,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addGap(37, 37, 37)));

		GroupLayout heightRegressionPanelLayout = new GroupLayout(
				heightRegressionPanel);
		heightRegressionPanel.setLayout(heightRegressionPanelLayout);
		heightRegressionPanelLayout
				.setHorizontalGroup(heightRegressionPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								heightRegressionPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(svrSelectQueryPanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(svrQueryResultPanel,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addContainerGap()));
		heightRegressionPanelLayout
				.setVerticalGroup(heightRegressionPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								heightRegressionPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												heightRegressionPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																svrSelectQueryPanel,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																svrQueryResultPanel,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE))
										.addContainerGap()));

		// Second tab: picking a stored image, training or leave-one-out prediction of its height,
		// and browsing images ranked by nearness to the predicted height.
		queryTabbedPane.addTab("Height Regression", heightRegressionPanel);

		vicoPanel
				.setToolTipText("Generate clustering view of the database. Similar images are located close to each other.");

		vicoButton.setText("run VICO");
		vicoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				vicoButtonActionPerformed(evt);
			}
		});

		imageDirectoryLabel.setText("IMAGE_DIRECTORY:");

		// Placeholder texts; customizedInit replaces them with the Viewer's static directory
		// settings.
		imageDirectoryTextField.setText("jTextField1");

		dataDirectoryLabel.setText("DATA_DIRECTORY:");

		dataDirectoryTextField.setText("jTextField1");

		plotDirectoryLabel.setText("PLOT_DIRECTORY:");

		plotDirectoryTextField.setText("jTextField1");

		GroupLayout vicoPanelLayout = new GroupLayout(vicoPanel);
		vicoPanel.setLayout(vicoPanelLayout);
		vicoPanelLayout
				.setHorizontalGroup(vicoPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								vicoPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												vicoPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(vicoButton)
														.addGroup(
																vicoPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				imageDirectoryLabel)
																		.addGap(18,
																				18,
																				18)
																		.addComponent(
																				imageDirectoryTextField,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE))
														.addGroup(
																vicoPanelLayout
																		.createSequentialGroup()
																		.addGroup(
																				vicoPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								dataDirectoryLabel)
																						.addComponent(
																								plotDirectoryLabel))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED,
																				23,
																				Short.MAX_VALUE)
																		.addGroup(
																				vicoPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.TRAILING)
																						.addComponent(
																								plotDirectoryTextField,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								dataDirectoryTextField,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE))))
										.addContainerGap(517, GroupLayout.PREFERRED_SIZE)));
		vicoPanelLayout
				.setVerticalGroup(vicoPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								vicoPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(vicoButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												vicoPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																imageDirectoryLabel)
														.addComponent(
																imageDirectoryTextField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addGap(11, 11, 11)
										.addGroup(
												vicoPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																dataDirectoryLabel)
														.addComponent(
																dataDirectoryTextField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												vicoPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																plotDirectoryLabel)
														.addComponent(
																plotDirectoryTextField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap(199, Short.MAX_VALUE)));

		// Third tab: the three directory fields and the button that starts the Viewer.
		queryTabbedPane.addTab("Vico", vicoPanel);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.TRAILING)
												.addComponent(queryTabbedPane,
														GroupLayout.Alignment.LEADING,
														GroupLayout.DEFAULT_SIZE,
														709, Short.MAX_VALUE)
												.addGroup(
														GroupLayout.Alignment.LEADING,
														layout.createSequentialGroup()
																.addComponent(
																		dbLoadPanel,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(
																		propsPanel,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)))
								.addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.LEADING)
												.addComponent(propsPanel,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.addComponent(dbLoadPanel,
														GroupLayout.DEFAULT_SIZE,
														136, Short.MAX_VALUE))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(queryTabbedPane,
										GroupLayout.DEFAULT_SIZE, 351,
										Short.MAX_VALUE).addContainerGap()));

		// pack sizes the frame from the layouts' preferred sizes; main makes it visible
		// afterwards.
		pack();
	}

	/**
	 * Catch if enter is pressed in the field to set the DB dir. Then, we check
	 * if its a (valid) filename, in which case we load the DB.
	 * 
	 * @param evt
	 */
	private void initialDirectoryFormattedTextFieldKeyTyped(KeyEvent evt) {
		// key typed events carry the character, not the key code
		if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
			// Enter is ignored when the text still equals the configured openDir or names no
			// existing path; focus then moves to Browse so a file can be picked instead.
			String sFile = initialDirectoryFormattedTextField.getText();
			if (sFile.equals(properties.getProperty("openDir", ""))
					|| !new File(sFile).exists()) {
				browseDBButton.requestFocusInWindow();
				return;
			}
			// selectedDBFile is set before loadFile because the load worker hands this frame, and
			// with it this path, to DBMaintenance.loadDB.
			selectedDBFile = sFile;
			loadFile();
		}
	}

	/**
	 * Calls a dialog to browse for the db file we have to load.
	 * 
	 * @param evt
	 *            the action event passed
	 */
	private void browseDBButtonActionPerformed(ActionEvent evt) {
		JFileChooser fileChooser = new JFileChooser();
		try {
			// The chooser opens in the base directory of the typed path; when FileNameTreatment
			// cannot derive one the IOException is dropped and the chooser keeps its default
			// directory.
			fileChooser.setCurrentDirectory(FileNameTreatment
					.getBaseDirectory(initialDirectoryFormattedTextField
							.getText()));
		} catch (IOException ioe) {
			/* ignored no basedir. */
		}
		File file = new File(initialDirectoryFormattedTextField.getText());
		if (file.exists()) {
			fileChooser.setSelectedFile(file);
		}
		// Directories are selectable as well as files, matching the option to parse a dicom
		// directory structure.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		int returnVal = fileChooser.showOpenDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			selectedDBFile = fileChooser.getSelectedFile().getPath();
			try {
				// loadFile only builds the waiting frame and starts a worker, so this catch sees
				// failures during that setup; errors of the load itself are reported by the
				// worker.
				loadFile();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null,
                        "Exception: " + e.getMessage() + ".", "Exception",
                        JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
			// The field shows the chosen path even when starting the load failed.
			initialDirectoryFormattedTextField.setText(selectedDBFile);
		} else {
			System.out.println("no file selected");
		}
	}

	/**
	 * Asks for confirmation, then drops the database through reset and asks the JVM for a garbage
	 * collection so the released data can be reclaimed; answering No or closing the dialog leaves
	 * everything loaded.
	 */
	private void resetButtonActionPerformed(ActionEvent evt) {
		int n = JOptionPane.showConfirmDialog(null,
                "Really reset all objects loaded so far?", "Assertion",
                JOptionPane.YES_NO_OPTION);
		if (n == JOptionPane.YES_OPTION) {
			reset();
			System.gc();
		}
	}

	/**
	 * Shows the feature type panel only while dicom parsing is selected.
	 * 
	 * @param evt
	 */
	private void dicomParseRadioButtonItemStateChanged(ItemEvent evt) {
		// The event is never read, which lets customizedInit call this with null just to match the
		// panel to the current selection.
		if (dicomParseRadioButton.isSelected())
			featureTypePanel.setVisible(true);
		else
			featureTypePanel.setVisible(false);
	}

	/**
	 * Draws a sample of the loaded database through dbM.sample and refreshes the displayed counts.
	 * Accepted sizes run from 0 to the current object count inclusive: with 200 objects, 0 and 200
	 * pass while -1 or 201 is rejected. Parse errors, range errors and sampling exceptions each
	 * show a dialog and return without refreshing the panel. The assert only runs when assertions
	 * are enabled.
	 */
	private void sampleButtonActionPerformed(ActionEvent evt) {
		assert dbM != null;
		int sampleSize;
		try {
			sampleSize = Integer.parseInt(sampleSizeTextField.getText());
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(null, "\""
					+ sampleSizeTextField.getText()
					+ "\" is not a correct Integer.", "No Integer Format",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (sampleSize < 0 || sampleSize > dbM.getDB().getCount()) {
			JOptionPane.showMessageDialog(null,
                    "Sample size must be in {0," + dbM.getDB().getCount()
                            + "}.", "Wrong Sample Size",
                    JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			dbM.sample(sampleSize, false);
		} catch (Exception e) {
			JOptionPane
					.showMessageDialog(null, "Sampling not successful: "
							+ e.getMessage(), "Sampling Exeption",
							JOptionPane.ERROR_MESSAGE);
			return;
		}
		updatePropsPanel();
	}

	/**
	 * Calls a dialog to browse for the query image file.
	 * 
	 * @param evt
	 *            the action event passed
	 */
	private void browseQueryButtonActionPerformed(ActionEvent evt) {
		JFileChooser jFileChooser = new JFileChooser();
		try {
			jFileChooser.setCurrentDirectory(FileNameTreatment
					.getBaseDirectory(queryFormattedTextField.getText()));
		} catch (IOException ioe) {
			/* ignored no basedir. */
		}
		File file = new File(queryFormattedTextField.getText());
		if (file.exists()) {
			jFileChooser.setSelectedFile(file);
		}
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setAccessory(new ImagePreview(jFileChooser));

		int returnVal = jFileChooser.showOpenDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			selectedQueryFile = jFileChooser.getSelectedFile().getPath();
			try {
				// previewQuery loads and shows the file and sets queryImage, which the similarity
				// query later turns into a thumbnail vector.
				previewQuery();
				File qIFile = new File(selectedQueryFile);
				// The sibling list holds every entry of the query file's directory, not only
				// images. It is sorted with the same FilenameComparator that binarySearch then
				// uses, since binarySearch needs the array in that comparator's order. Example:
				// entries a, b and c with b chosen give index 1, so both arrows are enabled.
				queryImages = qIFile.getParentFile().listFiles();
				Arrays.sort(queryImages, new FilenameComparator());
				queryImageIndex = Arrays.binarySearch(queryImages, qIFile,
						new FilenameComparator());
				// The arrow panel is hidden only for -1; the enable states below follow the
				// bounds: index 0 disables down and the last index disables up, so a folder with
				// one file disables both.
				if (queryImageIndex == -1)
					upDownPanel.setVisible(false);
				else
					upDownPanel.setVisible(true);
				upButton.setEnabled(true);
				downButton.setEnabled(true);
				if (queryImageIndex >= queryImages.length - 1)
					upButton.setEnabled(false);
				if (queryImageIndex <= 0)
					downButton.setEnabled(false);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null,
                        "Exception: " + e.getMessage() + ".", "Exception",
                        JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
			queryFormattedTextField.setText(selectedQueryFile);
		} else {
			System.out.println("no query file selected");
		}
	}

	/**
	 * Catch if enter is pressed in the field to set the query dir. Then, we
	 * check if its a (valid) filename, in which case we load the DB.
	 * 
	 * @param evt
	 */
	private void queryFormattedTextFieldKeyTyped(KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			String sFile = queryFormattedTextField.getText();
			if (sFile.equals(properties.getProperty("imageDir", ""))
					|| !new File(sFile).exists()) {
				browseQueryButton.requestFocusInWindow();
				return;
			}
			selectedQueryFile = sFile;
			loadFile();
		}

	}

	private void upButtonMousePressed(MouseEvent evt) {
		// A new task is created for each press, starting at the shown index with the whole list as
		// bounds; it is kept in fileScroller so the release handler can cancel it. Example: 30
		// files with index 4 shown step through 5, 6 and onward until release or index 29.
		fileScroller = new ImageScrollTask(this, queryImageIndex, new int[] {
				0, queryImages.length - 1 }, false);
		fileScroller.execute();
	}

	private void upButtonMouseReleased(MouseEvent evt) {
		// cancel(true) interrupts the worker's sleep so stepping stops promptly; the image reached
		// so far stays shown and queryImageIndex keeps its position.
		fileScroller.cancel(true);
	}

	private void downButtonMousePressed(MouseEvent evt) {
		// Same as the upward task but with up false, so it counts toward index 0.
		fileScroller = new ImageScrollTask(this, queryImageIndex, new int[] {
				0, queryImages.length - 1 }, false, false);
		fileScroller.execute();
	}

	private void downButtonMouseReleased(MouseEvent evt) {
		fileScroller.cancel(true);
	}

	/**
	 * The action event does nothing; stepping comes only from the mouse press and release
	 * handlers.
	 */
	private void downButtonActionPerformed(ActionEvent evt) {
	}

	private void upButtonActionPerformed(ActionEvent evt) {
	}

	private void resUpButtonActionPerformed(ActionEvent evt) {
		// currentRank is -1 until the first similarity query, so the button disables itself when
		// nothing has been ranked yet. After a successful step showResultImage has already
		// advanced currentRank; a false result means the end of the ranking was reached, leaving
		// only down available when the rank is above 1. Example: 10 objects at rank 3 show rank 4
		// with both buttons enabled.
		if (currentRank == -1) {
			resUpButton.setEnabled(false);
			return;
		}

		if (showResultImage(currentRank + 1)) {
            resUpButton.setEnabled(currentRank <= dbM.getDB().getCount());
            resDownButton.setEnabled(true);
		} else {
			resUpButton.setEnabled(false);
            resDownButton.setEnabled(currentRank > 1);
		}
	}

	private void resDownButtonActionPerformed(ActionEvent evt) {
		// Rank 1 is the nearest neighbour, so stepping down is refused there; stepping from 2
		// shows rank 1 and then disables down through the currentRank > 1 test.
		if (currentRank <= 1) {
			resDownButton.setEnabled(false);
			return;
		}

		if (showResultImage(currentRank - 1)) {
			resUpButton.setEnabled(true);
            resDownButton.setEnabled(currentRank > 1);
		} else {
			resUpButton.setEnabled(currentRank <= dbM.getDB().getCount());
			resDownButton.setEnabled(false);
		}
	}

	private void rankTextFieldActionPerformed(ActionEvent evt) {
		// Jumps to a typed rank. Valid ranks are 1-based and reach the database count inclusive:
		// with 50 objects, 1 and 50 pass while 0 and 51 give a dialog. An unchanged rank returns
		// without loading the image again.
		if (currentRank == -1) {
			rankTextField.setEnabled(false);
			return;
		}

		int rank;
		try {
			rank = Integer.parseInt(rankTextField.getText());
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(null, "\"" + rankTextField.getText()
					+ "\" is not a correct Integer.", "No Integer Format",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (rank <= 0 || dbM.getDB().getCount() < rank) {
			JOptionPane.showMessageDialog(null, "\"" + rank
					+ "\" is not in {1, ..., " + dbM.getDB().getCount() + "}.",
					"Improper Ranking Range", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (currentRank == rank)
			return;

		// On a null result currentRank keeps its previous value and the button states are computed
		// from it, so the field may show a rank that is not displayed until the next step.
		if (showResultImage(rank)) {
			currentRank = rank;

			resUpButton.setEnabled(currentRank <= dbM.getDB().getCount());
			resDownButton.setEnabled(currentRank > 1);
		} else {
            resUpButton.setEnabled(currentRank <= dbM.getDB().getCount());
            resDownButton.setEnabled(currentRank > 1);
		}
	}

	private void similarityQueryButtonActionPerformed(ActionEvent evt) {
		// dbM itself exists from customizedInit on, so the check is on its database; a maintenance
		// object without one, shown as a support vector machine in the properties panel, cannot be
		// queried.
		if (dbM.getDB() == null) {
			JOptionPane.showMessageDialog(null,
                    "Cannot perform similarity query without a database",
                    "No database", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The query image is reduced to a tnWidth by tnHeight thumbnail vector, 16 by 16 here, in
		// colour only when rgb is set; queryImage must already have been loaded by previewQuery.
		queryVector = ThumbnailsWriter.getThumbnailVector(queryImage, tnWidth,
				tnHeight, rgb, rgb ? 5 : 11);

		// getNext with 1 returns the single nearest neighbour; the rank fields below are reset to
		// it, and later ranks come from dbM.getRank.
		FeatureVector nearestNeighbor = (FeatureVector) dbM.getNext(queryVector,
				1);

		resUpDownPanel.setVisible(true);
		resUpButton.setEnabled(true);
		resDownButton.setEnabled(false);
		rankTextField.setEnabled(true);

		// The primary key is used as a file name and resolved against imageDir by showResultImage.
		String imageFile = nearestNeighbor.getPrimaryKey();
		showResultImage(imageFile);
		rankTextField.setText("1");
		currentRank = 1;
	}

	private void svrUpButtonActionPerformed(ActionEvent evt) {
	}

	private void svrDownButtonActionPerformed(ActionEvent evt) {
	}

	private void imageNrTextFieldActionPerformed(ActionEvent evt) {
		// Jumps to a typed position in the height list. Positions are 0-based, unlike result
		// ranks: with 50 images, 0 to 49 are valid. The height shown afterwards is the database's
		// class number for that key.
		if (svrQueryImageIndex == -1) {
			imageNrTextField.setEnabled(false);
			return;
		}

		int imageNr;
		try {
			imageNr = Integer.parseInt(imageNrTextField.getText());
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(null, "\"" + imageNrTextField.getText()
                    + "\" is not a correct Integer.", "No Integer Format",
                    JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (imageNr < 0 || svrQueryImages.size() <= imageNr) {
			JOptionPane.showMessageDialog(null, "\"" + imageNr
					+ "\" is not in {0, ..., "
					+ (svrQueryImages.size() - 1) + "}.",
					"Improper Image number", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (svrQueryImageIndex == imageNr)
			return;
		// The index is stored before the image is loaded, so a missing file leaves the new index
		// set while the old picture and height label stay visible.
		svrQueryImageIndex = imageNr;
		// A trailing slash is added so imageDir can be joined with a bare key: imageDir "img" and
		// key "a.dcm" give "img/a.dcm".
		String imgDir = properties.getProperty("imageDir");
		if (imgDir.charAt(imgDir.length() - 1) != '/')
			imgDir += '/';
		try {
			previewSVRQuery(imgDir + svrQueryImages.get(svrQueryImageIndex));
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(null, "Image Nr. \""
					+ svrQueryImageIndex + "\" cannot be loaded.",
					"FileNotFoundException", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The height label comes from the database entry for the key, not from the image file.
		queryHeightLabel.setText("height: "
				+ dbM.getDB().getInstance(svrQueryImages.get(svrQueryImageIndex))
						.getClassNr());
		svrUpButton.setEnabled(svrQueryImageIndex < svrQueryImages.size() - 1);
		svrDownButton.setEnabled(svrQueryImageIndex != 0);
	}

	private void svrResUpButtonActionPerformed(ActionEvent evt) {
		// Same stepping as the similarity result buttons, but through imageClassDBM's ranking;
		// svrCurrentRank is -1 until displaySVRResult has shown a first result.
		if (svrCurrentRank == -1) {
			svrResUpButton.setEnabled(false);
			return;
		}

		if (showSVRResultImage(svrCurrentRank + 1)) {
			svrResUpButton.setEnabled(svrCurrentRank <= imageClassDBM.getDB().getCount());
			svrResDownButton.setEnabled(true);
		} else {
			svrResUpButton.setEnabled(false);
			svrResDownButton.setEnabled(svrCurrentRank > 1);
		}
	}

	private void svrResDownButtonActionPerformed(ActionEvent evt) {
		if (svrCurrentRank <= 1) {
			svrResDownButton.setEnabled(false);
			return;
		}

		if (showSVRResultImage(svrCurrentRank - 1)) {
			svrResUpButton.setEnabled(true);
			svrResDownButton.setEnabled(svrCurrentRank > 1);
		} else {
			svrResUpButton.setEnabled(svrCurrentRank <= imageClassDBM.getDB().getCount());
			svrResDownButton.setEnabled(false);
		}
	}

	private void svrRankTextFieldActionPerformed(ActionEvent evt) {
		// Valid ranks run from 1 to imageClassDBM's count inclusive, so imageClassDBM must have
		// been built by training or leave-one-out before a rank is typed.
		if (svrCurrentRank == -1) {
			svrRankTextField.setEnabled(false);
			return;
		}

		int rank;
		try {
			rank = Integer.parseInt(svrRankTextField.getText());
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(null, "\""
					+ svrRankTextField.getText() + "\" is not a correct Integer.",
					"No Integer Format", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (rank <= 0 || imageClassDBM.getDB().getCount() < rank) {
			JOptionPane.showMessageDialog(null, "\"" + rank
					+ "\" is not in {1, ..., " + imageClassDBM.getDB().getCount()
					+ "}.", "Improper Ranking Range", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (svrCurrentRank == rank)
			return;

		if (showSVRResultImage(rank)) {
			svrCurrentRank = rank;

			svrResUpButton.setEnabled(svrCurrentRank <= imageClassDBM.getDB().getCount());
			svrResDownButton.setEnabled(svrCurrentRank > 1);
		} else {
			svrResUpButton.setEnabled(svrCurrentRank <= imageClassDBM.getDB().getCount());
			svrResDownButton.setEnabled(svrCurrentRank > 1);
		}
	}

	private void svrTrainButtonActionPerformed(ActionEvent evt) {
		// Trains the model of dbM on a SwingWorker while a waiting frame is shown. The event
		// thread returns right after execute, so the main frame stays responsive; done() then
		// disposes the waiting frame and, only when nothing was recorded as thrown, builds
		// imageClassDBM from the trained model through getImageSorter and enables Predict.
		try {
			// The later DO_NOTHING_ON_CLOSE setting replaces this one, so the waiting frame cannot
			// be closed by the user; it goes away only through dispose in done().
			JFrame loadingDBFrame = new JFrame();
			loadingDBFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			JLabel dbWaitingInstructionsLabel = new JLabel(
					"Please wait until the model has been created.");
			GroupLayout loadingDBFrameLayout = new GroupLayout(
					loadingDBFrame.getContentPane());
			loadingDBFrame.getContentPane().setLayout(loadingDBFrameLayout);

			loadingDBFrameLayout
					.setHorizontalGroup(loadingDBFrameLayout
							.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(
									loadingDBFrameLayout
											.createSequentialGroup()
											.addGap(40, 40, 40)
											.addComponent(
													dbWaitingInstructionsLabel)
											.addContainerGap(48,
													Short.MAX_VALUE)));
			loadingDBFrameLayout
					.setVerticalGroup(loadingDBFrameLayout
							.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(
									loadingDBFrameLayout
											.createSequentialGroup()
											.addGap(30, 30, 30)
											.addComponent(
													dbWaitingInstructionsLabel)
											.addContainerGap(30,
													Short.MAX_VALUE)));

			loadingDBFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			loadingDBFrame.setAlwaysOnTop(true);
			loadingDBFrame.pack();
			loadingDBFrame.setVisible(true);

			// use a trick with a final buffer to be able to display possible
			// error on event queue thread
			final StringBuffer succeeded = new StringBuffer("");
			final JButton finalPredButton = predictionButton;
			final SliceDetector finalThis = this;
			new SwingWorker() {
				/*
				 * Main task, model training. Executed in background thread.
				 */
				@Override
				protected Object doInBackground() throws Exception {
					// Both Exception and Error are caught so a failure is recorded in the buffer;
					// an uncaught one would only be stored in the worker's result, which get()
					// would have to fetch, and no get() call is made.
					try {
						finalThis.getDBMaintenance().train();
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null,
								"Model training caused Exception:\n"
										+ ex.getMessage(), "Exception",
								JOptionPane.ERROR_MESSAGE);
						ex.printStackTrace();
						succeeded.append(ex.toString() + ":" + ex.getMessage());
					} catch (Error err) {
						JOptionPane.showMessageDialog(null,
								"Model training caused "
										+ err.getClass().getName() + ":\n"
										+ err.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
						err.printStackTrace();
						succeeded.append(err.toString() + ":" + err.getMessage());
					}
					return null;
				}

				@Override
				protected void done() {
					loadingDBFrame.dispose();
					// getImageSorter is called only after a successful training and on the event
					// thread, so the height ranking comes from a finished model.
					if (succeeded.length() == 0) {
						// create the image sorter from the model
						finalThis
								.setImageClassDBMaintenance(finalThis.getDBMaintenance()
										.getImageSorter());
						finalPredButton.setEnabled(true);
					} else {
						// After a failure imageClassDBM keeps its previous value and Predict is
						// disabled; the recorded text is printed to standard error.
						finalPredButton.setEnabled(false);
						System.err.println("No success; caught: '"
								+ succeeded.toString() + "'");
					}
				}
			}.execute();

			// Focus returns to the main frame while the worker runs.
			requestFocusInWindow();

		} catch (Exception e) {
		}
	}

	private void svrInitQueryButtonActionPerformed(ActionEvent evt) {
		// Builds the height query list from every primary key in the database, sorted as strings,
		// so "img10" comes before "img2". It then shows the first image and its height and enables
		// navigation and Predict. A missing imageDir property or an unreadable first file ends in
		// one of the dialogs below.
		if (dbM.getDB() == null) {
			JOptionPane.showMessageDialog(null,
					"Cannot perform SVR query without a database",
					"No database", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The list is rebuilt on each Initialize, replacing any order taken from the Sort button.
		svrQueryImages = new ArrayList<String>();
		Iterator<FeatureVector> it = dbM.getDB().objectIterator();
		while (it.hasNext()) {
			svrQueryImages.add(it.next().getPrimaryKey());
		}
		Collections.sort(svrQueryImages);
		try {
			String imgDir = properties.getProperty("imageDir");
			if (imgDir.charAt(imgDir.length() - 1) != '/')
				imgDir += '/';

			// svrQueryImageIndex is set only after the first image loaded; if loading throws, the
			// index and Predict keep their previous state.
			previewSVRQuery(imgDir + svrQueryImages.get(0));
			svrQueryImageIndex = 0;
			svrUpDownPanel.setVisible(true);
			svrUpButton.setEnabled(true);
			svrDownButton.setEnabled(false);
			// With a single image both arrows end up disabled, since index 0 is also the last
			// index.
			if (svrQueryImageIndex >= svrQueryImages.size() - 1)
				svrUpButton.setEnabled(false);
			queryHeightLabel.setText("height: "
					+ dbM.getDB().getInstance(svrQueryImages.get(0))
							.getClassNr());
			imageNrTextField.setText("0");
			imageNrLabel.setText("of " + svrQueryImages.size());
			queryHeightLabel.setVisible(true);
			// Predict is enabled here even without training; predictionButtonActionPerformed then
			// requires a model unless LOO is ticked.
			predictionButton.setEnabled(true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,
                    "Exception: " + e.getMessage() + ".", "Exception",
                    JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch (Error e) {
			JOptionPane.showMessageDialog(null,
                    "Error: " + e.getMessage() + ".", "Error",
                    JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * A prediction based on a simple SVR is executed. Expects a trained model
	 * unless leave-one-out prediction is selected.
	 * 
	 * @param evt
	 *            not needed
	 */
	private void predictionButtonActionPerformed(ActionEvent evt) {
		// Without LOO a model from Train is required; with LOO none is, because getPredictionLOO
		// runs instead. The query is passed as svrQueryImageIndex, its position in svrQueryImages.
		// The non-LOO branch predicts on the event thread, and displaySVRResult then needs
		// imageClassDBM from a finished training.
		if (dbM.getModel() == null && !looCheckBox.isSelected()) {
			JOptionPane.showMessageDialog(null, 
					"Cannot perform SVR prediction without a model.",
					"No Model", JOptionPane.ERROR_MESSAGE);
			predictionButton.setEnabled(false);
			return;
		}
		if (svrQueryImageIndex == -1) {
			JOptionPane.showMessageDialog(null, 
					"Cannot perform SVR prediction without a selected query image.",
					"No Query", JOptionPane.ERROR_MESSAGE);
			predictionButton.setEnabled(false);
			return;
		}
		// else: compute prediction and display images located at that value
		try {
			if (looCheckBox.isSelected()) {
				predictViaLOO();
			} else {
				double predictedValue = dbM.getPrediction(svrQueryImageIndex);
				displaySVRResult(predictedValue);
			}
		} catch (Exception e) {
			// Failures are printed and the result arrows hidden; no dialog is shown for them.
			System.out.println(e.getMessage());
			e.printStackTrace();
			svrResUpDownPanel.setVisible(false);
		}

	}

	/**
	 * Shows the predicted height and the stored image whose value is nearest to it. The prediction
	 * is wrapped in a one-value FeatureVector with an empty key and passed to getNext on
	 * imageClassDBM, whose entries show their first value as height. Heights are cast to int for
	 * display, truncating toward zero: 12.8 shows as 12 and -0.6 as 0.
	 */
	protected void displaySVRResult(double predictedValue) {
		// SVR prediction:
		heightLabel.setText("predicted height: " + (int) predictedValue);
		FeatureVector fv = (FeatureVector) imageClassDBM.getNext(
				new FeatureVector("", new double[] { predictedValue }), 1);
		// The nearest match becomes rank 1 here directly, because it is shown by key rather than
		// through showSVRResultImage(int), which would set the rank itself.
		svrRankTextField.setText("1");
		svrCurrentRank = 1;
		height4RankLabel.setText("<html>height:<br>" + (int) fv.getValues()[0]
				+ "</html>");
		svrResUpDownPanel.setVisible(true);
		showSVRResultImage(fv.getPrimaryKey());
	}

	/**
	 * Runs leave-one-out prediction for the current query image on a SwingWorker behind the same
	 * kind of waiting frame as training, whose label text speaks of model creation. No trained
	 * model is needed; imageClassDBM is built in done() when it does not exist yet.
	 */
	private void predictViaLOO() {
		JFrame loadingDBFrame = new JFrame();
		loadingDBFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JLabel dbWaitingInstructionsLabel = new JLabel(
				"Please wait until the model has been created.");
		GroupLayout loadingDBFrameLayout = new GroupLayout(
				loadingDBFrame.getContentPane());
		loadingDBFrame.getContentPane().setLayout(loadingDBFrameLayout);

		loadingDBFrameLayout
				.setHorizontalGroup(loadingDBFrameLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								loadingDBFrameLayout
										.createSequentialGroup()
										.addGap(40, 40, 40)
										.addComponent(dbWaitingInstructionsLabel)
										.addContainerGap(48, Short.MAX_VALUE)));
		loadingDBFrameLayout
				.setVerticalGroup(loadingDBFrameLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								loadingDBFrameLayout
										.createSequentialGroup()
										.addGap(30, 30, 30)
										.addComponent(dbWaitingInstructionsLabel)
										.addContainerGap(30, Short.MAX_VALUE)));

		loadingDBFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		loadingDBFrame.setAlwaysOnTop(true);
		loadingDBFrame.pack();
		loadingDBFrame.setVisible(true);

		// use a trick with a final buffer to be able to display possible
		// error on event queue thread
		final StringBuffer succeeded = new StringBuffer("");
		final SliceDetector finalThis = this;
		// The index is copied into a final local before the worker starts, so scrolling the query
		// list during the run does not change which image is predicted.
		final int finalQueryIndex = svrQueryImageIndex;
		new SwingWorker() {
			// Set in doInBackground and read in done(), which SwingWorker calls only after
			// doInBackground has finished; on failure it stays 0 and is not displayed.
			private double predictedValue;

			/*
			 * Main task, leave-one-out prediction. Executed in background
			 * thread.
			 */
			@Override
			protected Object doInBackground() throws Exception {
				// Failures are recorded in the buffer exactly as in training; done() then prints
				// them instead of showing a result.
				try {
					predictedValue = finalThis.getDBMaintenance().getPredictionLOO(
							finalQueryIndex);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null,
							"Model training caused Exception:\n"
									+ ex.getMessage(), "Exception",
							JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
					succeeded.append(ex.toString() + ":" + ex.getMessage());
				} catch (Error err) {
					JOptionPane.showMessageDialog(null,
							"Model training caused " + err.getClass().getName()
									+ ":\n" + err.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					err.printStackTrace();
					succeeded.append(err.toString() + ":" + err.getMessage());
				}
				return null;
			}

			@Override
			protected void done() {
				loadingDBFrame.dispose();
				// imageClassDBM is built only when absent, so an image sorter from an earlier
				// training or leave-one-out run is reused.
				if (succeeded.length() == 0) {
					// create the image sorter from the model
					if (finalThis.getImageClassDBMaintenance() == null)
						finalThis.setImageClassDBMaintenance(finalThis.getDBMaintenance()
								.getImageSorter());
					// display prediction image
					finalThis.displaySVRResult(predictedValue);
				} else {
					System.err.println("No success; caught: '"
							+ succeeded.toString() + "'");
				}
			}
		}.execute();
		requestFocusInWindow();
	}

	/**
	 * Copies the three directory fields into the Viewer's static settings and starts it through
	 * its main method, in this JVM and on the event thread. If Viewer.main throws, the message is
	 * shown and the button is disabled; neither reset nor customizedInit enables it again.
	 */
	private void vicoButtonActionPerformed(ActionEvent evt) {
		Viewer.IMGDIRECTORY = imageDirectoryTextField.getText();
		Viewer.DATADIRECTORY = dataDirectoryTextField.getText();
		Viewer.PLOTDIRECTORY = plotDirectoryTextField.getText();
		try {
			Viewer.main(new String[0]);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, 
					"Cannot run VICO due to '"+ex.getMessage()+"'.", 
					"VICO Exception", JOptionPane.ERROR_MESSAGE);
            vicoButton.setEnabled(false);
		}
	}

	/**
	 * Toggles the k-means ordering of the database: sort_km returns whether the sorted state is
	 * now active, and the label offers Undo while it is. The height list is then replaced by dbM's
	 * sorted keys, while svrQueryImageIndex keeps its number, so the next step or jump resolves
	 * that position in the new order.
	 */
	private void sortInputButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (dbM.sort_km())
			sortInputButton.setText("<html>Undo<p>sort</html>");
		else
			sortInputButton.setText("Sort");
		svrQueryImages = dbM.getSortedPrimaryKeys();
	}

	/**
	 * Scrolls the height list with a regression task, which calls visualizeSVRQuery;
	 * svrQueryImages must have been filled by Initialize before the button is pressed.
	 */
	private void svrUpButtonMousePressed(MouseEvent evt) {
		trainingScroller = new ImageScrollTask(this, svrQueryImageIndex,
				new int[] { 0, svrQueryImages.size() - 1 }, true);
		trainingScroller.execute();
	}

	private void svrUpButtonMouseReleased(MouseEvent evt) {
		trainingScroller.cancel(true);
	}

	private void svrDownButtonMousePressed(MouseEvent evt) {
		trainingScroller = new ImageScrollTask(this, svrQueryImageIndex,
				new int[] { 0, svrQueryImages.size() - 1 }, true, false);
		trainingScroller.execute();
	}

	private void svrDownButtonMouseReleased(MouseEvent evt) {
		trainingScroller.cancel(true);
	}

	/**
	 * Shows the query image at the given index of the query image folder.
	 * 
	 * @param index
	 *            index of the image to be displayed
	 */
	protected void visualizeQuery(int index) {
		// Called from ImageScrollTask, either in process on the event thread or for the final
		// bound on the worker thread. It points selectedQueryFile at the indexed file, so a later
		// similarity query uses the image now shown.
		queryImageIndex = index;
		selectedQueryFile = queryImages[queryImageIndex].getAbsolutePath();
		previewQuery();
		// The arrows follow the bounds: up turns off at the last index and down at index 0.
		upButton.setEnabled(queryImageIndex < queryImages.length - 1);
		downButton.setEnabled(queryImageIndex != 0);
	}

	/**
	 * Files ending in .dcm, case-sensitively, are decoded with ImageJ's DICOM reader; any other
	 * file goes through ImageIcon. Both branches set queryImage, which
	 * similarityQueryButtonActionPerformed turns into a thumbnail.
	 */
	private void previewQuery() {
		if (selectedQueryFile.endsWith(".dcm")) {
			DICOM dicom = new DICOM();
			dicom.open(selectedQueryFile);
			queryImage = dicom.getImage();
			queryImageLabel.setIcon(new ImageIcon(queryImage));
		} else {
			ImageIcon ii = new ImageIcon(selectedQueryFile);
			queryImageLabel.setIcon(ii);
			queryImage = ii.getImage();
		}
	}

	/**
	 * Looks up the object at the given 1-based rank of the last query; a null result means the
	 * rank lies past the end, and nothing is changed. On success the image, the rank field and
	 * currentRank are updated together, which the arrow handlers rely on when they read
	 * currentRank afterwards.
	 */
	private boolean showResultImage(int rank) {
		FeatureVector nearestNeighbor = (FeatureVector) dbM.getRank(rank);
		if (nearestNeighbor == null)
			return false;
		resUpDownPanel.setVisible(true);
		String imageFile = nearestNeighbor.getPrimaryKey();
		showResultImage(imageFile);
		rankTextField.setText(rank + "");
		currentRank = rank;
		return true;
	}

	/**
	 * Tries to show the result image and conducts initial treatment for
	 * multiple directories.
	 * 
	 * @param filename
	 *            filename of the result image
	 */
	private void showResultImage(String filename) {
		// The imageDir prefix is applied only when the property exists; otherwise the key is used
		// as a path as it stands. Example: imageDir "data" and key "p1/s3.dcm" give
		// "data/p1/s3.dcm", which is read as DICOM.
		try {
			String imageDir = properties.getProperty("imageDir");
			if (imageDir != null) {
				if (imageDir.charAt(imageDir.length() - 1) != '/')
					imageDir += '/';
				filename = imageDir + filename;
			}

			if (filename.endsWith(".dcm")) {
				DICOM dicom = new DICOM();
				dicom.open(filename);
				Image img = dicom.getImage();

				queryResultImageLabel.setIcon(new ImageIcon(img));
			} else {
				ImageIcon ii = new ImageIcon(filename);
				queryResultImageLabel.setIcon(ii);
			}

		} catch (Exception e) {
			// Load errors are reported in a dialog, and the previous result image stays in the
			// label.
			JOptionPane.showMessageDialog(null, 
					"Cannot show result image:\n" + e.getMessage(), "Exception",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Shows the SVR query image with the given index; if its file is missing,
	 * the next image is tried.
	 * 
	 * @param imageNr
	 *            index of the image to be displayed
	 */
	protected void visualizeSVRQuery(int imageNr) {
		// Returning early on the shown index makes the scroll task's final bound call harmless
		// after process has already shown that image. When a file is missing the next index is
		// tried recursively, so a run of missing files is skipped forward: 7 and 8 missing with 9
		// present ends on 9. If the missing file is the last one, the method returns with the
		// index moved but the labels unchanged.
		if (svrQueryImageIndex == imageNr)
			return;
		svrQueryImageIndex = imageNr;
		String imgDir = properties.getProperty("imageDir");
		if (imgDir.charAt(imgDir.length() - 1) != '/')
			imgDir += '/';

		try {
			previewSVRQuery(imgDir + svrQueryImages.get(svrQueryImageIndex));
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
			if (svrQueryImageIndex == svrQueryImages.size() - 1)
				return;
			else {
				visualizeSVRQuery(imageNr + 1);
			}
			return;
		}
		// The height is the class number the database stores for this key.
		queryHeightLabel.setText("height: "
				+ dbM.getDB().getInstance(svrQueryImages.get(svrQueryImageIndex))
						.getClassNr());
		imageNrTextField.setText(svrQueryImageIndex + "");
		svrUpButton.setEnabled(svrQueryImageIndex < svrQueryImages.size() - 1);
		svrDownButton.setEnabled(svrQueryImageIndex != 0);
	}

	/**
	 * Existence is checked explicitly because ImageIcon does not throw for a missing file; this
	 * FileNotFoundException is what lets visualizeSVRQuery skip ahead and
	 * imageNrTextFieldActionPerformed report the number. The loaded image is also kept in
	 * svrQueryImage.
	 */
	private void previewSVRQuery(String filename) throws FileNotFoundException {
		if (!new File(filename).exists())
			throw new FileNotFoundException("File: '" + filename
					+ "' does not exist!");
		if (filename.endsWith(".dcm")) {
			DICOM dicom = new DICOM();
			dicom.open(filename);
			svrQueryImage = dicom.getImage();
			svrQueryImageLabel.setIcon(new ImageIcon(svrQueryImage));
		} else {
			ImageIcon ii = new ImageIcon(filename);
			svrQueryImageLabel.setIcon(ii);
			svrQueryImage = ii.getImage();
		}
	}

	/**
	 * Uses imageClassDBM's ranking from the last prediction; the first value of each entry is
	 * shown as its height, truncated to int. Returns false past the last rank without touching
	 * svrCurrentRank.
	 */
	private boolean showSVRResultImage(int rank) {
		FeatureVector nearestNeighbor = (FeatureVector) imageClassDBM.getRank(rank);
		if (nearestNeighbor == null)
			return false;
		height4RankLabel.setText("<html>height:<br>"
				+ (int) nearestNeighbor.values[0] + "</html>");
		svrResUpDownPanel.setVisible(true);
		String imageFile = nearestNeighbor.getPrimaryKey();
		showSVRResultImage(imageFile);
		svrRankTextField.setText(rank + "");
		svrCurrentRank = rank;
		return true;
	}

	/**
	 * Tries to show the result image and conducts initial treatment for
	 * multiple directories.
	 * 
	 * @param filename
	 *            filename of the result image
	 */
	private void showSVRResultImage(String filename) {
		// Same path building as showResultImage(String) but without a catch, so a load failure
		// propagates to the handler that asked for the image.
		String imageDir = properties.getProperty("imageDir");
		if (imageDir != null) {
			if (imageDir.charAt(imageDir.length() - 1) != '/')
				imageDir += '/';
			filename = imageDir + filename;
		}

		if (filename.endsWith(".dcm")) {
			DICOM dicom = new DICOM();
			dicom.open(filename);
			Image img = dicom.getImage();

			svrQueryResultImageLabel.setIcon(new ImageIcon(img));
		} else {
			ImageIcon ii = new ImageIcon(filename);
			svrQueryResultImageLabel.setIcon(ii);
		}
	}

	/**
	 * Loads a database by handing this frame and the add flag to DBMaintenance.loadDB on a
	 * SwingWorker, behind a waiting frame. dbM is replaced on the worker thread; done() on the
	 * event thread refreshes the properties panel and enables Reset only when nothing was thrown,
	 * and after a failure dbM keeps its previous object.
	 */
	private void loadFile() {
		final SliceDetector finalThis = this;
		// The add-DB checkbox is read before the worker starts, so toggling it during the load
		// does not affect this load.
		final boolean finalAdd = addDBCheckBox.isSelected();
		final JFrame loadingDBFrame = new JFrame();
		loadingDBFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JLabel dbWaitingInstructionsLabel = new JLabel(
				"Please wait until the database is fully loaded");
		GroupLayout loadingDBFrameLayout = new GroupLayout(
				loadingDBFrame.getContentPane());
		loadingDBFrame.getContentPane().setLayout(loadingDBFrameLayout);

		loadingDBFrameLayout
				.setHorizontalGroup(loadingDBFrameLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								loadingDBFrameLayout
										.createSequentialGroup()
										.addGap(40, 40, 40)
										.addComponent(dbWaitingInstructionsLabel)
										.addContainerGap(48, Short.MAX_VALUE)));
		loadingDBFrameLayout
				.setVerticalGroup(loadingDBFrameLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								loadingDBFrameLayout
										.createSequentialGroup()
										.addGap(30, 30, 30)
										.addComponent(dbWaitingInstructionsLabel)
										.addContainerGap(30, Short.MAX_VALUE)));

		// The later DO_NOTHING_ON_CLOSE replaces the EXIT_ON_CLOSE set above, so the waiting frame
		// cannot be closed while the load runs.
		loadingDBFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		loadingDBFrame.setAlwaysOnTop(true);
		loadingDBFrame.pack();
		loadingDBFrame.setVisible(true);

		new SwingWorker() {
			private boolean exceptionThrown = false;

			/*
			 * Main task. Executed in background thread.
			 */
			@Override
			protected Object doInBackground() throws Exception {
				try {
					// Raises the waiting frame before the load begins, since the load can take
					// long.
					loadingDBFrame.toFront();
					loadingDBFrame.requestFocus();
					try {
						// The shared dbM is assigned here, off the event thread; handlers that
						// read dbM before done() has run may still see the previous object.
						dbM = DBMaintenance.loadDB(finalThis, finalAdd);
						assert dbM != null;
					} catch (IOException ex) {
						// An IOException gets its own dialog title; any other Exception or Error
						// falls to the outer catches. Every failure path sets exceptionThrown,
						// which done() checks.
						JOptionPane.showMessageDialog(null,
								"DB loading caused IOException:\n"
										+ ex.getMessage(), "IOException",
								JOptionPane.ERROR_MESSAGE);
						exceptionThrown = true;
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null,
							"DB loading caused Exception:\n" + ex.getMessage(),
							"Exception", JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
					exceptionThrown = true;
				} catch (Error err) {
					JOptionPane.showMessageDialog(null,
							"DB loading caused " + err.getClass().getName()
									+ ":\n" + err.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					err.printStackTrace();
					exceptionThrown = true;
				}
				return null;
			}

			@Override
			protected void done() {
				// done() runs on the event thread after the load, where the panel and button
				// updates belong.
				loadingDBFrame.dispose();
				finalThis.requestFocusInWindow();
				if (!exceptionThrown) {
					// Checked only with assertions enabled; the message includes the worker state.
					assert dbM != null : "still running? " + getState();
					updatePropsPanel();
					resetButton.setEnabled(true);
				}
			}
		}.execute();
	}

	/**
	 * Without a database (dbM.getDB() null) the panel names a support vector machine and hides
	 * sampling. Otherwise it shows the object count, the database's runtime class name and the
	 * number of classes with the right plural: 1 gives "1 class" and 3 give "3 classes".
	 */
	public void updatePropsPanel() {
		assert dbM != null;
		propsPanel.setVisible(true);

		if (dbM.getDB() == null) {
			samplingPanel.setVisible(false);
			propsLabel.setText("Support vector machine");
		} else {
			samplingPanel.setVisible(true);
			propsLabel.setText(dbM.getDB().getCount() + " objects of type "
					+ dbM.getDB().getClass().getName());
			int nC = dbM.getDB().getNumClasses();
			numberOfClassesLabel.setText(nC + " class" + (nC == 1 ? "" : "es"));
		}
	}
	
	/**
	 * Reset the frame's display elements to a valid setup such that
	 * the whole program can be launched once again.
	 */
	private void reset() {
        // Only dbM and distanceMeasure are cleared before customizedInit builds a new empty
        // maintenance object and resets fields and panels; query lists, ranks and imageClassDBM
        // keep their values.
        dbM = null;
        distanceMeasure = null;
		customizedInit();
	}

	/**
	 * Set up the initial state of the viewer
	 */
	private void customizedInit() {
		try {
			// Puts the frame into its pre-load state and is used by both the constructor and
			// reset. It sets the title, prints the banner, creates dbM with a null argument,
			// copies the directory properties into the fields and hides every panel that needs
			// loaded data. The whole body is wrapped so that a failure is printed instead of
			// aborting construction.
			setTitle("Slice Detector ("+version+")");

			//Header
			System.out.println(
                    " __  __        _ _        " + "\n"
                    + "|  \\/  |___ __| (_)__ ___     Slice" + "\n"
                    + "| |\\/| / -_) _` | / _/ _ \\    Detector" + "\n"
                    + "|_|  |_\\___\\__,_|_\\__\\___/    Version "+version+"\n");
			
			// init dbintf
			dbM = new DBMaintenance<>(null);
			//set up the field textfields
			initialDirectoryFormattedTextField.setText(properties.getProperty("openDir"));
			// A missing key yields null, and setText(null) leaves the field empty.
			queryFormattedTextField.setText(properties.getProperty("imageDir"));
			//set up the dicom/arff radiobuttons
			dicomParseRadioButtonItemStateChanged(null);
			//set up panels
			propsPanel.setVisible(false);
			// All navigation panels start hidden; browsing a query file, a similarity query,
			// Initialize and a displayed prediction each show theirs.
			upDownPanel.setVisible(false);
			resUpDownPanel.setVisible(false);
			svrUpDownPanel.setVisible(false);
			svrResUpDownPanel.setVisible(false);
			// The Vico fields start from the Viewer's static directories, which
			// vicoButtonActionPerformed writes back before launching it.
			imageDirectoryTextField.setText(Viewer.IMGDIRECTORY);
			dataDirectoryTextField.setText(Viewer.DATADIRECTORY);
			plotDirectoryTextField.setText(Viewer.PLOTDIRECTORY);
			
		} catch (Exception e) {
			System.err.println("e: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The main method to launch the frame.
	 * 
	 * @param args
	 *            ignored.
	 */
	public static void main(String args[]) {
		// The frame is built and shown on the event dispatch thread, where Swing components are
		// meant to be created.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new SliceDetector().setVisible(true);
			}
		});
	}

	// Variables declaration - do not modify
	private JCheckBox addDBCheckBox;
	private JRadioButton arffRadioButton;
	private JButton browseDBButton;
	private JButton browseQueryButton;
	private JLabel dataDirectoryLabel;
	private JTextField dataDirectoryTextField;
	private ButtonGroup dbInputButtonGroup;
	private JPanel dbLoadPanel;
	private JRadioButton dicomParseRadioButton;
	private JButton downButton;
	private JLabel featureTypeLabel;
	private JPanel featureTypePanel;
	private JComboBox featureType_ComboBox;
	private JLabel height4RankLabel, heightLabel;
	private JPanel heightRegressionPanel;
	private JLabel imageDirectoryLabel;
	private JTextField imageDirectoryTextField;
	private JLabel imageNrLabel;
	private JTextField imageNrTextField;
	private JFormattedTextField initialDirectoryFormattedTextField;
	/**
	 * Read when Predict is clicked, so toggling it between predictions switches between the
	 * trained model and leave-one-out.
	 */
	private JCheckBox looCheckBox;
	private JLabel numberOfClassesLabel;
	private JPanel orderingPanel;
	private JLabel plotDirectoryLabel;
	private JTextField plotDirectoryTextField;
	/**
	 * Its enabled state is set by Initialize, by the training worker's done() and by the predict
	 * handler's own checks.
	 */
	private JButton predictionButton;
	private JLabel propsLabel;
	private JPanel propsPanel;
	private JFormattedTextField queryFormattedTextField;
	private JLabel queryHeightLabel;
	private JLabel queryImageLabel;
	private JPanel queryPanel;
	private JLabel queryResultImageLabel;
	private JPanel queryResultPanel;
	private JTabbedPane queryTabbedPane;
	private JLabel rankLabel;
	private JTextField rankTextField;
	private JButton resDownButton;
	private JButton resUpButton;
	private JPanel resUpDownPanel;
	private JButton resetButton;
	private JButton sampleButton;
	private JTextField sampleSizeTextField;
	private JPanel samplingPanel;
	private JPanel selectQueryPanel;
	private JButton similarityQueryButton;
	private JButton sortInputButton, svrDownButton;
	private JButton svrTrainButton;
	private JRadioButton svrModelRadioButton;
	private JLabel svrQueryImageLabel;
	private JLabel svrQueryResultImageLabel;
	private JPanel svrQueryResultPanel;
	private JLabel svrRankLabel;
	private JTextField svrRankTextField;
	private JButton svrResDownButton;
	private JButton svrResUpButton;
	private JPanel svrResUpDownPanel;
	private JPanel svrSelectQueryPanel;
	private JButton svrInitQueryButton;
	private JButton svrUpButton;
	private JPanel svrUpDownPanel;
	private JButton upButton;
	private JPanel upDownPanel;
	private JButton vicoButton;
	private JPanel vicoPanel;

	
}
