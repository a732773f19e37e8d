/*
 * Shows a Swing form that reads tree parameters (m, M, minFanout and, in X-Tree mode, maxOverlap),
 * checks them, and builds an XtreeDB index from the database held by a DBMaintenance. The
 * constructor builds the widgets and then adapts them for R*-Tree mode, which uses the same
 * XtreeDB class with maxOverlap fixed at 1. Pressing Index runs indexButtonActionPerformed. It
 * validates each field through initializePositiveInteger, resolves the database and creates the
 * empty index. A SwingWorker then inserts every object off the event thread while a wait frame is
 * shown. On success, done() hands the filled index to DBMaintenance.setDb and closes the form.
 */
package ir.brarezo.medico.util;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.XtreeDB;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.tools.Zeit;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
 * Raw Database, Iterator, SwingWorker and XTreeOptions types are used below, so unchecked and
 * rawtypes warnings are suppressed.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class XTreeOptions<T extends DataObject> extends JFrame {
	// Selects R*-Tree mode: the maxOverlap row is hidden, titles and messages say R*-Tree, and
	// maxO is fixed at 1 instead of parsed.
	private boolean isRTree = false;
	/** the DatabaseMaintenanceFrame providing the database to be indexed */
	private DBMaintenance<T> dbM;

	/**
	 * Creates new form XTreeOptions
	 */
	public XTreeOptions(boolean isRTree, DBMaintenance<T> dbM) {
		// Must run first: the labels and fields are null until initComponents creates them. The
		// setTitle below then replaces the "X-Tree Options" title set there.
		initComponents();
		this.dbM=dbM;
		this.isRTree = isRTree;
		if (isRTree) {
			// In R*-Tree mode the maxOverlap text is never read, so its row is hidden along with
			// its label.
			this.maxOverlapLabel.setVisible(false);
			this.maxOverlapTextField.setVisible(false);
			this.setTitle("R*-Tree options");
			this.instructionLabel.setText("Please select your R*-Tree parameters");
		}
	}

	// Creates and lays out all widgets. The default values M=50, m=20 and minFanout=10 pass the
	// checks in indexButtonActionPerformed, because 20 ≤ 50/2 = 25.
	private void initComponents() {
		groupingPanel = new JPanel();
		mLabel = new JLabel();
		MLabel = new JLabel();
		minFanoutLabel = new JLabel();
		MTextField = new JTextField();
		mTextField = new JTextField();
		minFanoutTextField = new JTextField();
		maxOverlapLabel = new JLabel();
		maxOverlapTextField = new JTextField();
		instructionLabel = new JLabel();
		indexButton = new JButton();
		cancelButton = new JButton();

		// Closing this window only disposes it; the application keeps running.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("X-Tree Options");
		setAlwaysOnTop(true);

		mLabel.setText("m:");

		MLabel.setText("M:");

		minFanoutLabel.setText("minFanout:");

		MTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		MTextField.setText("50");

		mTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		mTextField.setText("20");

		minFanoutTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		minFanoutTextField.setText("10");

		maxOverlapLabel.setText("maxOverlap:");

		maxOverlapTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		maxOverlapTextField.setText("0.1");

		// Horizontal layout: the M, m and minFanout labels form a right-aligned column with
		// 38-pixel fields beside them, and the maxOverlap label and field follow in their own row.
		GroupLayout groupingPanelLayout = new GroupLayout(groupingPanel);
		groupingPanel.setLayout(groupingPanelLayout);
		groupingPanelLayout
				.setHorizontalGroup(groupingPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								groupingPanelLayout
										.createSequentialGroup()
										.addGroup(
												groupingPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																groupingPanelLayout
																		.createSequentialGroup()
																		.addGap(18,
																				18,
																				18)
																		.addGroup(
																				groupingPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.TRAILING)
																						.addComponent(
																								MLabel)
																						.addComponent(
																								mLabel)
																						.addComponent(
																								minFanoutLabel))
																		.addGap(18,
																				18,
																				18)
																		.addGroup(
																				groupingPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								minFanoutTextField,
																								GroupLayout.PREFERRED_SIZE,
																								38,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								MTextField,
																								GroupLayout.PREFERRED_SIZE,
																								38,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								mTextField,
																								GroupLayout.PREFERRED_SIZE,
																								38,
																								GroupLayout.PREFERRED_SIZE)))
														.addGroup(
																groupingPanelLayout
																		.createSequentialGroup()
																		.addContainerGap()
																		.addComponent(
																				maxOverlapLabel)
																		.addGap(18,
																				18,
																				18)
																		.addComponent(
																				maxOverlapTextField,
																				GroupLayout.PREFERRED_SIZE,
																				38,
																				GroupLayout.PREFERRED_SIZE)))
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		// Vertical layout: each label shares a baseline with its field, and the rows stack as M,
		// m, minFanout, maxOverlap with 32 pixels below.
		groupingPanelLayout
				.setVerticalGroup(groupingPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								groupingPanelLayout
										.createSequentialGroup()
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addGroup(
												groupingPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																MTextField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(MLabel))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												groupingPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																mTextField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(mLabel))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												groupingPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																minFanoutTextField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																minFanoutLabel))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												groupingPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																maxOverlapTextField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																maxOverlapLabel))
										.addGap(32, 32, 32)));

		// The constructor replaces this text in R*-Tree mode.
		instructionLabel.setText("Please select your X-Tree parameters");

		indexButton.setText("Index");
		indexButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				indexButtonActionPerformed(evt);
			}
		});

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		// Content pane: the instruction label on top, the parameter panel below it, and the Index
		// and Cancel buttons stacked to the panel's right.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addGap(29, 29, 29).addGroup(
						layout.createParallelGroup(
								GroupLayout.Alignment.TRAILING)
								.addComponent(instructionLabel).addGroup(
										layout
												.createSequentialGroup()
												.addComponent(groupingPanel,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addGap(28, 28, 28)
												.addGroup(
														layout
																.createParallelGroup(
																		GroupLayout.Alignment.LEADING)
																.addComponent(
																		indexButton,
																		GroupLayout.DEFAULT_SIZE,
																		67,
																		Short.MAX_VALUE)
																.addComponent(
																		cancelButton))))
						.addContainerGap(75, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap(18,
						Short.MAX_VALUE).addComponent(instructionLabel)
						.addPreferredGap(
								LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								layout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(groupingPanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGroup(
												layout
														.createSequentialGroup()
														.addGap(33,33,33)
														.addComponent(
																indexButton)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(
																cancelButton)))

		));

		pack();
	}

	// Variables declaration - do not modify
	private javax.swing.JLabel MLabel;
	private javax.swing.JTextField MTextField;
	private javax.swing.JButton cancelButton;
	private javax.swing.JPanel groupingPanel;
	private javax.swing.JButton indexButton;
	private javax.swing.JLabel instructionLabel;
	private javax.swing.JLabel mLabel;
	private javax.swing.JTextField mTextField;
	private javax.swing.JLabel maxOverlapLabel;
	private javax.swing.JTextField maxOverlapTextField;
	private javax.swing.JLabel minFanoutLabel;
	private javax.swing.JTextField minFanoutTextField;
	// End of variables declaration

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Closes the form without touching the DBMaintenance database.
		dispose();
	}

	// Checks the fields in the order m, M, m against M, minFanout and maxOverlap. Any failure
	// shows a dialog and returns before an index is built, so the database in dbM stays unchanged.
	private void indexButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// The name is read by initializePositiveInteger for its message, for example "m=-3 must be
		// > 0".
		this.mTextField.setName("m");
		int m = initializePositiveInteger(this.mTextField);
		if (m == -1)
			return;
		this.MTextField.setName("M");
		int M = initializePositiveInteger(this.MTextField);
		if (M == -1)
			return;
		// now M and m are correct integers
		if (m > M / 2 || m < 1) {
			// M / 2 is integer division, so M=50 and M=51 both allow m up to 25, and M=1 rejects
			// every m. m < 1 cannot hold here, since values ≤ 0 were already rejected.
			JOptionPane.showMessageDialog(null, "m=" + m
					+ " must be in {1;M/2=" + (M / 2) + "}.",
					"m too large", JOptionPane.ERROR_MESSAGE);
			return;
		}
		this.minFanoutTextField.setName("minFanout");
		// minFanout is only required to be positive; it is not compared with m or M.
		int minF = initializePositiveInteger(this.minFanoutTextField);
		if (minF == -1)
			return;
		double maxO;
		if (isRTree) {
			maxO = 1;
		} else {
			try {
				// Only the format is checked; any parsed value such as 0.1 or 2.5 goes to XtreeDB
				// unchanged.
				maxO = Double.parseDouble(this.maxOverlapTextField.getText());
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(null, "\""
						+ this.maxOverlapTextField.getText()
						+ "\" is not a correct Double.",
						"No Double Format", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		/* get database */
		Database index = null;
		Database db = dbM.getDB();
		
		// The class of the first object decides how the whole database is treated. A
		// multi-instance database is replaced by the result of MultiInstanceObject.resolveDB, and
		// only that result is checked and indexed.
		if (db.objectIterator().next() instanceof MultiInstanceObject) {
			/* resolve the db */
			db = (Database) MultiInstanceObject.resolveDB(db);
		}
		
		// Each check calls objectIterator() again, so next() reads the first object every time
		// rather than advancing.
		if (!(db.objectIterator().next() instanceof FeatureVector)) {
			JOptionPane.showMessageDialog(null, "\""
					+ db.objectIterator().next().getClass().getName()
					+ "\" objects cannot be indexed in an "
					+ (isRTree ? "R*-Tree" : "X-Tree"), "Database cannot be indexed.",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The index dimension is the length of the first feature vector's values array.
		int dim = ((FeatureVector)db.objectIterator().next()).values.length;
		
		try {
			// Argument order is m, M, dim, maxO, minF. An IOException here ends the action before
			// the wait frame is created.
			index = new XtreeDB(m, M, dim,
					maxO, minF, db.getDistanceMeasure());
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(null, (isRTree ? "R*-Tree" : "X-Tree") + " could not be indexed:\n\t'"
					+ ex.getMessage() + "'", "IOException",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The wait frame is built on the event thread before the worker starts. The EXIT_ON_CLOSE
		// set next is overwritten by DO_NOTHING_ON_CLOSE below, so the user cannot close it and
		// only done() disposes it.
		JFrame loadingDBFrame = new JFrame();
		loadingDBFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		JLabel dbWaitingInstructionsLabel = new JLabel(
				"Please wait until the database is indexed");
		// Layout Stuff
		javax.swing.GroupLayout loadingDBFrameLayout = new GroupLayout(
				loadingDBFrame.getContentPane());
		loadingDBFrame.getContentPane().setLayout(loadingDBFrameLayout);
		loadingDBFrameLayout.setHorizontalGroup(loadingDBFrameLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						loadingDBFrameLayout.createSequentialGroup().addGap(40,
								40, 40).addComponent(dbWaitingInstructionsLabel)
								.addContainerGap(48, Short.MAX_VALUE))
		);
		loadingDBFrameLayout.setVerticalGroup(loadingDBFrameLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						loadingDBFrameLayout.createSequentialGroup().addGap(30,
								30, 30).addComponent(dbWaitingInstructionsLabel)
								.addContainerGap(30, Short.MAX_VALUE))
		);

		loadingDBFrame.setAlwaysOnTop(true);
		loadingDBFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		loadingDBFrame.pack();
		loadingDBFrame.setVisible(true);

		// The anonymous SwingWorker can only capture final locals, hence these copies.
		final Database finalDB = db;
		final Database finalIndex = index;
		final XTreeOptions finalXTOs = this;
		final DBMaintenance<T> finalDBM = dbM;
		final SwingWorker indexWorker = new SwingWorker() {
			// Carries failure from doInBackground to done(), since both paths return null.
			private boolean exceptionThrown = false;
			// Set when the worker is constructed, just before execute(), so done() reports roughly
			// the full insertion time through Zeit.wieLange.
			private Date seit = new Date();

			// Runs on a worker thread and inserts the objects of finalDB into finalIndex one at a
			// time, in iterator order.
			protected Object doInBackground() throws Exception {
				try {
					loadingDBFrame.toFront();
					loadingDBFrame.requestFocus();
					/* build index */
					Iterator it = finalDB.objectIterator();
					while (it.hasNext()) {
						finalIndex.insert((DataObject) it.next());
					}
					return null;
				} catch (Exception ex) {
					// On any exception the partly filled index is kept out of dbM. The dialog
					// reports the message, the stack trace is printed, and the flag stops done()
					// from installing the index.
					JOptionPane.showMessageDialog(
							null,
							(isRTree ? "R*-Tree" : "X-Tree") + " indexing caused Exception:\n"
									+ ex.getMessage(), "Exception",
							JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
					exceptionThrown = true;
				}
				return null;
			}

			// Runs on the event thread after doInBackground returns and always removes the wait
			// frame. On success it installs the index and closes the form; after a failure the
			// form stays open for another attempt.
			protected void done() {
				loadingDBFrame.dispose();
				if (!exceptionThrown) {
					// Only evaluated when assertions are enabled.
					assert finalXTOs.dbM != null : "still running? " + getState();

					JOptionPane.showMessageDialog(null, (isRTree ? "R*-Tree" : "X-Tree")
							+ " indexing took " + Zeit.wieLange(seit),
							"Indexing Finished",
							JOptionPane.INFORMATION_MESSAGE);
					finalDBM.setDb(finalIndex);
					finalXTOs.dispose();
				}
			}
		};
		// execute() returns immediately, so the action handler finishes while indexing continues
		// in the background.
		indexWorker.execute();
	}

	/**
	 * Parses the text of the given TextField as a positive integer and shows
	 * an error dialog if that fails.
	 * 
	 * @param tf the TextField to read
	 * @return the integer initialized from the TextField's String or -1 if it
	 *         is not a positive integer.
	 */
	private int initializePositiveInteger(final JTextField tf) {
		// -1 works as the failure marker because every accepted value is greater than 0. parseInt
		// rejects surrounding spaces such as " 5" but accepts "007" as 7.
		int res;
		try {
			res = Integer.parseInt(tf.getText());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null, "\"" + tf.getText()
					+ "\" is not a correct Integer.", "No Integer Format",
					JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		if (res <= 0) {
			// The field name comes from setName in the caller, for example "M=0 must be > 0".
			JOptionPane.showMessageDialog(null, tf.getName() + "=" + res
					+ " must be > 0", "No Positive Integer",
					JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		return res;
	}

	// Opens the form in X-Tree mode with no DBMaintenance, created on the event dispatch thread
	// through invokeLater.
	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new XTreeOptions(false, null).setVisible(true);
			}
		});
	}
}
