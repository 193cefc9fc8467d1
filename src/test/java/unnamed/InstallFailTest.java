package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** With the server stopped, the install ends in a fatal alert and leaves nothing stored. */
public class InstallFailTest {

    @Test
    public void reportsNetworkUnavailable() throws Exception {
        // The install has to fail to reach this base URL for the alert below to appear.
        Moblet.boot(new String[0], "MRE-Base-URL: http://127.0.0.1:9/moblet");
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 5);
        assertEquals("Install Failed: Network unavailable", Moblet.message(Moblet.dialog()));
        // A failed install stores neither the manifest nor the ins record.
        assertNull(Moblet.midlet().getStore().get("mil.manifest"));
        assertNull(Moblet.midlet().getStore().get("ins"));
    }
}
