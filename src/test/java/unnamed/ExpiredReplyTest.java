package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elravan.mre.midp.MIDPMoblet;

import java.time.LocalDate;

import org.junit.Test;

/** A reply that says the moblet has expired ends the install: the fatal alert, nothing stored, Exit. */
public class ExpiredReplyTest {

    @Test
    public void endsTheInstall() throws Exception {
        // The expiry date is yesterday, so the install is refused.
        Moblet.boot(new String[] { "moblet.properties", "version=1.0.0\nexpires=" + LocalDate.now().minusDays(1) + "\n" });
        // Type 5 is the dialog whose expiry message is checked below.
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 5);
        assertEquals("This moblet has expired.", Moblet.message(Moblet.dialog()));
        // Nothing of the install is stored.
        assertNull(Moblet.midlet().getStore().get("mil.manifest"));
        Moblet.command("Exit");
        Moblet.waitFor(() -> !MIDPMoblet.running);
    }
}
