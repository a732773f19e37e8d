/*
 * Provides a right-click menu for an ImagePanel with one entry that saves the panel's current
 * image as a GIF file. It must be registered as a mouse listener on a component. Both pressed and
 * released events check for the popup trigger. Choosing the entry opens a file chooser and writes
 * the image.
 */
package ir.brarezo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ImagePanelContextMenu extends MouseAdapter {
	private final Logger logger = Logger
			.getLogger(ImagePanelContextMenu.class.getName());

	private final JPopupMenu popup = new JPopupMenu();
	private final ImagePanel ic;

	public ImagePanelContextMenu(ImagePanel panel) {
		ic = panel;
		JMenuItem save = new JMenuItem("Bild speichern als ..");
		save.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the image when the entry is chosen, not when the menu was built, so
				// whatever the panel shows at that moment is saved.
				saveSnapshot(ic.getImage());
			}
		});
		popup.add(save);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		maybeShowPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		maybeShowPopup(e);
	}

	private void maybeShowPopup(MouseEvent e) {
		// Platforms differ on whether press or release is the popup trigger, which is why both
		// handlers route here.
		if (e.isPopupTrigger()) {
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	private void saveSnapshot(final BufferedImage img) {
		// The panel's root window becomes the dialog's parent component.
		final Component c = SwingUtilities.getRoot(ic);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFileChooser chooser = new JFileChooser();
				FileNameExtensionFilter filter = new FileNameExtensionFilter(
						"Gif Images", "gif");
				chooser.setFileFilter(filter);
				int returnVal = chooser.showOpenDialog(c);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					try {
						// Writes GIF data to the chosen file exactly as named, with no extension
						// added; write errors are only logged.
						ImageIO.write(img, "gif", chooser.getSelectedFile());
					} catch (IOException e1) {
						logger.log(Level.WARNING, "ImageIO error", e1);
					}
				}
			}
		});
	}
}
