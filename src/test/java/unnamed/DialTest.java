/*
 * Choosing Call raises a type-3 dialog, and OK ends the MIDlet; the tel: target must then appear
 * in the captured standard output.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** A tel: target asks first, then dials through platformRequest and exits on OK. */
public class DialTest {

    @Test
    public void dialsAndExitsOnOk() throws Exception {
        Moblet.boot(new String[0]);
        Moblet.home();
        ByteArrayOutputStream printed = Moblet.captureOut();
        try {
            Moblet.choose("Call");
            Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 3);
            Moblet.command("OK");
            Moblet.waitFor(() -> !MIDPMoblet.running);
        } finally {
            Moblet.restoreOut();
        }
        // The buffer stays readable after restoreOut, and waitFor polls it.
        Moblet.waitFor(() -> printed.toString().contains("tel:5551234"));
    }
}
