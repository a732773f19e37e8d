/*
 * Shows a small always-on-top window that collects parameters for an SS-tree index and builds that
 * index from the database held by a DBMaintenance object. The integer fields are checked first,
 * and then the database's first object is checked. A SwingWorker then inserts every object into a
 * new SSTree off the event thread, optionally shrinks and slims the tree down, and in done()
 * replaces the maintained database with the finished index. While the worker runs, a separate
 * waiting window stays open, and the options window is disposed only after the index has been
 * stored.
 */
package ir.brarezo.medico.util;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.sstree.SSTree;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.tools.Zeit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

/**
 * Options window for one indexing run; the type parameter ties it to the DBMaintenance whose
 * database it reads and replaces.
 */
public class SSTreeOptions<T extends DataObject> extends JFrame {

    /**
     * Source of the database to index and target for the finished SSTree; read when Index is
     * pressed and written only when indexing succeeds.
     */
    private DBMaintenance<T> dbM;

    private JLabel MLabel;
    private JTextField MTextField;
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JPanel groupingPanel;
    private JButton indexButton;
    private JLabel instructionLabel;
    private JLabel iterationsLabel;
    private JPanel iterationsPanel;
    private JTextField iterationsTextField;
    private JLabel mLabel;
    private JTextField mTextField;
    private JCheckBox shrinkCheckBox;
    private JCheckBox slimDownCheckBox;
    /**
     * Holds the enabled/selected binding; it takes effect only once bind() runs at the end of
     * initComponents.
     */
    private BindingGroup bindingGroup;

    /**
     * The components are built before dbM is set; dbM is only used from the button handler, which
     * cannot fire during construction.
     */
    public SSTreeOptions(DBMaintenance<T> dbM) {
        initComponents();
        this.dbM = dbM;
    }

    private void initComponents() {
        bindingGroup = new BindingGroup();

        groupingPanel = new JPanel();
        MLabel = new JLabel();
        MTextField = new JTextField();
        mLabel = new JLabel();
        mTextField = new JTextField();
        shrinkCheckBox = new JCheckBox();
        slimDownCheckBox = new JCheckBox();
        iterationsPanel = new JPanel();
        iterationsTextField = new JTextField();
        iterationsLabel = new JLabel();
        instructionLabel = new JLabel();
        buttonPanel = new JPanel();
        indexButton = new JButton();
        cancelButton = new JButton();

        // Closing the window only disposes it, so the rest of the application keeps running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("X-Tree Options");
        setAlwaysOnTop(true);

        MLabel.setText("M:"); // NOI18N

        MTextField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        // Default M of 50 allows m up to 50/2 = 25, so the default m of 20 passes the range check
        // in indexButtonActionPerformed.
        MTextField.setText("50"); // NOI18N

        mLabel.setText("m:"); // NOI18N

        mTextField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        mTextField.setText("20"); // NOI18N

        shrinkCheckBox.setText("shrink"); // NOI18N

        slimDownCheckBox.setText("slim down"); // NOI18N

        // the iterations field is only enabled while "slim down" is selected
        Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, iterationsTextField, ELProperty.create("${enabled}"), slimDownCheckBox, BeanProperty.create("selected"));
        bindingGroup.addBinding(binding);

        iterationsTextField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        // Default of 2 iterations; this text is still parsed and validated when Index is pressed,
        // even while slim down is unchecked and the field is disabled.
        iterationsTextField.setText("2"); // NOI18N

        iterationsLabel.setText("iterations:"); // NOI18N

        GroupLayout iterationsPanelLayout = new GroupLayout(iterationsPanel);
        iterationsPanel.setLayout(iterationsPanelLayout);
        iterationsPanelLayout.setHorizontalGroup(
                iterationsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, iterationsPanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(iterationsLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(iterationsTextField, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE))
                );
        iterationsPanelLayout.setVerticalGroup(
                iterationsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(iterationsPanelLayout.createSequentialGroup()
                .addGroup(iterationsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(iterationsTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(iterationsLabel)
                )
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
                );

        GroupLayout groupingPanelLayout = new GroupLayout(groupingPanel);
        groupingPanel.setLayout(groupingPanelLayout);
        groupingPanelLayout.setHorizontalGroup(
                groupingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupingPanelLayout.createSequentialGroup()
                .addGroup(groupingPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(iterationsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(groupingPanelLayout.createSequentialGroup()
                .addComponent(mLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mTextField, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE))
                .addGroup(groupingPanelLayout.createSequentialGroup()
                .addComponent(MLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(MTextField, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE))
                .addGroup(groupingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(shrinkCheckBox)
                .addComponent(slimDownCheckBox)))
                .addContainerGap(22, Short.MAX_VALUE))
                );
        groupingPanelLayout.setVerticalGroup(
                groupingPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupingPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(groupingPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(MTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(MLabel))
                .addGap(18, 18, 18)
                .addGroup(groupingPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(mTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(mLabel))
                .addGap(26, 26, 26)
                .addComponent(shrinkCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(slimDownCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(iterationsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(37, Short.MAX_VALUE))
                );

        // Heading label; the layout below places it above the parameter and button panels.
        instructionLabel.setText("Please select your SS-Tree parameters");

        indexButton.setText("Index");
        // Both buttons forward to private handler methods so the action logic stays outside the
        // layout code.
        indexButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                indexButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanelLayout.setHorizontalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(buttonPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                .addComponent(indexButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(cancelButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
        buttonPanelLayout.setVerticalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(buttonPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(indexButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addContainerGap())
                );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addGap(22, 22, 22)
                .addComponent(groupingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createSequentialGroup()
                .addGap(40, 40, 40)
                .addComponent(instructionLabel)))
                .addContainerGap(22, Short.MAX_VALUE))
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(instructionLabel)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(groupingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createSequentialGroup()
                .addGap(67, 67, 67)
                .addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
                );

        // Binding is activated after all components exist, so the iterations field's enabled state
        // follows the checkbox from the moment the window opens.
        bindingGroup.bind();
        // Sizes the window to the preferred sizes computed by the group layouts.
        pack();

    }

    /**
     * Cancel only closes this window; dbM and its database are left untouched.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * Validates the inputs in a fixed order (M, m, the m range, iterations, object type) and
     * returns at the first failure, after an error dialog has been shown. Only after every check
     * passes does it open the waiting window and start the background build.
     */
    private void indexButtonActionPerformed(ActionEvent evt) {
        // The names are set here because initializePositiveInteger puts tf.getName() into its
        // "must be > 0" message.
        mTextField.setName("m");
        MTextField.setName("M");

        // A result of -1 is the helper's failure signal; the helper has already shown the error
        // dialog.
        int M = initializePositiveInteger(MTextField);
        if (M == -1) {
            return;
        }

        int m = initializePositiveInteger(mTextField);
        if (m == -1) {
            return;
        }
        // The bound uses integer division: with M = 50, m may be 1 to 25; with M = 5, M/2 = 2, so
        // m = 3 is rejected; with M = 1, M/2 = 0 and every m is rejected.
        if (m > M / 2 || m < 1) {
            JOptionPane.showMessageDialog(null, "m=" + m + " must be in {1;M/2=" + M / 2 + "}.", "m too large", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Copied into final locals so the anonymous SwingWorker can read them from its background
        // thread.
        final boolean shrink = shrinkCheckBox.isSelected();
        final boolean slimDown = slimDownCheckBox.isSelected();

        iterationsTextField.setName("iterations");
        // Checked regardless of the slim down box, so an invalid value here blocks indexing even
        // when slimming down is off.
        int numIterations = initializePositiveInteger(iterationsTextField);
        if (numIterations == -1) {
            return;
        }

        // Only the first object returned by the iterator decides how the database is treated; the
        // later objects are assumed to be of the same kind.
        Database db = dbM.getDB();
        // Multi-instance databases are first resolved through MultiInstanceObject.resolveDB, and
        // the type check below then applies to the result.
        if (db.objectIterator().next() instanceof MultiInstanceObject) {
            db = MultiInstanceObject.resolveDB(db);
        }

        // The SSTree is built over FeatureVector objects, so any other first object ends the
        // action with its class name shown in the dialog.
        if (!(db.objectIterator().next() instanceof FeatureVector)) {
            JOptionPane.showMessageDialog(null, "\"" + db.objectIterator().next().getClass().getName() + "\" objects cannot be indexed in a SSTree", "Database cannot be indexed.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Waiting window shown for the length of the background build; it is disposed in done()
        // whether or not indexing succeeded.
        final JFrame loadingDBFrame = new JFrame();
        loadingDBFrame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        final javax.swing.JLabel dbWaitingInstructionsLabel = new javax.swing.JLabel("Please wait until the database is indexed");

        GroupLayout loadingDBFrameLayout = new GroupLayout(loadingDBFrame.getContentPane());
        loadingDBFrame.getContentPane().setLayout(loadingDBFrameLayout);
        loadingDBFrameLayout.setHorizontalGroup(
                loadingDBFrameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(loadingDBFrameLayout.createSequentialGroup()
                .addGap(40, 40, 40)
                .addComponent(dbWaitingInstructionsLabel)
                .addContainerGap(48, Short.MAX_VALUE))
                );
        loadingDBFrameLayout.setVerticalGroup(
                loadingDBFrameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(loadingDBFrameLayout.createSequentialGroup()
                .addGap(30, 30, 30)
                .addComponent(dbWaitingInstructionsLabel)
                .addContainerGap(30, Short.MAX_VALUE))
                );

        // This later call replaces the EXIT_ON_CLOSE set above, so the user cannot close the
        // waiting window; only done() closes it.
        loadingDBFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        loadingDBFrame.setAlwaysOnTop(true);
        loadingDBFrame.pack();
        loadingDBFrame.setVisible(true);

        // Final copies of the locals and of this window, so the anonymous worker can capture them.
        final Database finalDB = db;
        final SSTreeOptions finalSSTOs = this;
        final DBMaintenance<T> finalDBM = dbM;
        final int finalm = m;
        final int finalM = M;

        // The tree is built and adjusted in doInBackground off the event thread; done() runs on
        // the event thread and hands the result to dbM.
        new SwingWorker<SSTree, DataObject>() {

            // Set by doInBackground when it catches an exception; done() then skips its success
            // handling, and the options window stays open for another try.
            private boolean exceptionThrown = false;
            // Start time, taken when the worker is constructed just before execute(); done() uses
            // it to report the elapsed time.
            private Date seit = new Date();

            // Builds the tree with the validated m and M, inserts every database object, and then
            // runs shrink and slimDown in that order if selected. On any exception it shows a
            // dialog, sets the flag and returns null instead of rethrowing.
            @Override
            protected SSTree<FeatureVector> doInBackground() throws Exception {
                try {
                    final SSTree<FeatureVector> index = new SSTree<FeatureVector>(finalm, finalM);

                    // The iterator's elements are treated as FeatureVector; only the first object
                    // was checked before the worker started.
                    for (Iterator<FeatureVector> it= finalDB.objectIterator(); it.hasNext();) {
                        // CAREFUL db must contain this type of objects!!!
                            index.insert(it.next());
                    }
                    // Prints the database count next to the tree count so a mismatch after
                    // insertion can be seen on the console.
                    System.out.println("inserted " 
                            + finalDB.getCount() + "=?=" + index.getCount() + " objects.");


                    // Runs on the fully built tree, before any slimming down.
                    if (shrink) {
                        dbWaitingInstructionsLabel.setText(dbWaitingInstructionsLabel.getText() + "\n...done, shrinking SSTree");
                        index.shrink();
                    }

                    // Uses the iterations count, which was already checked to be at least 1.
                    if (slimDown) {
                        dbWaitingInstructionsLabel.setText(dbWaitingInstructionsLabel.getText() + "\n...done, slimming down SSTree");
                        index.slimDown(numIterations);
                    }
                    // Becomes the value that get() returns in done().
                    return index;
                } catch (Exception ex) {
                    // Recorded before the dialog so that done() does not also report success for
                    // this run.
                    exceptionThrown = true;
                    JOptionPane.showMessageDialog(null,
                            "SSTree could not be indexed:\n" + "\t\"" + ex.getMessage() + "\"\n\ttyp: \"" + ex.getClass().getName() + "\"",
                            "Exception",
                            JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                    return null;
                }//end catch
            }//end doInBackground()

            // Runs on the event thread after doInBackground has returned. The waiting window is
            // always closed; the remaining steps run only when no exception was caught.
            @Override
            protected void done() {
                loadingDBFrame.dispose();

                // A false value means doInBackground returned the index it built.
                if (exceptionThrown == false) {
                    assert dbM != null : "still running? " + getState();
                    // The duration dialog comes before get(); get() cannot block here because the
                    // background work has already finished.
                    JOptionPane.showMessageDialog(null,
                            "SSTree indexing took " + Zeit.wieLange(seit),
                            "Indexing Finished",
                            JOptionPane.INFORMATION_MESSAGE);
                    SSTree<FeatureVector> index;
                    try {
                        // Unchecked cast of the worker's raw result type back to the element type
                        // the tree was built with.
                        index = (SSTree<FeatureVector>) get();
                    } catch (InterruptedException ex) {
                        JOptionPane.showMessageDialog(null,
                                "InterruptedException thrown at SSTree indexing:\n" + "\t\"" + ex.getMessage() + "\"",
                                "InterruptedException",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    } catch (ExecutionException ex) {
                        JOptionPane.showMessageDialog(null,
                                "ExecutionException thrown at SSTree indexing:\n" + "\t\"" + ex.getMessage() + "\"",
                                "ExecutionException",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(null,
                                "Exception thrown at SSTree indexing:\n" + "\t\"" + ex.getMessage() + "\"",
                                "Exception",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // The built index becomes the database held by dbM, in place of the one read
                    // in indexButtonActionPerformed.
                    finalDBM.setDb((Database<T>) index);
                    // The options window is closed only after the new index has been stored.
                    finalSSTOs.dispose();
                }//end if exceptionThrown==false
            }//end done()
        }.execute();
    }

    /**
     * Parses the field as a positive int and returns it, or shows an error dialog and returns -1.
     * Because valid results are at least 1, -1 can never be a real value.
     */
    private int initializePositiveInteger(JTextField tf) {
        int res;
        try {
            // Text such as "12x", "3.5" or a number beyond the int range throws
            // NumberFormatException and leads to the "No Integer Format" dialog.
            res = Integer.parseInt(tf.getText());
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(null, "\"" + tf.getText() + "\" is not a correct Integer.", "No Integer Format", JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        // Zero and negative values are rejected here, for example "0" in the M field gives the
        // message "M=0 must be > 0".
        if (res <= 0) {
            JOptionPane.showMessageDialog(null, tf.getName() + "=" + res + " must be > 0", "No Positive Integer", JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        return res;
    }
}
