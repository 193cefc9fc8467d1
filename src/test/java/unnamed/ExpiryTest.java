package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;

/** The expiry check: a warning within Moblet-Expiry-Warning days, then the end of a stored moblet past its date. */
public class ExpiryTest {

    @Test
    public void warnsBeforeAndEndsTheMobletOnceExpired() throws Exception {
        // Ten days ahead falls inside the 30-day Moblet-Expiry-Warning window, so the first start
        // shows the warning.
        LocalDate expires = LocalDate.now().plusDays(10);
        Moblet.boot(new String[] { "moblet.properties", "version=1.0.0\nexpires=" + expires + "\n" },
                "Moblet-Expiry-Warning: 30", "MRE-Confirm-Exit: true");
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 0);
        // Whole days left, cut down by integer division: at 10:00 with the expiry at local
        // midnight ten days on, 9 days 14 hours remain and the message reads 9.
        long left = (expires.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis())
                / (24L * 60 * 60 * 1000);
        assertEquals("This moblet expires in " + left + " days.", Moblet.message(Moblet.dialog()));
        Moblet.command("OK");
        Moblet.home();

        // started again from the store after the stored date
        Moblet.midlet().setExpiration(System.currentTimeMillis() - 60000);
        // Captured before the resume so the server's log of the renew request is in the buffer.
        ByteArrayOutputStream printed = Moblet.captureOut();
        try {
            Moblet.pauseAndResume();
            Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 5);
            Moblet.waitFor(() -> printed.toString().contains("http://localhost/renew"));
        } finally {
            // Restored in finally so a timeout does not leave System.out pointing at the buffer
            // for later tests.
            Moblet.restoreOut();
        }
        assertEquals("This moblet has expired.", Moblet.message(Moblet.dialog()));
        // An expired moblet keeps no stored manifest.
        assertNull(Moblet.midlet().getStore().get("mil.manifest"));
        // Only the renew page is fetched: no logged request carries an at= field.
        assertFalse(printed.toString().contains(" at="));
        // with MRE-Confirm-Exit, the fatal alert's Exit still ends the MIDlet
        Moblet.command("Exit");
        Moblet.waitFor(() -> !MIDPMoblet.running);
    }
}
