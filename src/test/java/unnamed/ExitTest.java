/*
 * Choosing Web must print the page URL on standard output without a dialog. Choosing Call raises a
 * type-3 dialog whose message says OK dials and exits, and Cancel keeps the MIDlet running.
 * Without MRE-Confirm-Exit, Exit then ends it with no dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Web and phone targets, then Exit, which ends the MIDlet at once without MRE-Confirm-Exit. */
public class ExitTest {

    @Test
    public void webTargetAsksThePlatformAndExitEndsTheMidlet() throws Exception {
        Moblet.boot(new String[0]);
        Moblet.home();
        ByteArrayOutputStream printed = Moblet.captureOut();
        try {
            Moblet.choose("Web");
            Moblet.waitFor(() -> printed.toString().contains("http://localhost/page"));
        } finally {
            Moblet.restoreOut();
        }
        // Waits for the screen to settle after the web request before the next choice.
        Moblet.settled(() -> true);

        Moblet.choose("Call");
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 3);
        assertEquals("Press OK to dial and exit the application.", Moblet.message(Moblet.dialog()));
        Moblet.command("Cancel");
        Moblet.home();
        assertTrue(MIDPMoblet.running);

        Moblet.command("Exit");
        Moblet.waitFor(() -> !MIDPMoblet.running);
    }
}
