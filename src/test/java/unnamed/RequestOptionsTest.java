package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** MRE-URL-Addition goes on every request URL; MRE-Use-Get sends GETs; the server's user id goes back. */
public class RequestOptionsTest {

    @Test
    public void addsToEveryUrlAndSendsGets() throws Exception {
        ByteArrayOutputStream printed = Moblet.captureOut();
        try {
            Moblet.boot(new String[0], "MRE-URL-Addition: &carrier=test", "MRE-Use-Get: true");
            Moblet.home();
            Moblet.choose("More");
            Moblet.shown("Details");
        } finally {
            Moblet.restoreOut();
        }
        String log = printed.toString();
        assertTrue(log, log.matches("(?s).*GET /moblet\\?x=\\d+&carrier=test at=4.*"));
        assertTrue(log, log.contains("GET /moblet?rid=banner.png&carrier=test at=2"));
        assertTrue(log, log.contains("GET /moblet?tid=more.mil&carrier=test at=1"));
        assertTrue(log, !log.contains("POST "));
        assertTrue(log, log.contains("at=1 uid=1"));
    }
}
