/*
 * Drives the Medico_LMU window through Swing: an ARFF file of ten two-dimensional vectors is typed
 * into the database field and loaded, indexed as an X-Tree through the XTreeOptions dialog, and a
 * 2-NN query on o7 is checked against the result list and the precision label. Private widgets and
 * the database holder are read by field name with Gui.field, and each step that finishes later is
 * awaited by polling a condition with a time limit.
 */
package ir.brarezo.medico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.MIObjects.MIArffReader;
import dm.data.database.XtreeDB;

import ir.brarezo.medico.util.DBMaintenance;
import ir.brarezo.medico.util.Gui;
import ir.brarezo.medico.util.XTreeOptions;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Medico_LMUTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created and shown on the event thread in setUp.
	 */
	private Medico_LMU gui;

	// the loaders set the static ARFF options of MIArffReader; other tests expect them unchanged
	private final int offset = MIArffReader.ARFF_FEATURE_OFFSET;
	private final String sep = MIArffReader.ARFF_FEATURE_SEP;
	private final boolean noClass = MIArffReader.NO_CLASS_LABEL;

	@Before
	public void setUp() throws Exception {
		// Skips the test when there is no display, before any window is built.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				gui = new Medico_LMU();
				gui.setVisible(true);
			}
		});
	}

	@After
	public void tearDown() {
		MIArffReader.ARFF_FEATURE_OFFSET = offset;
		MIArffReader.ARFF_FEATURE_SEP = sep;
		MIArffReader.NO_CLASS_LABEL = noClass;
		Gui.dispose(Window.getWindows());
	}

	private DBMaintenance<?> dbM() throws Exception {
		return Gui.field(gui, "dbM");
	}

	/** loads an ARFF file typed into the field, indexes it in an X-Tree and asks a 2-NN query */
	@Test
	public void loadIndexAndQuery() throws Exception {
		File arff = tmp.newFile("db.arff");
		FileWriter w = new FileWriter(arff);
		// Rows o0 to o4 are (i, i%2) in class 0 and o5 to o9 are (20+i, i%2) in class 1, so the
		// two classes form groups far apart.
		w.write("@relation test\n@attribute ID string\n@attribute a numeric\n@attribute b numeric\n@attribute class {0,1}\n@data\n");
		for (int i = 0; i < 10; i++)
			w.write("o" + i + "," + (i < 5 ? i : 20 + i) + "," + (i % 2) + "," + (i < 5 ? 0 : 1) + "\n");
		w.close();

		final JTextField dbField = Gui.field(gui, "initialDirectoryFormattedTextField");
		final JCheckBox mi = Gui.field(gui, "MI_CheckBox");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The MI_CheckBox is cleared before the typed Enter starts the load from the
				// field's path.
				mi.setSelected(false);
				dbField.setText(arff.getPath());
				dbField.dispatchEvent(new KeyEvent(dbField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
			}
		});
		// Polls until a database is set and the reset button is enabled, giving up after 20000 ms.
		Gui.awaitClosingDialogs(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return dbM().getDB() != null && ((JButton) Gui.field(gui, "resetButton")).isEnabled();
			}
		}, 20000);
		assertEquals(10, dbM().getDB().getCount());
		assertTrue(gui.usesClassLabels());

		((JComboBox) Gui.field(gui, "indexComboBox")).setSelectedItem("XTree");
		Gui.press((JButton) Gui.field(gui, "indexButton"));
		final XTreeOptions<?>[] options = new XTreeOptions<?>[1];
		// The options dialog opens after the press, so the open windows are searched until a
		// showing XTreeOptions appears.
		Gui.awaitClosingDialogs(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows())
					if (w instanceof XTreeOptions && w.isShowing())
						options[0] = (XTreeOptions<?>) w;
				return options[0] != null;
			}
		}, 10000);
		((JTextField) Gui.field(options[0], "MTextField")).setText("4");
		((JTextField) Gui.field(options[0], "mTextField")).setText("2");
		((JTextField) Gui.field(options[0], "minFanoutTextField")).setText("1");
		Gui.press((JButton) Gui.field(options[0], "indexButton"));
		// Indexing counts as done once the database held by dbM has become an XtreeDB.
		Gui.awaitClosingDialogs(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return dbM().getDB() instanceof XtreeDB;
			}
		}, 20000);

		final JList ids = Gui.field(gui, "queryIDList");
		final JList result = Gui.field(gui, "queryResultJList");
		// The query steps run on the event thread; checked exceptions from Gui.field are wrapped
		// so that invokeAndWait passes them back to the test.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					((JButton) Gui.field(gui, "queryIDListButton")).doClick();
					assertEquals(10, ids.getModel().getSize());
					// Query keys carry a -0 suffix, as in o7-0.
					ids.setSelectedValue("o7-0", false);
					((JTextField) Gui.field(gui, "kSelectionTextField")).setText("2");
					((JButton) Gui.field(gui, "queryButton")).doClick();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals(2, result.getModel().getSize());
		// The query object is itself in the database, so at distance 0 it ranks first.
		assertEquals("o7-0", result.getModel().getElementAt(0));
		// o7 = (27,1): next is o6 = (26,0) or o8 = (28,0), both of class 1
		assertTrue("" + result.getModel().getElementAt(1), result.getModel().getElementAt(1).toString().matches("o[68]-0"));
		// Both hits are of class 1 like o7, so precision is 100%.
		assertEquals("precision: 100.00%", ((JLabel) Gui.field(gui, "precisionLabel")).getText());
	}
}
