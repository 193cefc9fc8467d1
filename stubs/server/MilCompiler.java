/*
 * Part of the moblet server's stand-in (stubs/): compiles MIL source (XML) into the binary form the
 * MIDlet's Document reads, with its index bytes, and decodes that form back into XML for the
 * requests that carry a MIL body.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class MilCompiler {

    private final Map<String, Integer> table = new LinkedHashMap<>();
    private final ByteArrayOutputStream strings = new ByteArrayOutputStream();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();
    private final Map<Integer, String> ids = new LinkedHashMap<>();

    /** Returns { index bytes, document bytes }. */
    public static byte[][] compile(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        return compile(root);
    }

    public static byte[][] compile(Element root) {
        MilCompiler c = new MilCompiler();
        c.element(root);
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        doc.write(0x01);
        varint(doc, 1);
        varint(doc, 4);
        varint(doc, c.strings.size());
        doc.write(c.strings.toByteArray(), 0, c.strings.size());
        int base = doc.size();
        doc.write(c.body.toByteArray(), 0, c.body.size());
        for (Map.Entry<Integer, String> e : c.ids.entrySet()) {
            latin1(c.index, e.getValue());
            c.index.write(0);
            varint(c.index, base + e.getKey());
        }
        return new byte[][] { c.index.toByteArray(), doc.toByteArray() };
    }

    private void element(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        boolean hasContent = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            hasContent |= n instanceof Element || isText(n);
        }
        int start = body.size();
        body.write(0x04 | (hasContent ? 0x40 : 0) | (attrs.getLength() > 0 ? 0x80 : 0));
        varint(body, offset(e.getTagName()));
        if (attrs.getLength() > 0) {
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                body.write(0x04);
                varint(body, offset(a.getNodeName()));
                value(a.getNodeValue());
                if (a.getNodeName().equals("id")) {
                    ids.put(start, a.getNodeValue());
                }
            }
            body.write(0x01);
        }
        if (hasContent) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    element((Element) n);
                } else if (isText(n)) {
                    value(n.getNodeValue());
                }
            }
            body.write(0x01);
        }
    }

    // Whitespace on one line (between inline tags) is text; indentation across lines is not.
    private static boolean isText(Node n) {
        return (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                && (n.getNodeValue().trim().length() > 0 || n.getNodeValue().indexOf('\n') == -1);
    }

    // Splits a value into inline strings and #item(...) / #pref(...) references.
    private void value(String v) {
        int i = 0;
        if (v.isEmpty()) {
            body.write(0x03);
            body.write(0);
        }
        while (i < v.length()) {
            int item = v.indexOf("#item(", i);
            int pref = v.indexOf("#pref(", i);
            int next = item == -1 ? pref : pref == -1 ? item : Math.min(item, pref);
            int close = next == -1 ? -1 : v.indexOf(')', next);
            if (close == -1) {
                next = v.length();
            }
            if (next > i) {
                body.write(0x03);
                latin1(body, v.substring(i, next));
                body.write(0);
            }
            if (close == -1) {
                return;
            }
            body.write(next == item ? 0x80 : 0x81);
            varint(body, offset(v.substring(next + 6, close)));
            i = close + 1;
        }
    }

    private int offset(String s) {
        Integer at = table.get(s);
        if (at == null) {
            at = strings.size();
            table.put(s, at);
            latin1(strings, s);
            strings.write(0);
        }
        return at;
    }

    private static void latin1(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }

    static void varint(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >>> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }

    /** Decodes a MIL document (either header form) back into XML; references stay as written. */
    public static String decode(byte[] data) {
        int[] pos = { 1 };
        readVarint(data, pos);
        readVarint(data, pos);
        int n = readVarint(data, pos);
        if (n == 0) {
            n = readVarint(data, pos);
        }
        String table = new String(data, pos[0], n, StandardCharsets.ISO_8859_1);
        pos[0] += n;
        StringBuilder xml = new StringBuilder();
        while (pos[0] < data.length && (data[pos[0]] & 0x3F) == 0x04) {
            decodeElement(data, pos, table, xml);
        }
        return xml.toString();
    }

    private static void decodeElement(byte[] data, int[] pos, String table, StringBuilder xml) {
        int tag = data[pos[0]++] & 0xFF;
        String name = string(table, readVarint(data, pos));
        xml.append('<').append(name);
        if ((tag & 0x80) != 0) {
            while ((data[pos[0]] & 0xFF) == 0x04) {
                pos[0]++;
                xml.append(' ').append(string(table, readVarint(data, pos))).append("=\"");
                xml.append(escape(decodeValue(data, pos, table))).append('"');
            }
            pos[0]++;
        }
        if ((tag & 0x40) == 0) {
            xml.append("/>");
            return;
        }
        xml.append('>');
        int b;
        while ((b = data[pos[0]] & 0xFF) != 0x01) {
            if ((b & 0x3F) == 0x04) {
                decodeElement(data, pos, table, xml);
            } else {
                xml.append(escape(decodeValue(data, pos, table)));
            }
        }
        pos[0]++;
        xml.append("</").append(name).append('>');
    }

    private static String decodeValue(byte[] data, int[] pos, String table) {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = data[pos[0]] & 0xFF) == 0x03 || b == 0x80 || b == 0x81) {
            pos[0]++;
            if (b == 0x03) {
                int end = pos[0];
                while (data[end] != 0) {
                    end++;
                }
                sb.append(new String(data, pos[0], end - pos[0], StandardCharsets.ISO_8859_1));
                pos[0] = end + 1;
            } else {
                sb.append(b == 0x80 ? "#item(" : "#pref(").append(string(table, readVarint(data, pos))).append(')');
            }
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String string(String table, int offset) {
        return table.substring(offset, table.indexOf('\0', offset));
    }

    private static int readVarint(byte[] data, int[] pos) {
        int v = 0;
        int b;
        do {
            b = data[pos[0]++] & 0xFF;
            v = (v << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return v;
    }
}
