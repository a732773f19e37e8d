/*
 * A small Swing window whose Start button launches a background SwingWorker and whose Cancel
 * button stops it. The worker draws random numbers in large batches and appends one value per
 * batch to a shared StringBuffer until it sees cancellation. done() then runs on the event thread
 * and prints that accumulated protocol. The worker is a single field instance, so both button
 * handlers act on the same task, and SwingWorker runs a given instance at most once.
 */
package ir.brarezo.medico.util;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingWorker;

public class SWTest extends JFrame {

    /**
     * Written by the worker thread and read on the event thread in done() and the Cancel handler;
     * StringBuffer's synchronized methods keep each append and read whole.
     */
    private final StringBuffer result = new StringBuffer();
    SwingWorker sw = new SwingWorker() {

        @Override
        protected Object doInBackground() throws Exception {
            System.out.println("Starting run");
            Random rand = new Random();
    
            int i = 0;
            // Cancellation is checked only between batches, so after Cancel the current batch of
            // ten million draws and its append still complete before the loop exits.
            while (!isCancelled()) {
                for (int j = 0; j < 10000000; j++) {
                    // nextDouble is in [0, 1), so i lands in 0..99; for example 0.427 gives 42.
                    // Only the last draw of each batch survives.
                    i = (int) (100 * rand.nextDouble());
                }
                // Appends the value and then increments it; a batch ending in 42 appends " 42" and
                // leaves i at 43.
                result.append(" " + i++);
            }
            return i;
        }

        @Override
        protected void done() {
            try {
                // get() throws CancellationException once the task was cancelled; the last catch
                // absorbs it so the protocol below is still printed.
                System.out.println("DONE " + (Integer) get());
            } catch (InterruptedException ex) {
                Logger.getLogger(SWTest.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(SWTest.class.getName()).log(Level.SEVERE, null, ex);
            } catch (CancellationException ex) {
                // cancelled: there is no result, only the protocol
            }
            System.out.println("protocol: " + result);
            super.done();
        }
    };

    /** Creates new form SWTest */
    public SWTest() {
        initComponents();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jCheckBox1 = new JCheckBox();
        start = new JButton();
        cancel = new JButton();

        jCheckBox1.setText("jCheckBox1");

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        start.setText("Start");
        start.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                startActionPerformed(evt);
            }
        });

        cancel.setText("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Start and Cancel sit in one row 52 pixels apart, with trailing space free to grow.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(start)
                .addGap(52, 52, 52)
                .addComponent(cancel)
                .addContainerGap(34, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(21, 21, 21)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(start)
                    .addComponent(cancel))
                .addContainerGap(90, Short.MAX_VALUE))
        );

        pack();
    }

    private void startActionPerformed(ActionEvent evt) {
        // Reuses the one field instance on every click, so a second execute() does not rerun
        // doInBackground.
        sw.execute();
        System.out.println("DONE executing");
    }

    private void cancelActionPerformed(ActionEvent evt) {
        // Passing true interrupts the worker thread; the returned flag is false if the task had
        // already finished or was cancelled before.
        boolean cancelled = sw.cancel(true);
        System.out.println("cancelled: " + cancelled + ": res: " + result);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Builds and shows the frame on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new SWTest().setVisible(true);
            }
        });
    }

    private JButton cancel;
    private JCheckBox jCheckBox1;
    private JButton start;
}
