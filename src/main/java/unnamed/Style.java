package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.util.Hashtable;

/**
 * An object which is used to store colors and icon definitions.
 */
public final class Style
{
	/**
	 * These are fallback hex RGB strings used when a style gives no override for a name.
	 */
	private static Hashtable defaultColors;
	private Hashtable overrides = new Hashtable();
	private String styleId;
	private static String requestedName;
	/**
	 * current and currentName cache the last loaded style; any change to the styles must reset
	 * both to null.
	 */
	public static Style current;
	public static String currentName;

	static
	{
		defaultColors = new Hashtable();
		defaultColors.put("background", "CCCCCC"); // gray #CCCCCC
		defaultColors.put("foreground", "000000"); // black #000000
		defaultColors.put("disabledforeground", "FFFFFF"); // white #FFFFFF
		defaultColors.put("label", "000000"); // black #000000

		defaultColors.put("border", "000000"); // black #000000

		defaultColors.put("activebackground", "000000"); // black #000000
		defaultColors.put("activeforeground", "FFFFFF"); // white #FFFFFF
		defaultColors.put("activelabel", "FFFFFF"); // white #FFFFFF

		defaultColors.put("bannerbackground", "FFFFFF"); // white #FFFFFF
		defaultColors.put("scrollbarbackground", "000000"); // black #000000
		defaultColors.put("scrollbarforeground", "000000"); // black #000000
		defaultColors.put("scrollbarborder", "000000"); // black #000000

		defaultColors.put("alertbackground", "FFFFFF"); // white #FFFFFF
		defaultColors.put("alertforeground", "000000"); // black #000000
		defaultColors.put("alertborder", "000000"); // black #000000

		current = null;
		currentName = null;
	}

	/**
	 * Creates a new empty instance of the Style class.
	 */
	public Style()
	{

	}

	/**
	 * Sets the name of the Style to use as the current Style
	 * 
	 * @param name
	 *            the Id of the style to load
	 */
	public static void setStyleName(String name)
	{
		requestedName = name;
		// invalidate the style cache
		current = null;
		currentName = null;
	}

	/**
	 * Gets the currently loaded style.
	 * 
	 * @return the currently loaded style
	 */
	public static Style getStyle()
	{
		return loadStyle(requestedName);
	}

	/**
	 * Loads a named style
	 * 
	 * @param name
	 *            the id of the style
	 */
	public static Style loadStyle(String name)
	{
		// With no name requested, the cached style is reused only if it was loaded unnamed.
		if (name == null && currentName == null && current != null)
		{
			return current;
		}
		if (name != null && name.equals(currentName))
		{
			return current;
		}
		Style s = null;

		if (name != null)
		{
			s = (Style) MIDPMoblet
					.getInstance().getStore().get(name + ".style");
		}
		// An unknown or missing name falls back to the default style. That fallback is cached
		// under the requested name.
		if (s == null)
		{
			s = MIDPMoblet.getDefaultStyle();
		}
		current = s;
		currentName = name;
		return s;
	}

	/**
	 * Parses a new Style from a style element
	 * 
	 * @param i
	 *            the index of the style element
	 * @param d
	 *            the Document holding the style element
	 */
	public static Style parse(int i, Document d)
	{
		// Reads color and icon children until the end tag of the style element. Event type 2 is a
		// start tag and 3 is an end tag; other events are skipped by continue.
		Style style = new Style();
		style.styleId = d.getAttribute(i, "id");
		synchronized (d)
		{
			d.seek(i);
			boolean more = true;
			do
			{
				d.next();
				try
				{
					switch (d.getEventType())
					{
					case 2: // node
						if (d.getName().equals("color"))
						{
							style.putColor(d.getAttribute("name"), d.getAttribute("value"));
						}
						else
							if (d.getName().equals("icon"))
							{
								style.putIcon(d.getAttribute("name"),
										d.getAttribute("value"));
							}
						break;
					case 3: // end node
						break;
					default:
						continue;
					}
					// stop at the style element
					if (d.getName().equals("style"))
					{
						more = false;
					}

				}
				catch (Exception e)
				{
					// A parse error shows an alert and then keeps reading.
					Alert alert = new Alert(e.getMessage(),null, 1 );
					alert.display();
				}
			}
			while (more);
		}
		// finally store the style under its id
		MIDPMoblet.getInstance().getStore().putObject(style.styleId + ".style",
				style);
		// invalidate cache in case style is on top of stack
		current = null;
		currentName = null;
		return style;
	}

	/**
	 * Adds a color override for the style
	 */
	private void putColor(String name, String value) throws Exception
	{
		overrides.put(name, value);
	}

	/**
	 * Gets the hex value of a color by name
	 * 
	 * @param name
	 *            the name of the color to get
	 * @return the hex code for the color
	 */
	public final int getColor(String name)
	{
		String col = (String) overrides.get(name);
		if (col == null)
		{
			col = (String) defaultColors.get(name);
		}
		// Throws if the name has no override and no default, or if the value is not hex.
		return Integer.parseInt(col, 16);
	}

	public final boolean isGradient(){
		String gradient = (String) overrides.get("gradient");
		if(gradient == null){
			return false;
		}
		else {
			return gradient.equals("on");
		}
	} 

	/**
	 * Gets the filename of an icon by name
	 * 
	 * @param name
	 *            the name of the icon
	 * @return the filename
	 */
	public final String getIconName(String name)
	{
		return (String) overrides.get(name);
	}

	private void putIcon(String name, String value)
	{
		overrides.put(name, value);
	}
}
