/*
 * Opens a window that shows a query image on the left and its ranked result images in a scrollable
 * column on the right. The constructor first builds the empty layout through initialize and the
 * lazy getters, then loads the query image and drains the ranking queue in order, adding one entry
 * panel per object. Each image is loaded synchronously and scaled to a common height by
 * ImageComponent. Closing the window exits the application.
 */
package ir.brarezo;

import ir.beldelix.RankingObject;
import ir.beldelix.UpdatablePriorityQueue;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 *         This is the default implementation for a JFrame subclass
 */
public class RankingView extends JFrame {


  private static final long serialVersionUID = 1L;
  private JPanel jContentPane = null;

  private JPanel queryImagePanel = null;

  private JScrollPane resultsScrollPane = null;

  private JPanel resultsPanel = null;

  /**
   * Count of ranking entries, set in the constructor after the layout has already been built.
   */
  private int results;

  /**
   * This method initializes queryImagePanel	
   * 	
   * @return javax.swing.JPanel	
   */    
  private JPanel getQueryImagePanel() {
    if (queryImagePanel == null) {
      queryImagePanel = new JPanel();
      // Fixes the left column at 200 by 200 pixels, inside which the query image sits centred.
      queryImagePanel.setPreferredSize(new Dimension(200, 200));
      queryImagePanel.setLayout(new BorderLayout());
    }
    return queryImagePanel;
  }

  /**
   * This method initializes resultsScrollPane
   *
   * @return javax.swing.JScrollPane
   */
  private JScrollPane getResultsScrollPane() {
    if (resultsScrollPane == null) {
      resultsScrollPane = new JScrollPane();
      // Creating the scroll pane also creates the results panel, so both exist once
      // getJContentPane has run.
      resultsScrollPane.setViewportView(getResultsPanel());
    }
    return resultsScrollPane;
  }

  /**
   * This method initializes resultsPanel
   *
   * @return javax.swing.JPanel
   */
  private JPanel getResultsPanel() {
    if (resultsPanel == null) {
      resultsPanel = new JPanel();
      // When reached through initialize, results is still 0, and a GridLayout with zero rows and
      // one column gives each added component its own row.
      resultsPanel.setLayout(new GridLayout(results, 1));
    }
    return resultsPanel;
  }

  public static void main(String[] args) {
    // Schedules an empty task on the event dispatch thread; no window is created from here.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
      }
    });
  }

  /**
   * Shows the query image and all entries of the ranking.
   */
  public RankingView(String imageFolder, String queryImage, UpdatablePriorityQueue ranking, int imageHeight) {
    super();

    // Must run before the lines below, because they add to queryImagePanel and resultsPanel, which
    // the lazy getters create during initialize.
    initialize();

      results = ranking.size();

      //Query image
      ImageComponent ic = new ImageComponent();
      queryImagePanel.add(ic, BorderLayout.CENTER);
      // The folder and file name are joined without a separator, so imageFolder must already end
      // with one.
      ic.setImage(new File(imageFolder+queryImage), imageHeight);

      //The rest
      int rank = 1;
      // removeFirst empties the queue, so the caller's ranking has no entries left afterwards; the
      // first object removed gets rank 1.
      while (!ranking.isEmpty()) {
        RankingObject ro = (RankingObject)ranking.removeFirst();
        ResultEntryPanel rp = new ResultEntryPanel(imageFolder + ro.getKey(), imageHeight, ro, rank);
        resultsPanel.add(rp);
        rank++;
      }
      resultsPanel.repaint();
      // Closing this window ends the whole program.
      this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      setVisible(true);
  }

  /**
   * This method initializes this
   *
   */
  private void initialize() {
    this.setSize(700, 700);

    this.setContentPane(getJContentPane());
    this.setTitle("JFrame");
  }

  /**
   * This method initializes jContentPane
   *
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    if (jContentPane == null) {
      jContentPane = new JPanel();
      jContentPane.setLayout(new BorderLayout());
      jContentPane.add(getQueryImagePanel(), BorderLayout.WEST);
      jContentPane.add(getResultsScrollPane(), BorderLayout.CENTER);
    }
    return jContentPane;
  }


  /**
   * Draws one image at its top-left corner after it has been loaded and scaled to a requested
   * height.
   */
  class ImageComponent extends JComponent {

    private Image image;


    protected void paintComponent(Graphics g) {
      if (image != null) {
        g.drawImage(image, 0, 0, this);
      }
      // The preferred size stays 200 by 200 whatever the scaled image size is.
      setPreferredSize(new Dimension(200, 200));
    }


    /**
     * Loads the image and scales it to the given height.
     *
     * @param file
     */
    public void setImage(File file, int imageHeight) {
      // Toolkit loading is asynchronous; the MediaTracker wait below blocks until the image is
      // ready so its width and height can be read.
      image = Toolkit.getDefaultToolkit().getImage(file.getAbsolutePath());
      MediaTracker mediaTracker = new MediaTracker(new Container());
      mediaTracker.addImage(image, 0);
      try { mediaTracker.waitForID(0);}
      catch(InterruptedException e) {e.printStackTrace();}
      // Scales width and height by the same factor to keep the aspect ratio; for example, a 300 by
      // 400 image with imageHeight 100 gives factor 0.25 and a 75 by 100 result.
      double percent = (double)imageHeight/(double)image.getHeight(null);
      image = image.getScaledInstance((int)(image.getWidth(null)*percent), (int)(image.getHeight(null)*percent), Image.SCALE_DEFAULT);
      if (image != null) {
        this.repaint();
      }
    }

  }

  class ResultEntryPanel extends JPanel {

    public ResultEntryPanel(String image, int imageHeight, RankingObject ro, int rank) {
      this.setLayout(new BorderLayout());
      // Each entry is 200 pixels wide and exactly one image height tall.
      this.setPreferredSize(new Dimension(200, imageHeight));
      ImageComponent ic = new ImageComponent();
      this.add(ic, BorderLayout.CENTER);
      ic.setImage(new File(image), imageHeight);
      JPanel subPanel = new JPanel();
      // Four rows of text to the right of the image: rank, file key, class number and priority
      // value.
      subPanel.setLayout(new GridLayout(4, 1));
      JLabel label0 = new JLabel("Rank: " + rank);
      JLabel label1 = new JLabel("File: " + ro.getKey());
      JLabel label2 = new JLabel("Klasse: " + ro.getClassNr());
      JLabel label3 = new JLabel("Distanz: " + ro.getPriority());
      subPanel.add(label0);
      subPanel.add(label1);
      subPanel.add(label2);
      subPanel.add(label3);
      this.setBorder(BorderFactory.createEtchedBorder());
      this.add(subPanel, BorderLayout.EAST);
    }
  }

}
