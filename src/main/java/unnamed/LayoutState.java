/*
 * Holds mutable layout fields; the constructor ignores its document argument.
 */
package unnamed;

public final class LayoutState
{
	public int flags;

	public int width, height;

	public ByteReader style;

	public Item item;
	
	public LayoutState(Document d)
	{
	}
}
