package ir.brarezo.medico.util;

import ij.plugin.DICOM;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Accessory of a file chooser that shows a small preview of the selected
 * image (DICOM files are read with ImageJ).
 */
public class ImagePreview extends JComponent implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	/** width and height of the preview */
	private static final int SIZE = 100;

	private Image thumbnail = null;

	/**
	 * @param fc the file chooser whose selected file is previewed
	 */
	public ImagePreview(JFileChooser fc) {
		setPreferredSize(new Dimension(SIZE + 10, SIZE + 10));
		fc.addPropertyChangeListener(this);
	}

	/**
	 * Loads the preview of the given file, or none if it is no image.
	 * 
	 * @param file the file to preview
	 */
	private void loadImage(File file) {
		thumbnail = null;
		if (file == null || !file.isFile()) {
			return;
		}
		Image image;
		if (file.getName().toLowerCase().endsWith(".dcm")) {
			DICOM dicom = new DICOM();
			dicom.open(file.getPath());
			image = dicom.getWidth() > 0 ? dicom.getImage() : null;
		} else {
			image = new ImageIcon(file.getPath()).getImage();
		}
		if (image == null || image.getWidth(null) <= 0 || image.getHeight(null) <= 0) {
			return;
		}
		if (image.getWidth(null) > image.getHeight(null)) {
			thumbnail = image.getScaledInstance(Math.min(SIZE, image.getWidth(null)), -1, Image.SCALE_DEFAULT);
		} else {
			thumbnail = image.getScaledInstance(-1, Math.min(SIZE, image.getHeight(null)), Image.SCALE_DEFAULT);
		}
		// wait until the scaled image is ready
		thumbnail = new ImageIcon(thumbnail).getImage();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String prop = evt.getPropertyName();
		if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
			loadImage((File) evt.getNewValue());
			repaint();
		} else if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
			thumbnail = null;
			repaint();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (thumbnail != null) {
			int x = Math.max(0, (getWidth() - thumbnail.getWidth(null)) / 2);
			int y = Math.max(0, (getHeight() - thumbnail.getHeight(null)) / 2);
			g.drawImage(thumbnail, x, y, this);
		}
	}
}
