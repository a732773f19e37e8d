package dm.tasks;

import static org.junit.Assert.assertEquals;

import ir.garnevik.MainRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ThumbnailGenerator job, run in a working directory holding its source
 * folder "C:\temp\x\": a 400x300 image becomes a 200x150 JPEG thumbnail.
 */
public class ThumbnailGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scalesImagesDown() throws Exception {
		// Where backslash is no separator, this is one folder whose name holds the backslashes, so
		// the job's fixed source path resolves inside the working directory.
		File dir = new File(tmp.getRoot(), "C:\\temp\\x\\");
		dir.mkdirs();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_3BYTE_BGR), "jpg", new File(dir, "a.jpg"));

		MainRunner.run(tmp.getRoot(), ThumbnailGenerator.class);

		// Thumbnails go to a thumbs subfolder under the same name; 400x300 is halved to 200x150.
		BufferedImage thumb = ImageIO.read(new File(tmp.getRoot(), "C:\\temp\\x\\thumbs\\a.jpg"));
		assertEquals(200, thumb.getWidth());
		assertEquals(150, thumb.getHeight());
	}

	/** a file that is no image is passed over; an image with an alpha channel still becomes a JPEG thumbnail */
	@Test
	public void skipsNonImagesAndWritesAlphaImages() throws Exception {
		File dir = new File(tmp.getRoot(), "C:\\temp\\x\\");
		dir.mkdirs();
		// A file that no reader decodes must not stop the run; the test would fail with an
		// exception.
		new FileWriter(new File(dir, "notes.txt")).append("no image").close();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "b.png"));

		MainRunner.run(tmp.getRoot(), ThumbnailGenerator.class);

		// The thumbnail keeps the name b.png; ImageIO.read decodes by content, not by extension.
		BufferedImage thumb = ImageIO.read(new File(tmp.getRoot(), "C:\\temp\\x\\thumbs\\b.png"));
		assertEquals(200, thumb.getWidth());
		assertEquals(150, thumb.getHeight());
	}
}
