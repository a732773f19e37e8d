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
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (C) f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	/** presses the button later on the event thread (it may open modal dialogs) */
	public static void press(final AbstractButton button) {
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
		final StringBuilder titles = new StringBuilder();
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							titles.append(((JDialog) w).getTitle()).append(';');
							w.dispose();
						}
					}
				}
			});
			if (done.call())
				return titles.toString();
			Thread.sleep(50);
		}
		throw new AssertionError("timed out; dialogs: " + titles);
	}
}
