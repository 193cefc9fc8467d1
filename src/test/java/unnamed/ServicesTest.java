/*
 * Drives the MIDlet's service screens end to end against a loopback HTTP site, then asserts on
 * what the site received and on what the screens, store and dialogs show. boot() runs once per
 * class: it starts the site on a free port, boots the app with a services.properties entry mapping
 * Calc to the site's /soap address, and seeds two store values. answer() builds each reply from
 * the request itself and records call counts and bodies in the shared calls and received maps,
 * which the tests read after driving screens. services() brings the app back to the Services
 * screen, so each test starts there wherever the previous one ended.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Service jobs against the stand-in, with a loopback web site that answers from what it receives. */
public class ServicesTest {

    /**
     * Shared by every test; its port is read back to build the addresses the app and HttpRequest
     * are given.
     */
    static HttpServer site;
    /**
     * Keyed by path + "?" + query, where a request without a query gives the key suffix "null"
     * (e.g. "/plain?null"); counts are never reset, so they add up over every test in the class.
     */
    static Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();
    /**
     * Holds the last body per path, plus path + ".action" for the SOAPAction header, which is the
     * string "null" when the header is absent.
     */
    static Map<String, String> received = new ConcurrentHashMap<>();
    static RecordStoreCache store;
    static MainCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ServicesTest::answer);
        // A cached pool lets the slow and split replies sleep without holding up other requests.
        site.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        site.start();
        String address = "127.0.0.1:" + site.getAddress().getPort();
        canvas = Moblet.boot(new String[] { "services.properties", "Calc=http://" + address + "/soap\n" });
        store = Moblet.midlet().getStore();
        // Stored before any test runs, so services that read "site" or "addend" from the store
        // find them.
        store.putObject("site", address);
        store.putObject("addend", "3");
    }

    static void answer(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath();
        // String.valueOf turns a missing query into "null", so later checks such as
        // contains("Bergen") never see null.
        String query = String.valueOf(x.getRequestURI().getQuery());
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        calls.computeIfAbsent(path + "?" + query, k -> new AtomicInteger()).incrementAndGet();
        received.put(path, body);
        received.put(path + ".action", String.valueOf(x.getRequestHeaders().getFirst("SOAPAction")));
        byte[] reply;
        // The root path answers like /weather, which lets a service with no path reach a forecast.
        if (path.equals("/weather") || path.equals("/slow") || path.equals("/")) {
            // The two-second delay outlasts the moment the cancel test presses Cancel, so the
            // reply arrives after the service has been stopped.
            if (path.equals("/slow")) {
                sleep(2000);
            }
            // Any query without "Bergen" gets the Oslo answer: temp 5 and "Cold"; a Bergen query
            // gets 7 and "Mild".
            boolean oslo = !query.contains("Bergen");
            reply = ("<weather><day temp='" + (oslo ? 5 : 7) + "'>" + (oslo ? "Cold" : "Mild") + "</day></weather>").getBytes();
        } else if (path.equals("/order")) {
            // Echoes the body's user and item attributes; a missing one comes back as an empty
            // string.
            reply = ("<receipt user='" + attr(body, "user") + "' item='" + attr(body, "item") + "'/>").getBytes();
        } else if (path.equals("/soap")) {
            // attr gives "" for a missing attribute, and parseInt throws on it; with a="2" and
            // b="3" the reply carries total 5.
            int total = Integer.parseInt(attr(body, "a")) + Integer.parseInt(attr(body, "b"));
            reply = ("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><addResponse total='" + total
                    + "'/></s:Body></s:Envelope>").getBytes();
        } else if (path.equals("/pieces") || path.equals("/short")) {
            // the reply's header comes in two pieces; /short announces more than it sends
            int uid = Integer.parseInt(Moblet.midlet().getUserId());
            // Laid out like the header MobletServer.reply writes: protocol 0, the app's own user
            // id in three big-endian bytes, version 1.0.0, no expiry, then a three-byte payload
            // length of 3, or 9 for /short.
            byte[] head = { 0, (byte) (uid >> 16), (byte) (uid >> 8), (byte) uid, 1, 0, 0, 0, 0, 0, (byte) (path.equals("/short") ? 9 : 3) };
            // A response length of 0 makes the body chunked, so the client cannot learn its size
            // in advance.
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                // Sending four bytes, flushing and pausing makes the client receive the header in
                // two reads.
                out.write(head, 0, 4);
                out.flush();
                sleep(200);
                out.write(head, 4, 7);
                // /short has announced 9 payload bytes but sends only these 3, so the client meets
                // the end of the stream early.
                out.write("xyz".getBytes());
            }
            return;
        } else if (path.equals("/moved")) {
            x.getResponseHeaders().set("Location", "http://127.0.0.1:" + site.getAddress().getPort() + "/pieces");
            // A 307 with no body, whose Location points at /pieces on the same site.
            x.sendResponseHeaders(307, -1);
            return;
        } else if (path.equals("/pic.png") && query.equals("size=2&kind=png")) {
            reply = Files.readAllBytes(Moblet.folder.resolve("banner.png"));
        } else {
            // Every other path, /plain included, gets 404, whose status text "Not Found" the error
            // tests expect to see.
            x.sendResponseHeaders(404, -1);
            return;
        }
        x.sendResponseHeaders(200, reply.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(reply);
        }
    }

    static String attr(String xml, String name) {
        // Matches only double-quoted values and takes the first occurrence; the replies above use
        // single quotes, so this is only applied to request bodies.
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the handler's thread does not lose the interruption.
            Thread.currentThread().interrupt();
        }
    }

    static void services() throws Exception {
        // Navigates only when needed: a different title or an open dialog sends it home and back
        // into Services before waiting for the screen.
        if (!"Services".equals(canvas.getTitle()) || canvas.hasDialogs()) {
            Moblet.home();
            Moblet.choose("Services");
        }
        Moblet.shown("Services");
    }

    static String value(String label) {
        // The cast fails if the current view is not a form, so call this only after shown() has
        // confirmed a form screen.
        FormCanvas f = (FormCanvas) Moblet.view();
        return f.source.getAttribute(Moblet.item(label), "value");
    }

    @Test
    public void httpGetResultIsStoredAndShownByTheNextScreen() throws Exception {
        services();
        Moblet.choose("Weather");
        Moblet.shown("Forecast");
        assertEquals("5 Cold", value("Temp"));
        // Exactly one request for Oslo shows the screen was filled from that single fetch.
        assertEquals(1, calls.get("/weather?city=Oslo").get());
        // The fetched reply is kept as a parsed Document under "weather.obj".
        assertTrue(store.get("weather.obj") instanceof Document);

        services();
        Moblet.choose("Kept");
        Moblet.shown("Forecast");
        // The Bergen answer of the site, 7 and "Mild", while "weather" holds raw bytes rather than
        // a Document.
        assertEquals("7 Mild", value("Temp"));
        assertTrue(store.get("weather") instanceof byte[]);
    }

    @Test
    public void cachedReplyIsAnsweredWithoutARequest() throws Exception {
        services();
        Moblet.choose("Cached");
        Moblet.shown("Forecast");
        services();
        Moblet.choose("Cached");
        Moblet.shown("Forecast");
        assertEquals("5 Cold", value("Temp"));
        // The second choice of Cached is answered from the stored reply, so the site's count for
        // that query stays at 1.
        assertEquals(1, calls.get("/weather?city=Cached").get());
    }

    @Test
    public void bodyIsSentWithItsItemsAndPrefsResolved() throws Exception {
        services();
        // Weather runs first so the order body's item reference has a value to resolve.
        Moblet.choose("Weather");
        Moblet.shown("Forecast");
        services();
        Moblet.choose("Order");
        Moblet.shown("Receipt");
        // Item 5 is the same number the Oslo forecast gives, and user "hello" comes from the
        // resolved preference.
        assertEquals("<order item=\"5\" user=\"hello\"/>", received.get("/order"));
        assertEquals("hello", value("For"));
    }

    @Test
    public void webServicesByNameAndByEndpoint() throws Exception {
        services();
        Moblet.choose("Named");
        Moblet.shown("Sum");
        assertEquals("5", value("Sum"));
        // The named service goes through services.properties to /soap and carries the SOAPAction
        // urn:add.
        assertEquals("urn:add", received.get("/soap.action"));
        assertTrue(received.get("/soap").contains("<add a=\"2\" b=\"3\"/>"));
        services();
        Moblet.choose("Endpoint");
        Moblet.shown("Sum");
        // The endpoint service reaches /soap directly; 13 is the sum the site computed from the a
        // and b it was sent.
        assertEquals("13", value("Sum"));
    }

    @Test
    public void saveServiceStoresItsBodyResolved() throws Exception {
        services();
        Moblet.choose("Save");
        Moblet.shown("Saved");
        assertEquals("saved for hello", value("Note"));
    }

    @Test
    public void mediaServiceStoresTheImageThatAnIconShows() throws Exception {
        // a frame asked for before the image is loaded is kept
        assertEquals(1, Moblet.field(AnimatedImage.load("pic[1]"), "frameIndex"));
        services();
        Moblet.choose("Picture");
        Moblet.shown("Picture");
        assertArrayEquals(Files.readAllBytes(Moblet.folder.resolve("banner.png")), (byte[]) store.get("resource.pic"));
        // After the Picture service the image is in the store, so loading "pic" gives a frame
        // width of 120.
        assertEquals(120, AnimatedImage.load("pic").getFrameWidth());
    }

    @Test
    public void serverErrorShowsItsTextStopsTheListAndRunsTheErrorTarget() throws Exception {
        services();
        // Cleared so a value left by the save test cannot make the final assertNull fail.
        store.remove("saved");
        Moblet.choose("Chain");
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 2);
        // The site's 404 status text is what the dialog shows.
        assertEquals("Not Found", Moblet.message(Moblet.dialog()));
        Moblet.command("OK");
        // Pressing OK runs the error target, which opens this screen; "saved" stays absent because
        // the list stopped at the failure.
        Moblet.shown("Inputs for hello");
        assertNull(Document.load("saved"));
    }

    @Test
    public void requestSendsItsBodyAndReadsWholeReplies() throws Exception {
        String address = "http://127.0.0.1:" + site.getAddress().getPort();
        HttpRequest request = new HttpRequest();
        request.requestBody = "sent".getBytes();
        request.setBaseUrl(address + "/plain");
        // The 404 gives null, yet the site has already read the body that was sent.
        assertNull(request.download(false));
        assertEquals("sent", received.get("/plain"));
        request.setBaseUrl(address + "/pieces");
        // The split header is read whole before the three payload bytes are returned.
        assertEquals("xyz", new String(request.download(false)[0]));
        request.setBaseUrl(address + "/short");
        // A payload shorter than its announced length yields null rather than partial data.
        assertNull(request.download(false));
        // after a redirect, the next address is asked, not the old target
        request.setBaseUrl(address + "/moved");
        assertEquals("xyz", new String(request.download(false)[0]));
        request.setBaseUrl(address + "/plain");
        request.download(false);
        assertEquals(2, calls.get("/plain?null").get());
    }

    @Test
    public void pathlessAndLocalServicesReachTheirTarget() throws Exception {
        services();
        // Removing the stored forecast forces the Bare service to reach the site's root path.
        store.remove("weather");
        Moblet.choose("Bare");
        Moblet.shown("Forecast");
        assertEquals("5 Cold", value("Temp"));
        services();
        Moblet.choose("Local");
        // The local service reaches its Saved screen without going through the site.
        Moblet.shown("Saved");
    }

    @Test
    public void failingServiceShowsItsMessageOnce() throws Exception {
        // Each pair is a service name and the exact message its dialog must show.
        for (String[] service : new String[][] { { "Hostless", "MIL ERROR 4" }, { "Unknown", "MIL ERROR 2" }, { "Wrong", "MIL ERROR 3" } }) {
            services();
            Moblet.choose(service[0]);
            Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 2);
            assertEquals(service[1], Moblet.message(Moblet.dialog()));
            Moblet.command("OK");
            // Landing back on Services after one OK shows that no second dialog followed the
            // first.
            Moblet.shown("Services");
        }
    }

    @Test
    public void progressCancelStopsARunningService() throws Exception {
        services();
        // Cleared so any "weather" found afterwards can only have come from the cancelled request.
        store.remove("weather");
        Moblet.choose("Slow");
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 4);
        Moblet.command("Cancel");
        // Waits past the site's two-second delay so a late reply would have arrived before the
        // check below.
        Thread.sleep(2500);
        Moblet.shown("Services");
        assertNull(Document.load("weather"));

        Moblet.choose("Steady");
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 4);
        // Steady shows its dialog without a Cancel command and runs through to the Forecast
        // screen.
        assertFalse(Moblet.commands().contains("Cancel"));
        Moblet.shown("Forecast");
    }

    @Test
    public void manifestServiceRunsAfterTheFirstInstall() throws Exception {
        // Both values come from the boot in boot(), with no test driving them.
        assertEquals("yes", store.get("installed"));
        assertEquals("first run", new Item("welcome@text").render(null));
    }
}
