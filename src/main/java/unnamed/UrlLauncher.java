package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * An object which will launch the default web browser with a url.
 */
public final class UrlLauncher
{
	/**
	 * Launches the native browser of the device with a specified url
	 * 
	 * @param url
	 *            the url to display in the web browser
	 * @return true if the platform request was made, or
	 *         false otherwise
	 * @see javax.microedition.midlet.MIDlet
	 */
	public static boolean launch(String url)
	{
		// Returns true even if the platform defers the launch until the MIDlet exits.
		try
		{
			MIDPMoblet.getInstance().platformRequest(url);
		}
		catch (ConnectionNotFoundException e)
		{
			return false;
		}
		return true;
	}
}
