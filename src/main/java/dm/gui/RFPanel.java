/*
 * Builds one row of a relevance-feedback form: a query thumbnail button on the left, a result
 * thumbnail button in the middle, and a Similar/Unknown/Dissimilar choice on the right. The
 * constructor loads both images through loadImageIcon, which scales each one to 120 pixels along
 * its longer side. It wires each image button to a protected hook that receives that image's
 * absolute file. Callers read the user's judgement later through isSimilar, isUnknow and
 * isDissimilar, and identify the row by getResultName.
 */
package dm.gui;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RFPanel extends JPanel implements ActionListener {

    /**
     * These are grouped in one ButtonGroup, so selecting one clears the others; Unknown starts
     * selected, so exactly one is true from construction on.
     */
    JRadioButton similaritySelect,
                 dissimilaritySelect,
                 unknownSelect;

    JButton queryButton,
            resultButton;

    /**
     * Holds the result id with an "id:" prefix, e.g. resultObj "42" gives "id:42"; getResultName
     * returns it unchanged.
     */
    String   result;


    public RFPanel(String resultObj,String queryImage,String resultImage){
        result = "id:" + resultObj;

        JPanel selectPanel = new JPanel();
        similaritySelect = new JRadioButton("Similar");
        similaritySelect.addActionListener(this);
        similaritySelect.setActionCommand("sim");
        similaritySelect.setSelected(false);
        unknownSelect = new JRadioButton("Unknown");
        unknownSelect.addActionListener(this);
        unknownSelect.setActionCommand("unk");
        unknownSelect.setSelected(true);
        dissimilaritySelect = new JRadioButton("Dissimilar");
        dissimilaritySelect.addActionListener(this);
        dissimilaritySelect.setActionCommand("dis");
        dissimilaritySelect.setSelected(false);
        ButtonGroup group = new ButtonGroup();
        group.add(similaritySelect);
        group.add(unknownSelect);
        group.add(dissimilaritySelect);
        selectPanel.setLayout(new BorderLayout());
        selectPanel.add(similaritySelect, BorderLayout.NORTH);
        selectPanel.add(unknownSelect, BorderLayout.CENTER);
        selectPanel.add(dissimilaritySelect, BorderLayout.SOUTH);
        selectPanel.setBorder(BorderFactory.createEtchedBorder());

        setLayout(new BorderLayout());
        queryButton =  new JButton(loadImageIcon(queryImage));
        queryButton.setBorder(BorderFactory.createRaisedBevelBorder());
        // Resolved once at construction and captured as final so the anonymous listener below can
        // pass it to the hook.
        final File queryName = new File(queryImage).getAbsoluteFile();
        queryButton.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e){
            queryButton_actionPerformed(e,queryName);
          }
        });
        resultButton = new JButton(loadImageIcon(resultImage));
        resultButton.setBorder(BorderFactory.createRaisedBevelBorder());
        final File resultName = new File(resultImage).getAbsoluteFile();
        resultButton.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e){
            resultButton_actionPerformed(e,resultName);
          }
        });

        add(queryButton, BorderLayout.WEST);
        add(resultButton, BorderLayout.CENTER);
        add(selectPanel, BorderLayout.EAST);
        validate();

    }


    /**
     * Names ending in "bmp", in any case, are decoded with ImageIO and wrapped in a fresh icon;
     * other names go to ImageIcon's own loader. The image is then scaled so its longer side is 120
     * pixels, with -1 keeping the aspect ratio: 300x200 becomes 120x80, 200x300 becomes 80x120,
     * and a square takes the width branch, giving 120x120. A BMP read failure prints the trace and
     * returns an empty, unscaled icon.
     */
    private ImageIcon loadImageIcon(String queryImage) {
      Image img = null;
      ImageIcon imgIcon = null;
      if (queryImage.toLowerCase().endsWith("bmp")){
        FileInputStream in = null;
        try {
          in = new FileInputStream(
                 queryImage);
          img = ImageIO.read(in);
          // ImageIO.read returns null when no installed reader accepts the stream; turning that
          // into an IOException sends it to the empty-icon return instead of reaching the size
          // check with no image.
          if (img == null) throw new IOException("unreadable image: " + queryImage);
          // Blocks until the tracked image reports it is loaded; an interruption is only printed,
          // and the method goes on to scaling.
          MediaTracker tracker = new MediaTracker(new Panel());
          try {
            tracker.addImage(img, 0);
            tracker.waitForID(0);
            tracker.removeImage(img);
          } catch (InterruptedException e) {e.printStackTrace(System.err);}
          imgIcon = new ImageIcon();
          in.close();
        }  catch (IOException e1) {
          e1.printStackTrace();
          return new ImageIcon();
        }
      } else {
        imgIcon = new ImageIcon(queryImage);
        img = imgIcon.getImage();
      }
      //setze image auf die hoehe 120 oder breite 120
      if (img.getHeight(null) > img.getWidth(null)) img = img.getScaledInstance(-1,120,java.awt.Image.SCALE_FAST);
      else img = img.getScaledInstance(120,-1,java.awt.Image.SCALE_FAST);
      imgIcon.setImage(img);
      return imgIcon;
    }


    /**
     * These click hooks are empty here; a subclass can override them to react to a thumbnail
     * click, receiving the absolute file captured in the constructor.
     */
    protected void resultButton_actionPerformed(ActionEvent e, File gifName) {}

    protected void queryButton_actionPerformed(ActionEvent e, File gifName) {}

    /**
     * Radio clicks need no handling here; their state is read on demand through the is* methods
     * below.
     */
    public void actionPerformed(ActionEvent e) { }

    public boolean isUnknow(){
        return unknownSelect.isSelected();
    }

    public boolean isSimilar(){
        return similaritySelect.isSelected();
    }

    public boolean isDissimilar(){
        return dissimilaritySelect.isSelected();
    }

    public String getResultName(){
      return result;
    }

}
