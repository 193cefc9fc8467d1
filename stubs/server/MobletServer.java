/*
 * Stand-in for the moblet server (stubs/): the real server is not to be had. It answers the
 * MIDlet's requests from a folder (manifest.xml, <name>.mil, resources, moblet.properties,
 * services.properties), compiling MIL with MilCompiler, and forwards service calls to the sites
 * they name. Usage: java server.MobletServer <port> <folder>
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MobletServer {

    private final File folder;
    private final AtomicInteger nextUserId = new AtomicInteger(1);

    private MobletServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Moblet stand-in on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        MobletServer server = new MobletServer(folder);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http;
    }

    /** A failed fetch: its text and status go into the error document. */
    private static final class FetchFailed extends Exception {
        final int status;

        FetchFailed(String text, int status) {
            super(text);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers h = exchange.getRequestHeaders();
        byte[] body = readAll(exchange.getRequestBody());
        String at = value(h.getFirst("at"));
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " at=" + at + " uid=" + h.getFirst("uid"));
        int protocol = 0;
        byte[][] parts;
        try {
            switch (at) {
            case "4":
                parts = MilCompiler.compile(read("manifest.xml"));
                break;
            case "1":
                parts = MilCompiler.compile(read(h.getFirst("tid")));
                break;
            case "2":
                parts = new byte[][] { readBytes(h.getFirst("rid")) };
                break;
            case "7":
                parts = compileReply(fetch(h.getFirst("url"), value(h.getFirst("method"), "GET"), null, null));
                break;
            case "8":
                parts = compileReply(fetch(h.getFirst("endpoint"), value(h.getFirst("method"), "POST"),
                        MilCompiler.decode(body), null));
                break;
            case "5":
            case "6":
                parts = soap(at.equals("5") ? services().getProperty(h.getFirst("name")) : h.getFirst("endpoint"),
                        h.getFirst("soapAction"), MilCompiler.decode(body));
                break;
            case "9":
                parts = new byte[][] { fetch(query(exchange, "url"), "GET", null, null) };
                break;
            default:
                throw new FetchFailed("Unknown action " + at, 400);
            }
        } catch (FetchFailed e) {
            // a resource is read as one part: a missing one is answered with its HTTP status
            if (at.equals("2")) {
                exchange.sendResponseHeaders(e.status, -1);
                exchange.close();
                return;
            }
            protocol = 1;
            parts = errorDocument(e.getMessage(), e.status);
        } catch (Exception e) {
            protocol = 1;
            parts = errorDocument(e.toString(), 500);
        }
        byte[] reply = reply(protocol, userId(h.getFirst("uid")), parts);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private byte[] reply(int protocol, int uid, byte[][] parts) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        if (parts.length == 2) {
            MilCompiler.varint(payload, parts[0].length);
            payload.write(parts[0]);
        }
        payload.write(parts[parts.length - 1]);
        Properties moblet = load("moblet.properties");
        String[] version = moblet.getProperty("version", "1.0.0").split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(protocol);
        out.write(uid >> 16);
        out.write(uid >> 8);
        out.write(uid);
        for (int i = 0; i < 3; i++) {
            out.write(i < version.length ? Integer.parseInt(version[i].trim()) : 0);
        }
        String expires = moblet.getProperty("expires");
        if (expires == null) {
            out.write(0);
        } else {
            long when = LocalDate.parse(expires.trim()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            if (when < System.currentTimeMillis()) {
                out.write(3);
                return out.toByteArray();
            }
            out.write(1);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (when >>> shift));
            }
        }
        int length = payload.size();
        out.write(length >> 16);
        out.write(length >> 8);
        out.write(length);
        payload.writeTo(out);
        return out.toByteArray();
    }

    private int userId(String header) {
        try {
            int uid = Integer.parseInt(header.trim());
            if (uid > 0) {
                return uid;
            }
        } catch (RuntimeException e) {
            // no usable id: a new one is given
        }
        return nextUserId.getAndIncrement();
    }

    private static byte[][] errorDocument(String text, int status) {
        try {
            return MilCompiler.compile("<response><error>" + escape(text) + "</error><errortype>" + status
                    + "</errortype></response>");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[][] compileReply(byte[] xml) throws Exception {
        return MilCompiler.compile(new String(xml, StandardCharsets.UTF_8));
    }

    private byte[][] soap(String endpoint, String soapAction, String payload) throws Exception {
        if (endpoint == null) {
            throw new FetchFailed("Unknown service", 404);
        }
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + payload + "</soapenv:Body></soapenv:Envelope>";
        byte[] reply = fetch(endpoint, "POST", envelope, soapAction);
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(reply)).getDocumentElement();
        Element soapBody = null;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().replaceFirst(".*:", "").equals("Body")) {
                soapBody = (Element) n;
            }
        }
        for (Node n = soapBody == null ? null : soapBody.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return MilCompiler.compile((Element) n);
            }
        }
        throw new FetchFailed("Empty SOAP reply", 500);
    }

    private static byte[] fetch(String target, String method, String xml, String soapAction) throws Exception {
        if (target == null) {
            throw new FetchFailed("No address", 400);
        }
        URL url = new URL(target.contains("://") ? target : "http://" + target);
        HttpURLConnection c;
        int status;
        try {
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(method);
            if (soapAction != null) {
                c.setRequestProperty("SOAPAction", soapAction);
            }
            if (xml != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(xml.getBytes(StandardCharsets.UTF_8));
                }
            }
            status = c.getResponseCode();
        } catch (IOException e) {
            throw new FetchFailed(e.toString(), 503);
        }
        if (status != 200) {
            throw new FetchFailed(c.getResponseMessage(), status);
        }
        try (InputStream in = c.getInputStream()) {
            return readAll(in);
        }
    }

    private String read(String name) throws Exception {
        return new String(readBytes(name), StandardCharsets.ISO_8859_1);
    }

    private byte[] readBytes(String name) throws Exception {
        File file = new File(folder, value(name));
        if (!file.isFile()) {
            throw new FetchFailed("Not found: " + name, 404);
        }
        return Files.readAllBytes(file.toPath());
    }

    private Properties services() throws IOException {
        return load("services.properties");
    }

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        File file = new File(folder, name);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            }
        }
        return p;
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String value(String s) {
        return s == null ? "" : s.trim();
    }

    private static String value(String s, String fallback) {
        return s == null || s.trim().isEmpty() ? fallback : s.trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
