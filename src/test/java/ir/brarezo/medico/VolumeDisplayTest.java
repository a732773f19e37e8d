/*
 * Checks that a VolumeDisplay built from a three-slice MetaImage volume in a temporary folder
 * shows a 4x2 slice, switches slices when Enter is pressed in the slice number field, and shows a
 * BufferedImage after blur. Window work runs on the event thread through invokeAndWait, and
 * private components are reached by reflection through Gui.field. The test is skipped without a
 * display.
 */
package ir.brarezo.medico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dm.data.volume.IMGVolume;

import ir.brarezo.medico.util.Gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VolumeDisplayTest {

	/**
	 * Holds vol.img and vol.mhd, which are deleted after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created on the event thread inside the test; stays null if the assumption in setUp skips the
	 * test.
	 */
	private VolumeDisplay vd;

	@Before
	public void setUp() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After
	public void tearDown() {
		// Disposal runs later on the event thread, and Gui.dispose skips a null window.
		Gui.dispose(vd);
	}

	/** paints the frame so that it shows its current slice, returns the shown image */
	private Image shown() throws Exception {
		final JLabel label = Gui.field(vd, "imageLabel");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Painting onto a throwaway 1x1 graphics context runs the frame's paint code,
				// which sets the label's icon; invokeAndWait makes sure this has finished before
				// the icon is read.
				vd.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
			}
		});
		assertNotNull(label.getIcon());
		return ((ImageIcon) label.getIcon()).getImage();
	}

	/** shows the slices of an .img/.mhd volume; the slice number typed in selects the slice */
	@Test
	public void showsTheSlices() throws Exception {
		// 3 slices of 4x2 voxels; slice z has the grey value 1000*z (unsigned 16 bit, little endian)
		File img = tmp.newFile("vol.img");
		FileOutputStream out = new FileOutputStream(img);
		for (int z = 0; z < 3; z++)
			for (int i = 0; i < 8; i++) {
				// Little endian means the low byte is written first: for z=2 the value 2000 is
				// 0x07D0, so 0xD0 is written, then 0x07.
				out.write((1000 * z) & 0xff);
				out.write((1000 * z) >> 8);
			}
		out.close();
		FileWriter mhd = new FileWriter(new File(tmp.getRoot(), "vol.mhd"));
		// DimSize 4 2 3 must match the 3 slices of 8 voxels written above, and ElementType
		// MET_USHORT matches the unsigned 16-bit values.
		mhd.write("NDims = 3\nDimSize = 4 2 3\nElementSpacing = 1 1 2\nOffset = 0 0 0\nElementType = MET_USHORT\nElementDataFile = vol.img\n");
		mhd.close();

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// Only the .img path is passed; vol.mhd sits beside it under the same base
					// name.
					vd = new VolumeDisplay(new IMGVolume(tmp.getRoot() + "/vol.img"));
				} catch (Exception e) {
					// Runnable.run cannot throw checked exceptions, so they are wrapped;
					// invokeAndWait then reports the failure as an InvocationTargetException.
					throw new RuntimeException(e);
				}
				vd.setVisible(true);
			}
		});
		Image first = shown();
		assertEquals(4, first.getWidth(null));
		assertEquals(2, first.getHeight(null));

		final JTextField sliceNr = Gui.field(vd, "sliceNrField");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				sliceNr.setText("2");
				// The Enter event goes straight to each registered listener instead of the event
				// queue, so the slice change finishes within this invokeAndWait.
				for (java.awt.event.KeyListener l : sliceNr.getKeyListeners())
					l.keyPressed(new KeyEvent(sliceNr, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
		});
		Image last = shown();
		// This is a reference comparison: the new slice must come as a different Image object.
		assertTrue(last != first);
		assertEquals("2", sliceNr.getText());

		// blur replaces the shown slice by its filtered copy
		((JButton) Gui.field(vd, "blur")).doClick();
		assertTrue(shown() instanceof BufferedImage);
	}
}
