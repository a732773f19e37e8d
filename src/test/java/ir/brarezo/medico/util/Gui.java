package ir.brarezo.medico.util;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Drives the Swing windows of the tests the way a user does: presses their
 * buttons, and confirms the message dialogs that come up meanwhile.
 */
public class Gui {

	/** reads a (private) field of a window, e.g. one of its components */
	@SuppressWarnings("unchecked")
	public static <C> C field(Object owner, String name) throws Exception {
		Class<?> c = owner.getClass();
		// getDeclaredField sees only the class itself, so the loop walks up the superclasses. It
		// rethrows once it is past Object.
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				// Needed to read private fields.
				f.setAccessible(true);
				// Unchecked cast: a wrong type fails with a ClassCastException at the caller's
				// assignment.
				return (C) f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	/** disposes the windows later on the event thread */
	public static void dispose(final Window... windows) {
		// Queued so the caller does not wait. Null entries are skipped.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (Window w : windows)
					if (w != null)
						w.dispose();
			}
		});
	}

	/** presses the button later on the event thread (it may open modal dialogs) */
	public static void press(final AbstractButton button) {
		// A direct doClick would block here on a modal dialog; invokeLater returns at once.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Waits until done holds, closing every message dialog that shows up;
	 * returns the titles of the closed dialogs.
	 */
	public static String awaitClosingDialogs(Callable<Boolean> done, long timeoutMs) throws Exception {
		return await(done, timeoutMs, true);
	}

	/** waits until done holds */
	public static void await(Callable<Boolean> done, long timeoutMs) throws Exception {
		await(done, timeoutMs, false);
	}

	private static String await(Callable<Boolean> done, long timeoutMs, boolean closeDialogs) throws Exception {
		// StringBuffer, because the closer appends on the event thread.
		final StringBuffer titles = new StringBuffer();
		Runnable closer = new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					// Every showing JDialog is closed, not only message dialogs.
					if (w instanceof JDialog && w.isShowing()) {
						titles.append(((JDialog) w).getTitle()).append(';');
						w.dispose();
					}
				}
			}
		};
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			// The closer is queued on each round, before done is checked.
			if (closeDialogs)
				SwingUtilities.invokeLater(closer);
			// done runs on the calling thread, not on the event thread.
			if (done.call())
				return titles.toString();
			Thread.sleep(50);
		}
		// The titles of the dialogs closed so far help explain the timeout.
		throw new AssertionError("timed out; dialogs: " + titles);
	}
}
