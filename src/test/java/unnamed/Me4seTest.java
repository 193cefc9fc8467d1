package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** On ME4SE the manifest is downloaded at every start and Exit deletes every record. */
public class Me4seTest {

    @Test
    public void downloadsAtEveryStartAndExitDeletesTheRecords() throws Exception {
        ByteArrayOutputStream printed = Moblet.captureOut();
        try {
            // MicroEmulator names itself as the platform, so the flag the
            // constructor sets from it is set here.
            Moblet.boot(new String[0]);
            Moblet.home();
            // Set after the first start, which downloaded normally; from here every start
            // downloads.
            Moblet.midlet().me4se = true;
            Moblet.pauseAndResume();
            // Three pieces mean the log holds " at=4 " twice, once from boot and once from the
            // resume.
            Moblet.waitFor(() -> printed.toString().split(" at=4 ").length == 3);
            Moblet.home();
        } finally {
            Moblet.restoreOut();
        }
        // Records exist before Exit, so finding none afterwards shows Exit removed them.
        assertTrue(RecordStore.listRecordStores().length > 0);
        Moblet.command("Exit");
        Moblet.waitFor(() -> !MIDPMoblet.running);
        String[] left = RecordStore.listRecordStores();
        // listRecordStores returns null when no record store exists.
        assertEquals(0, left == null ? 0 : left.length);
    }
}
