package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import org.junit.Test;

/** Cancel on the question about a missing resource ends the MIDlet. */
public class ResourceExitTest {

    @Test
    public void cancelOnTheRetryQuestionExits() throws Exception {
        ResourceRetryTest.bootWithALateResource();
        // Cancel on the retry question ends the MIDlet instead of retrying.
        Moblet.command("Cancel");
        Moblet.waitFor(() -> !MIDPMoblet.running);
    }
}
