/*
 * Drives the SWTest frame by clicking its private buttons, found through Gui.field, and waits with
 * Gui.await for the worker's effects. Cancellation is checked both in the worker's state and in
 * the text it produces. Both tests skip when no display is available and dispose the frame in
 * finally.
 */
package ir.brarezo.medico.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.swing.JButton;

import org.junit.Assume;
import org.junit.Test;

public class SWTestTest {

	/** Start runs the worker in the background, Cancel stops it and its loop */
	@Test
	public void startAndCancel() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final SWTest frame = new SWTest();
		try {
			((JButton) Gui.field(frame, "start")).doClick();
			// Polls with a timeout of 20000 until the worker has appended something, so Cancel
			// hits a running worker.
			Gui.await(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return Gui.<StringBuffer> field(frame, "result").length() > 0;
				}
			}, 20000);
			((JButton) Gui.field(frame, "cancel")).doClick();
			assertTrue(frame.sw.isCancelled());
			assertTrue(frame.sw.isDone());
			// the worker adds nothing more to the protocol
			Thread.sleep(1000);
			// Two readings one second apart must match, which shows the loop really stopped.
			int length = Gui.<StringBuffer> field(frame, "result").length();
			Thread.sleep(1000);
			assertEquals(length, Gui.<StringBuffer> field(frame, "result").length());
		} finally {
			Gui.dispose(frame);
		}
	}

	/** after Cancel the worker's done() still prints the protocol */
	@Test
	public void cancelPrintsTheProtocol() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final SWTest frame = new SWTest();
		PrintStream stdout = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once, so the polling below can see it.
		System.setOut(new PrintStream(out, true));
		try {
			((JButton) Gui.field(frame, "start")).doClick();
			((JButton) Gui.field(frame, "cancel")).doClick();
			Gui.await(new Callable<Boolean>() {
				public Boolean call() {
					return out.toString().contains("protocol: ");
				}
			}, 5000);
		} finally {
			System.setOut(stdout);
			Gui.dispose(frame);
		}
	}
}
