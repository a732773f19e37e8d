/*
 * Holds one image and paints it scaled to the component's width; an image read from a file is
 * first resized to a requested height.
 */
package ir.brarezo;

import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class ImageComponent extends JComponent {
	private Image im;


	@Override
	protected void paintComponent(Graphics g) {
		if (im != null) {
			// The width ratio is applied to both sides to keep the aspect: a 400-wide component
			// and an 800-wide image give 0.5, so the image is also drawn at half height.
			double percent = (double)this.getWidth()/(double)im.getWidth(this);
			g.drawImage(im, 0, 0, (int)(im.getWidth(this)*percent), (int)(im.getHeight(this)*percent), this);
		}
	}

	public void setImage(Image im) {
		this.im = im;
		if (im != null)
			repaint();
	}
	
	
	public void setImage(File file,int imageHeight) throws IOException {
		this.im =  ImageIO.read(file);
		if (im == null)
			return;
		double percent = (double)imageHeight/(double)im.getHeight(null);
		this.im = im.getScaledInstance((int)(im.getWidth(null)*percent), (int)(im.getHeight(null)*percent), Image.SCALE_DEFAULT);
		if (im != null)
			repaint();
	}

	
}
