/*
 * Shows a scrollable grid of 100-pixel thumbnail buttons for a list of image file names in a
 * directory. The constructor sizes the window to the screen, derives the grid shape from the
 * window width and shows the frame. It then queues one event-thread task per name that loads,
 * scales and appends a thumbnail to the shared panel. DICOM files are read through DICOM2 and
 * other files through ImageIO.
 */
package dm.gui;

import ir.beldelix.DICOM2;
import ir.beldelix.FileInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ThumbFrame extends JFrame {

    JScrollPane thumbs;
    JPanel tPanel = new JPanel();

    public ThumbFrame(List images, String dirName) throws Exception {
        super();
        thumbs = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        setTitle("Thumbnail Window");

        //zaehlen der vorhandenen Bilder
        int countF = 0;
        // The count checks each name as given, without the directory prefix that is added when
        // loading.
        for (Object o : images) {
            if (new File((String) o).exists()) {
                countF++;
            }
        }
        int horizontalInset = 60, verticalInset = 60; //set the bounds for the desktop here
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds(horizontalInset, verticalInset, screenSize.width - 2 * horizontalInset, screenSize.height - 2 * verticalInset);
        // Each column is 100 pixels wide; a 1920x1080 screen gives an 1800-pixel frame and 18
        // columns.
        int columns = getWidth() / 100;
        int rows = countF / columns;
        tPanel.setMaximumSize(new Dimension(getWidth(), rows * 100));
        // With 40 existing files, rows is 2, and GridLayout then derives the columns from the
        // component count; with fewer files than columns, rows is 0 and the column count governs.
        tPanel.setLayout(new GridLayout(rows, columns));
        tPanel.setBackground(new Color(100, 100, 200));
        thumbs.getViewport().add(tPanel);
        getContentPane().add(thumbs, BorderLayout.CENTER);
        setVisible(true);
        for (Object o : images) {
            final String aktImage = dirName + File.separator + o.toString();
            // Each image loads in its own task on the event dispatch thread after the frame is
            // visible, so thumbnails appear one by one.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    File f = new File(aktImage);
                    Image img = null;
                    try {
                        if (aktImage.toLowerCase().endsWith("dcm")) {
                            img = new DICOM2(f).getImage();
                        } else
                            img = ImageIO.read(f);
                        // The longer side becomes 100 pixels, and -1 keeps the aspect ratio, so
                        // 300x200 becomes 100x67.
                        if (img.getHeight(null) > img.getWidth(null)) {
                            img = img.getScaledInstance(-1, 100, java.awt.Image.SCALE_FAST);
                        } else {
                            img = img.getScaledInstance(100, -1, java.awt.Image.SCALE_FAST);
                        }

                        ImageIcon imgIcon = new ImageIcon();
                        if (img != null) {
                            imgIcon.setImage(img);
                        }
                        JButton imgButton = new JButton(imgIcon);
                        imgButton.setBorder(BorderFactory.createRaisedBevelBorder());
                        tPanel.add(imgButton);
                        // Revalidating lays out the newly added button.
                        tPanel.validate();
                    } catch (Exception i) {
                        // Any load or scale failure skips this thumbnail after printing the
                        // message, file info and stack trace.
                        System.err.println(i.getMessage());
                        System.err.println(FileInfo.getInfo(f));
                        i.printStackTrace();
                    }
                }
            });
        }
    }
}
