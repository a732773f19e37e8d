/*
 * Shows a Swing form that gathers settings for building a metric tree index, checks them, and then
 * builds either an MTree or a SpillTree over the database held by a DBMaintenance. The constructor
 * calls initComponents and hides the tau/rho panel unless spill-tree mode is chosen. Pressing
 * Index writes the split and re-center flags into static fields of MTree and SpillTree. It then
 * reads the database, opens a wait window and builds the tree in a SwingWorker. When the worker is
 * done it closes the wait window, reports the elapsed time, passes the tree to the DBMaintenance
 * through setDb and disposes this form.
 */
package ir.brarezo.medico.util;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.mtree.MTree;
import dm.data.database.mtree.SpillTree;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.tools.Zeit;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * T is the object type of the DBMaintenance database; the form holds the settings only until the
 * built index is handed back.
 */
public class MTreeOptions<T extends DataObject> extends JFrame {

		/**
		 * Chooses between SpillTree and MTree construction and decides whether tau and rho are
		 * read and checked; it is set after initComponents, so the generated form never reads it.
		 */
		private boolean isSpillTree = false;

		/**
		 * Supplies the database to index and receives the finished index through setDb in the
		 * worker's done().
		 */
		private DBMaintenance<T> dbM;

	/** Creates new form MTreeOptions */
	public MTreeOptions(boolean isSpillTree, DBMaintenance<T> dbM) {
		// Must run first, because the label and panel used below are only created inside
		// initComponents.
		initComponents();
		this.dbM = dbM;
		this.isSpillTree = isSpillTree;
		
		// In spill-tree mode the title and instruction replace the ones set in initComponents;
		// otherwise those stay as they are.
		if (isSpillTree) {
			setTitle("Spill-Tree options");
			instructionLabel.setText("Please select your Spill-Tree parameters");
		}
		else {
			// The tau and rho fields still exist while hidden, but the Index handler reads them
			// only when isSpillTree is true.
			spillTreePanel.setVisible(false);
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// Holds the auto binding made below; the binding has no effect until bindingGroup.bind()
		// runs near the end of this method.
		bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

		groupingPanel = new JPanel();
		maximumLeafSizeLabel = new JLabel();
		maximumLeafSizeTextField = new JTextField();
		exactSplitCheckBox = new JCheckBox();
		reCenterCheckBox = new JCheckBox();
		centerApproxComboBox = new JComboBox();
		spillTreePanel = new JPanel();
		tauLabel = new JLabel();
		rhoTextField = new JTextField();
		rhoLabel = new JLabel();
		tauTextField = new JTextField();
		fractionalCheckBox = new JCheckBox();
		instructionLabel = new JLabel();
		buttonPanel = new JPanel();
		indexButton = new JButton();
		cancelButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// The constructor overrides this title only in spill-tree mode.
		setTitle("X-Tree Options");
		setAlwaysOnTop(true);

		maximumLeafSizeLabel.setText("leafSize:");

		maximumLeafSizeTextField.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		// Default leaf size 50 passes the positive-integer check in the Index handler.
		maximumLeafSizeTextField.setText("50");

		exactSplitCheckBox.setText("exact split");
		exactSplitCheckBox.setToolTipText("<html>\nAre overflowing spheres to be split optimally?<br>\n<i>Attention:</i> Takes a lot longer than an approximation.\n</html>");

		reCenterCheckBox.setText("re-center after split");

		// READ_WRITE keeps the combo box's enabled state and the check box's selected state in
		// sync both ways, so unticking re-center greys out the strategy choice.
		org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, centerApproxComboBox, org.jdesktop.beansbinding.ELProperty.create("${enabled}"), reCenterCheckBox, org.jdesktop.beansbinding.BeanProperty.create("selected"));
		bindingGroup.addBinding(binding);

		// The selected position becomes reCenterOption: 0 for mean, 1 for MBR, 2 for exact.
		centerApproxComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Mean approximation", "MBR approximation", "exact"}));
		centerApproxComboBox.setToolTipText("Select re-centering strategy.");

		tauLabel.setText("tau:");

		rhoTextField.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		// Default 0.7 lies inside the accepted rho range, which runs from 0.5 up to but not
		// including 1.
		rhoTextField.setText("0.7");
		rhoTextField.setToolTipText("Fanout parameter: maximal fraction of elements allowed to be passed to the same child by the fathering node");

		rhoLabel.setText("rho:");

		tauTextField.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		// Default 0.2 passes the tau check even with fractional ticked, since that check needs 0
		// <= tau < 1.
		tauTextField.setText("0.2");
		tauTextField.setToolTipText("An object is saved redundantly whenever its distance to the separating split-hyperplane is lower than tau.");

		// Ticked by default, which caps tau below 1 unless the user unticks it.
		fractionalCheckBox.setSelected(true);
		fractionalCheckBox.setText("fractional");
		fractionalCheckBox.setToolTipText("If checked, tau is the fraction of the pivot element's distance to the separating split-hyperplane.");

		// Puts the tau row above the rho row, with the fractional box to their right.
		javax.swing.GroupLayout spillTreePanelLayout = new javax.swing.GroupLayout(spillTreePanel);
		spillTreePanel.setLayout(spillTreePanelLayout);
		spillTreePanelLayout.setHorizontalGroup(
			spillTreePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, spillTreePanelLayout.createSequentialGroup()
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(spillTreePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(spillTreePanelLayout.createSequentialGroup()
						.addComponent(tauLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(tauTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, spillTreePanelLayout.createSequentialGroup()
						.addComponent(rhoLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(rhoTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(fractionalCheckBox)
				.addContainerGap())
		);
		spillTreePanelLayout.setVerticalGroup(
			spillTreePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(spillTreePanelLayout.createSequentialGroup()
				.addGroup(spillTreePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(tauTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(tauLabel)
					.addComponent(fractionalCheckBox))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(spillTreePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(rhoTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(rhoLabel))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// The spill-tree panel sits inside this panel; GroupLayout by default gives no space to
		// invisible components, so hiding it shrinks the form.
		javax.swing.GroupLayout groupingPanelLayout = new javax.swing.GroupLayout(groupingPanel);
		groupingPanel.setLayout(groupingPanelLayout);
		groupingPanelLayout.setHorizontalGroup(
			groupingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(groupingPanelLayout.createSequentialGroup()
				.addGroup(groupingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(groupingPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(groupingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(exactSplitCheckBox)
							.addGroup(groupingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
								.addGroup(groupingPanelLayout.createSequentialGroup()
									.addGap(21, 21, 21)
									.addComponent(centerApproxComboBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addComponent(reCenterCheckBox, javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(groupingPanelLayout.createSequentialGroup()
									.addComponent(maximumLeafSizeLabel)
									.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
									.addComponent(maximumLeafSizeTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)))))
					.addComponent(spillTreePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		groupingPanelLayout.setVerticalGroup(
			groupingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(groupingPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupingPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(maximumLeafSizeTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(maximumLeafSizeLabel))
				.addGap(7, 7, 7)
				.addComponent(exactSplitCheckBox)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(reCenterCheckBox)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(centerApproxComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(11, 11, 11)
				.addComponent(spillTreePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		instructionLabel.setText("Please select your M-Tree parameters");

		indexButton.setText("Index");
		// Forwards clicks to indexButtonActionPerformed, which does all validation and starts
		// indexing.
		indexButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				indexButtonActionPerformed(evt);
			}
		});

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout buttonPanelLayout = new javax.swing.GroupLayout(buttonPanel);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanelLayout.setHorizontalGroup(
			buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(buttonPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(indexButton, javax.swing.GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE)
					.addComponent(cancelButton))
				.addContainerGap())
		);
		buttonPanelLayout.setVerticalGroup(
			buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(buttonPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(indexButton)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(cancelButton)
				.addContainerGap())
		);

		// Places the settings panel and the button column side by side under the instruction
		// label.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGap(22, 22, 22)
						.addComponent(groupingPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(buttonPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addGroup(layout.createSequentialGroup()
						.addGap(51, 51, 51)
						.addComponent(instructionLabel)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addGap(18, 18, 18)
				.addComponent(instructionLabel)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(groupingPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addGroup(layout.createSequentialGroup()
						.addGap(73, 73, 73)
						.addComponent(buttonPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
				.addGap(39, 39, 39))
		);

		// Activates the binding only after both bound components are fully set up.
		bindingGroup.bind();

		// Sizes the window to the preferred sizes of the laid-out components.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		// Closes the form the same way the close box does (DISPOSE_ON_CLOSE); no static tree flags
		// are touched on this path.
		dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

private void indexButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_indexButtonActionPerformed
	// initializePositiveInteger returns -1 after it has already shown its own format dialog, so
	// that case returns without a second message. A parsed 0 or other negative number reaches the
	// next branch: for example "0" gives the "> 0" error.
	int leafSize = initializePositiveInteger(maximumLeafSizeTextField);
	if (leafSize == -1)return;
	else if (leafSize <= 0) {
		JOptionPane.showMessageDialog(null,  "\""+maximumLeafSizeTextField.getText()+"\" is not a correct Intger > 0.", "No correct Integer", JOptionPane.ERROR_MESSAGE);
		return;
	}
	
	boolean reCenter = reCenterCheckBox.isSelected();
	// Stays 0 when re-centering is off; the combo index is only used while the check box is
	// ticked.
	int reCenterOption = 0;
	if (reCenter) {
		reCenterOption = centerApproxComboBox.getSelectedIndex();
	}
	// These static flags are written before tau and rho are checked, so they stay changed even if
	// a later check returns early.
	MTree.RE_CENTER_SPLIT = reCenter;
	
	MTree.EXACT_SPLIT = exactSplitCheckBox.isSelected();
	
	// The -1 values reach the worker in M-Tree mode too, but only the SpillTree constructor takes
	// them.
	double rho = -1, tau = -1;
	if (isSpillTree) {
		// Stored first because the upper bound of the tau check below depends on it.
		SpillTree.USE_FRACTIONAL_TAU = fractionalCheckBox.isSelected();
		try {
			rho = Double.parseDouble(rhoTextField.getText());
		}
		catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null,  "rho=\""+rhoTextField.getText()+"\" is not a correct Double.", "No Double Format", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Accepts 0.5 up to but not including 1: 0.5 and 0.7 pass, 0.49 and 1.0 return.
		if (rho < .5 || rho >= 1.) {
			JOptionPane.showMessageDialog(null, "rho must be in [0.5, 1]", "Wrong Parameter Value", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			tau = Double.parseDouble(tauTextField.getText());
		}
		catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null,  "tau=\""+tauTextField.getText()+"\" is not a correct Double.", "No Double Format", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// With fractional tau the range is 0 <= tau < 1; without it, any non-negative value
		// passes. For example, 1.5 is rejected only when fractional is ticked.
		if (tau < 0 ||
			(SpillTree.USE_FRACTIONAL_TAU && tau >= 1)) {
			JOptionPane.showMessageDialog(null, "tau must be in [0, "+(SpillTree.USE_FRACTIONAL_TAU ? 1 : Integer.MAX_VALUE)+"[", "Wrong Parameter Value", JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
		
	// Only the first object is checked. A multi-instance database is replaced by the one resolveDB
	// returns before the feature-vector check.
	Database db = dbM.getDB();
	if (db.objectIterator().next() instanceof MultiInstanceObject) {
		db = (Database)MultiInstanceObject.resolveDB(db);
	}
	// Indexing goes ahead only if the first object is a FeatureVector; otherwise the dialog names
	// its class.
	if (!(db.objectIterator().next() instanceof FeatureVector)) {
		JOptionPane.showMessageDialog(null, "\""+db.objectIterator().next().getClass().getName()+"\" objects cannot be indexed in a"+(isSpillTree ? " Spill-Tree" : "n M-Tree"), "Database cannot be indexed.", JOptionPane.ERROR_MESSAGE);
		return;
	}
	
	// Separate always-on-top window shown for the whole time the worker runs; only done() disposes
	// it.
	final JFrame loadingDBFrame = new JFrame();
	// Overridden below by DO_NOTHING_ON_CLOSE, so the user cannot close the wait window while
	// indexing.
	loadingDBFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	JLabel dbWaitingInstructionsLabel = new JLabel("Please wait until the database is indexed");
	javax.swing.GroupLayout loadingDBFrameLayout = new javax.swing.GroupLayout(loadingDBFrame.getContentPane());
	loadingDBFrame.getContentPane().setLayout(loadingDBFrameLayout);
	loadingDBFrameLayout.setHorizontalGroup(
		loadingDBFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addGroup(loadingDBFrameLayout.createSequentialGroup()
			.addGap(40, 40, 40)
			.addComponent(dbWaitingInstructionsLabel)
			.addContainerGap(48, Short.MAX_VALUE))
	);
	loadingDBFrameLayout.setVerticalGroup(
		loadingDBFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addGroup(loadingDBFrameLayout.createSequentialGroup()
			.addGap(30, 30, 30)
			.addComponent(dbWaitingInstructionsLabel)
			.addContainerGap(30, Short.MAX_VALUE))
	);
	loadingDBFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
	loadingDBFrame.setAlwaysOnTop(true);
	loadingDBFrame.pack();
	loadingDBFrame.setVisible(true);
	
	// Locals are copied into final variables so the anonymous SwingWorker can capture them;
	// finalMTOs lets done() dispose this form.
	final Database finalDB = db;
	final MTreeOptions finalMTOs = this;
	final DBMaintenance<T> finalDBM = dbM;
	final int finalReCenterOption = reCenterOption;
	final int finalLeafSize = leafSize;
	final double finalTau = tau;
	final double finalRho = rho;
	// doInBackground builds the tree on a worker thread, and done() runs on the event dispatch
	// thread once it finishes.
	SwingWorker<MTree<?>, ?> worker = new SwingWorker<MTree<?>, Object>() {
		
		// Set by doInBackground when construction fails; done() reads it to skip the success path.
		private boolean exceptionThrown = false;
		
		// Created when the worker is constructed, just before execute(), so the reported time
		// covers scheduling plus indexing.
		private Date seit = new Date();
		
		@SuppressWarnings("unchecked")
		@Override
		protected MTree<?> doInBackground() throws Exception {
			// Stays null if construction throws. Because the exception is caught here, get() then
			// returns null rather than throwing ExecutionException.
			MTree<?> index = null;
			try {
				if (isSpillTree) {
					// The database is cast to Database<MultiFeatureVectorWrapper>. SpillTree gets
					// tau and rho, while MTree instead takes the database's own distance measure.
					index = new SpillTree<MultiFeatureVectorWrapper>((Database<MultiFeatureVectorWrapper>) finalDB, finalLeafSize, finalReCenterOption, finalTau, finalRho);
				}
				else {
					index = new MTree<MultiFeatureVectorWrapper>((Database<MultiFeatureVectorWrapper>) finalDB, finalLeafSize, finalReCenterOption, finalDB.getDistanceMeasure());
				}
			}
			catch(Exception ex) {
				// Shown straight from the worker thread; the stack trace also goes to standard
				// error.
				JOptionPane.showMessageDialog(null, (isSpillTree ? "Spill-Tree" : "M-Tree")+" indexing caused Exception:\n" + ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
				exceptionThrown = true;
			}
			return index;
		}
		
		@Override
		protected void done() {
			// Closed first so the wait window goes away on every path, including failure.
			loadingDBFrame.dispose();
			
			// After a failure this form stays open, so the user can change the settings and try
			// again.
			if (exceptionThrown) return;
			
			assert dbM != null : "still running? " + getState();
			// Zeit.wieLange turns the start time seit into the elapsed-time text; the message
			// comes before get() is called.
			JOptionPane.showMessageDialog(null, (isSpillTree ? "Spill-Tree" : "M-Tree")+" indexing took " + Zeit.wieLange(seit), "Indexing Finished", JOptionPane.INFORMATION_MESSAGE);
			MTree<?> index;
			try {
				// done() runs only after doInBackground has finished, so get() returns the result
				// at once.
				index = get();
			} catch (InterruptedException e) {
				JOptionPane.showMessageDialog(null, "InterruptedException thrown at "+(isSpillTree ? "Spill-Tree" : "M-Tree")+" indexing:\n\t\"" + e.getMessage()+"\"", "InterruptedException", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (ExecutionException e) {
				JOptionPane.showMessageDialog(null, "ExecutionException thrown at "+(isSpillTree ? "Spill-Tree" : "M-Tree")+" indexing:\n\t\"" + e.getMessage()+"\"", "ExecutionException", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The built tree is handed to DBMaintenance as its new database, replacing the one
			// read by getDB().
			finalDBM.setDb((Database<T>) index);
			
			// The options form closes only after the index has been handed over.
			finalMTOs.dispose();
		}
	};
	// Schedules the worker and returns at once; everything after validation happens in
	// doInBackground and done().
	worker.execute();
}//GEN-LAST:event_indexButtonActionPerformed
	
	/**
	 * Returns the parsed number as it is, including zero or negatives, or -1 after showing an
	 * error dialog when the text is not an integer. A typed "-1" therefore looks the same to the
	 * caller as a format error.
	 */
	private int initializePositiveInteger(JTextField tf) {
		int returnValue = 0;
		try {
			returnValue = Integer.parseInt(tf.getText());
		}
		catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null,  "\""+tf.getText()+"\" is not a correct Integer.", "No Integer Format", JOptionPane.ERROR_MESSAGE);
			returnValue = -1;
		}
		return returnValue;
	}
	
    /**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
        // Builds the form in M-Tree mode on the event dispatch thread with no DBMaintenance
        // attached.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new MTreeOptions(false, null).setVisible(true);
            }
        });
    }
	
	// Variables declaration//GEN-BEGIN:variables
	private JPanel buttonPanel;
	private JButton cancelButton;
	/**
	 * Its selected index is passed to the tree constructors as the re-center option.
	 */
	private JComboBox centerApproxComboBox;
	private JCheckBox exactSplitCheckBox;
	private JCheckBox fractionalCheckBox;
	private JPanel groupingPanel;
	private JButton indexButton;
	private JLabel instructionLabel;
	private JLabel maximumLeafSizeLabel;
	private JTextField maximumLeafSizeTextField;
	private JCheckBox reCenterCheckBox;
	private JLabel rhoLabel;
	private JTextField rhoTextField;
	private JPanel spillTreePanel;
	private JLabel tauLabel;
	private JTextField tauTextField;
	/**
	 * Owns the auto binding between the re-center check box and the strategy combo box.
	 */
	private org.jdesktop.beansbinding.BindingGroup bindingGroup;
	// End of variables declaration//GEN-END:variables
}
