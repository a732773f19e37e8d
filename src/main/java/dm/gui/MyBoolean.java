/*
 * Mutable boolean flag, false until set; RFFrame raises it when its window closes.
 */
package dm.gui;

public class MyBoolean {
	
	private boolean val = false;

	public void set(boolean b) {val = b;}
	
	public boolean getVal() {
		return val; 
	}

}
