/*
 * Boots with a URL addition and GET-only requests, then walks through screens that fetch the
 * manifest, a resource, a module and a service call. It checks the request log printed to
 * System.out. Each fetch appears with its at= value and the added &carrier=test, no POST is logged
 * with at=1, 2 or 4, and the user id shows on a module request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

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
            // a request with a body still sends it
            HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            site.createContext("/", ServicesTest::answer);
            site.start();
            // The site key gives this server's address; the Order request reaches it, and
            // ServicesTest.answer records it under /order.
            Moblet.midlet().getStore().putObject("site", "127.0.0.1:" + site.getAddress().getPort());
            Moblet.home();
            Moblet.choose("Services");
            Moblet.shown("Services");
            Moblet.choose("Order");
            Moblet.shown("Receipt");
            assertEquals("hello", ServicesTest.attr(ServicesTest.received.get("/order"), "user"));
        } finally {
            Moblet.restoreOut();
        }
        String log = printed.toString();
        // The manifest request carries a numeric x parameter ahead of the addition, so it is
        // matched by pattern, not by a fixed string.
        assertTrue(log, log.matches("(?s).*GET /moblet\\?x=\\d+&carrier=test at=4.*"));
        assertTrue(log, log.contains("GET /moblet?rid=banner.png&carrier=test at=2"));
        assertTrue(log, log.contains("GET /moblet?tid=more.mil&carrier=test at=1"));
        // Any POST line carrying at=1, at=2 or at=4 would fail this.
        assertTrue(log, !log.matches("(?s).*POST [^\\n]*at=[124] .*"));
        assertTrue(log, log.contains("at=1 uid=1"));
    }
}
