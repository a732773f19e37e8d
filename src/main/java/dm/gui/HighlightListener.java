package dm.gui;

/**
 * Interface that assures that implementing classes can add HighlightListeners and
 * call their highlight method. (Used for Plot's notification of other Plots.)
 */
public interface HighlightListener {

	public void addHighlightListener(HighlightListener h);
	
	public void highlight(String id);
	
	public void resetSelection();

	public void toggle(String id);

	public void makeCopyOfSelection();

	public void pasteCopyOfSelection();
	
}
