/*
 * Swing progress bar whose painted text follows its state: a pending note at first, a preparing
 * message once the maximum is set, then the value against the maximum.
 */
package dm.gui;

import javax.swing.JProgressBar;

public class ProgressBar extends JProgressBar {

	public ProgressBar(String name) {
		this();
	}

	public ProgressBar() {
		setString("pending ...");
		setStringPainted(true);
	}
	
	public void setMaximum(int max) {
		super.setMaximum(max);
		setString("Preparing to cluster " + max + " objects...");
	}
	
	public void actualize(int value) {
		setValue(value);
		setString(Integer.toString(value));
		// A value of 1 out of a maximum of 1 reads finished; any other value reads like 3 / 10.
		if(value == 1 && getMaximum() == 1)
			setString("finished.");
		else
			setString(value + " / " + getMaximum());
			
	}

}
