/*
 * Shows one z-slice at a time of a three-dimensional DataVolume in a Swing frame. A text field
 * jumps to a slice, arrow buttons scroll while held down, and two buttons apply a blur or edge
 * convolution to the current slice. Slices are read lazily into the images cache indexed by frame.
 * Every path that moves the view sets the shared frame field, calls setImage and then repaint, so
 * the cache entry is loaded before paint shows it. Filters overwrite the cached entry, so a
 * filtered slice stays filtered when revisited.
 */
package ir.brarezo.medico;

import dm.data.volume.DataVolume;
import dm.data.volume.IMGVolume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.plaf.basic.BasicArrowButton;

public class VolumeDisplay extends JFrame {
	private static final long serialVersionUID = -7399615331129491399L;
	/**
	 * Cache with one entry per slice index; null until setImage loads it or a filter replaces it.
	 */
	private Image[] images;

	/**
	 * Multithreaded class to allow for dynamic scrolling (by holding a
	 * mouse button) through the data set.
	 */
	private class ImageScrollTask extends SwingWorker<Void, Integer> {
		private VolumeDisplay vd;
		private int index;
		private int[] limits;
		private boolean up = true;
		/**
		 * Pause in milliseconds between steps, which sets the scrolling speed while a button is
		 * held.
		 */
		private long sleep = 10;

		/**
		 * Constructs a new ImageScrollTask that steps through the slices from
		 * the starting index up to the upper or down to the lower limit, until
		 * it is cancelled.
		 * 
		 * @param limits
		 *            lower and upper bound of the slice index
		 */
		public ImageScrollTask(VolumeDisplay vd, int startingIndex, int[] limits, boolean up) {
			this.vd = vd;
			index = startingIndex;
			this.limits = limits;
			// limits[0] is the lowest and limits[1] the highest index the task may reach.
			if (limits.length != 2) {
				throw new IllegalArgumentException("Need lower and upper bound, not an array of size " + limits.length);
			}
			this.up = up;
		}

		/**
		 * Called by an ExecutorService to start performing the task in the
		 * worker thread.
		 */
		protected Void doInBackground() {
			try {
				while (!isCancelled()) {
					// Stops at the bound in the scroll direction. For example, with range {0,4},
					// scrolling up from 3 publishes 4, then the next pass sees index 4, paints it
					// and returns.
					if ((up && index == limits[1]) || (!up && index == limits[0])) {
						paint(index);
						return null;
					}
					// Moves index before publishing, so the starting slice itself is never
					// re-published; the values reach process on the event thread.
					publish(new Integer(index += (up ? 1 : -1)));
					// cancel(true) from mouseReleased interrupts this sleep; the exception is
					// dropped and the loop then exits on isCancelled.
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException ignore) {
					}
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(vd, "Exeption: " + e.toString());
			}
			return null;
		}

		/**
		 * Same order as the other callers: set frame, load the slice, then repaint.
		 */
		private void paint(int index2) {
			vd.frame = index2;
			vd.setImage();
			vd.repaint();
		}

		/**
		 * Executed in the event dispatching thread; shows the most recently
		 * published slice.
		 */
		protected void process(List<Integer> ints) {
			// Publish may batch several indices; only the newest matters, so earlier ones are
			// skipped.
			Integer in = ints.get(ints.size() - 1);
			paint(in);
		}
	}

	/**
	 * Index of the shown slice; -1 until init sets it to 0.
	 */
	private int frame = -1;
	/**
	 * Slice count, taken from the third dimension of the volume.
	 */
	private int size = 0;
	private JButton next;
	private JButton previous;
	private JButton blur;
	private JButton edges;
	private JPanel buttonPanel;
	private JPanel imagePanel;
	private JLabel imageLabel;
	private JTextField sliceNrField;
	private DataVolume dv;

	/**
	 * @throws IOException
	 */
	public VolumeDisplay() throws IOException {
		dv = new IMGVolume(
				"C:/TEMP/MHT/new/Volume/23000AA0YI.0004566444.9.1.img");
		size = dv.getDimension()[2];
		images = new Image[size];
		init();
	}

	/**
	 * Constructor
	 *
	 * @param dv the DataVolume
	 */
	public VolumeDisplay(DataVolume dv) {
		this.dv = dv;
		size = dv.getDimension()[2];
		images = new Image[size];
		init();
	}


	public void init() {
		System.out.println("volume:\n" + dv.toString());
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setLayout(new BorderLayout());
		sliceNrField = new JTextField("0");
		sliceNrField.setPreferredSize(new Dimension(50, 18));
		next = new BasicArrowButton(BasicArrowButton.NORTH);
		previous = new BasicArrowButton(BasicArrowButton.SOUTH);
		blur = new JButton("blur");
		edges = new JButton("edges");

		buttonPanel = new JPanel();
		add(buttonPanel, BorderLayout.NORTH);
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(sliceNrField);
		buttonPanel.add(previous);
		buttonPanel.add(next);
		buttonPanel.add(blur);
		buttonPanel.add(edges);
		imagePanel = new JPanel(new FlowLayout());
		add(imagePanel, BorderLayout.CENTER);

		imageLabel = new JLabel();
		imagePanel.add(imageLabel);
		int[] dim = dv.getDimension();
		imageLabel.setSize(dim[0], dim[1]);
		imageLabel.setVisible(true);

		final VolumeDisplay myThis = this;
		sliceNrField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					try {
						int sliceNr = Integer.parseInt(sliceNrField.getText());
						// An out-of-range number goes to the same dialog as text that does not
						// parse.
						if (sliceNr < 0 || sliceNr >= size) {
							throw new NumberFormatException();
						}
						frame = sliceNr;
						setImage();
						repaint();
					} catch (NumberFormatException ex) {
						JOptionPane.showMessageDialog(myThis, "Wrong format for slice number; " + "require an integer in [0;"
								+ size + "]");
					}
				}
			}
		});

		next.addMouseListener(new MouseAdapter() {
			private ImageScrollTask ist;
			// Range is fixed when the listener is created, from the slice count at that time.
			private int[] range = new int[] { 0, size - 1 };

			public void mousePressed(MouseEvent e) {
				// A SwingWorker runs only once, so each press creates a new task starting at the
				// current slice.
				ist = new ImageScrollTask(myThis, frame, range, true);
				ist.execute();
			}

			public void mouseReleased(MouseEvent e) {
				// Releasing the button ends scrolling wherever the task has reached.
				ist.cancel(true);
			}
		});
		previous.addMouseListener(new MouseAdapter() {
			private ImageScrollTask ist;
			private int[] range = new int[] { 0, size - 1 };

			public void mousePressed(MouseEvent e) {
				ist = new ImageScrollTask(myThis, frame, range, false);
				ist.execute();
			}

			public void mouseReleased(MouseEvent e) {
				ist.cancel(true);
			}
		});
		
		// BLUR (type == 0) / EDGES (type == 1)
		blur.addActionListener(new ModifyingListener(0));
		edges.addActionListener(new ModifyingListener(1));
		
		// Shows the first slice as soon as the frame is built.
		frame = 0;
		setImage();
		repaint();

		setSize(dim[0] + buttonPanel.getWidth(), dim[1] + buttonPanel.getHeight());
	}

	/**
	 * Retrieves the image and stores it in the array.
	 */
	private void setImage() {
		// Cache hit: a loaded or filtered slice is kept as is.
		if (images[frame] != null) {
			return; // already generated
		}
		try {
			// fetch the image and set it to the array
			images[frame] = dv.getSlice(frame);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this, e.getClass().getName() + " thrown: " + e.getMessage());
		}
	}


	/**
	 * Paints the image that was set before.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		// An empty volume has no slice to show, and images has no entries.
		if (size == 0) {
			return;
		}
		// Keeps the field in step with frame after scrolling or filtering.
		sliceNrField.setText("" + frame);
		Image image = images[frame];
		if (image != null) {
			imageLabel.setIcon(new ImageIcon(image));
		}
	}

	/**
	 * Builds the frame on the event dispatch thread using the constructor that reads a fixed file.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					new VolumeDisplay().setVisible(true);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	
	private class ModifyingListener implements ActionListener {
		/**
		 * Selects the kernel: 0 for blur, 1 for edges.
		 */
		int type = 0;
		/**
		 * Constructor
		 * 
		 * @param type BLUR (0)/ EDGES (1)
		 */
		public ModifyingListener(int type) {
			this.type = type;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			Kernel kernel;
			if (type == 0) {
				// 3x3 box mean; nine weights of 1/9 sum to 1, so overall brightness is kept.
				kernel = new Kernel(3, 3, new float[] { 1f / 9f, 1f / 9f, 1f / 9f, 1f / 9f, 1f / 9f, 1f / 9f, 1f / 9f, 1f / 9f, 1f / 9f });
			} else if (type == 1) {
				// Laplacian kernel; the weights sum to 0, so flat areas become 0 and only
				// intensity changes remain.
				kernel = new Kernel(3, 3, new float[] { 0f, 1f, 0f, 1f, -4f, 1f, 0f, 1f, 0f });
			} else {
				kernel = null;
			}
      BufferedImageOp op = new ConvolveOp(kernel);
      Image img = images[frame];
      BufferedImage bimage = null;
			// ConvolveOp works on BufferedImage, so any other Image is first drawn into one.
			if (img instanceof BufferedImage) {
      	bimage = (BufferedImage) img;
			} else {
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				try {
					int transparency = Transparency.OPAQUE;
					GraphicsDevice gs = ge.getDefaultScreenDevice();
					GraphicsConfiguration gc = gs.getDefaultConfiguration();
					// Opaque image matching the default screen, so drawing onto it needs no
					// conversion.
					bimage = gc.createCompatibleImage(img.getWidth(null), img.getHeight(null), transparency);
				} catch (HeadlessException ex) { } // no screen available, handled below
				// No screen configuration was available, so a plain RGB image is used instead.
				if (bimage == null) { // Create a buffered image using the default color model
					int type = BufferedImage.TYPE_INT_RGB;
					bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), type);
				}
				Graphics g = bimage.createGraphics();
				g.drawImage(img, 0, 0, null); 	// Paint the img onto the buffered img
				g.dispose();
			}
			// With a null destination the filter returns a new image, and ConvolveOp zero-fills
			// the one-pixel border by default. The result replaces the cached slice, so repeated
			// clicks build on each other.
			images[frame] = op.filter(bimage, null);
			repaint();
		}
	}

}
