/*
 * Boots with MRE-Confirm-Exit set, presses Exit, and cancels the type-3 dialog to check that the
 * MIDlet keeps running; then presses Exit again and confirms with OK to end it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elravan.mre.midp.MIDPMoblet;

import org.junit.Test;

/** With MRE-Confirm-Exit, Exit asks first: Cancel keeps the MIDlet running, OK ends it. */
public class ConfirmExitTest {

    @Test
    public void asksBeforeExiting() throws Exception {
        Moblet.boot(new String[0], "MRE-Confirm-Exit: true");
        Moblet.home();
        Moblet.command("Exit");
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 3);
        assertEquals("Are you sure you want to exit ?", Moblet.message(Moblet.dialog()));
        Moblet.command("Cancel");
        Moblet.home();
        // The pause lets any exit caused by Cancel take effect before running is checked.
        Thread.sleep(200);
        assertTrue(MIDPMoblet.running);

        Moblet.command("Exit");
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 3);
        Moblet.command("OK");
        Moblet.waitFor(() -> !MIDPMoblet.running);
    }
}
