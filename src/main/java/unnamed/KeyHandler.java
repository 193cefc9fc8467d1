package unnamed;

/**
 * Anything that can handle key events.
 */
public interface KeyHandler
{
	void handleKey(int keyCode);
	
	int getInteractionFlags();
}
