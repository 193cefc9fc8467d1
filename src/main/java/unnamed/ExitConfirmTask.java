package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

/**
 * Asks the user to confirm before exiting.
 */
public final class ExitConfirmTask extends Action
{
	public final void execute() throws Exception
	{
		try
		{
			Alert exitAlert = new Alert("Are you sure you want to exit ?", null, 3);
			setStatus(2, null);
			exitAlert.display();
			// display waits until the user answers; anything but Cancel (512) exits.
			if (exitAlert.lastKey != 512)
			{
				MIDPMoblet.getInstance().exit();
			}
			setStatus(4, null);
		}
		finally
		{
			// The busy flag is cleared even if exit or display throws.
			MainCanvas.setBusy(false);
		}
	}
}
