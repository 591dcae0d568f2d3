package unnamed;

/**
 * Owner of screens: told when an item of one of its screens is chosen, and asked to open a screen.
 */
public interface Controller {

	public void attach(Screen screen, ClipPanel item);

	/**
	 * BaseScreen pushes the open screen so goBack can return to it.
	 */
	public void attach(Screen screen);
}
