/*
 * Tests Document and Item on documents that MilCompiler builds from XML. The moblet is booted once
 * so that the shared store exists. The tests cover event walking and depth, cursor moves, items
 * and prefs inside values, set values, id registration, load and flush, item paths, and
 * ScriptEncoder output decoded back to XML.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import server.MilCompiler;

/** The binary MIL document, its items and the encoder, as the program joins them. */
public class DocumentTest {

    static RecordStoreCache store;

    @BeforeClass
    public static void boot() throws Exception {
        Moblet.boot(new String[0]);
        Moblet.shown("Test moblet");
        store = Moblet.midlet().getStore();
    }

    static Document compile(String name, String xml) throws Exception {
        byte[][] parts = MilCompiler.compile(xml);
        // compile returns the index bytes first and the document bytes second.
        return new Document(name, parts[1], parts[0]);
    }

    @Test
    public void walksEventsDepthAndAttributes() throws Exception {
        store.putObject("walk.key", "K");
        Document d = compile("walk", "<root a='1'><x v='p#pref(walk.key)q#pref(walk.none)'>hi <b>bold</b> there</x><y/></root>");
        d.finish();
        assertEquals("root", d.getName());
        assertEquals("1", d.getAttribute("a"));
        assertNull(d.getAttribute("missing"));
        // After finish makes root's start tag current, eleven calls reach the end-of-document
        // event.
        int[] events = new int[11];
        String[] seen = new String[11];
        int[] depths = new int[11];
        for (int i = 0; i < events.length; i++) {
            events[i] = d.next();
            seen[i] = events[i] == 4 ? d.getText() : events[i] == 1 ? null : d.getName();
            depths[i] = d.position();
            if (i == 0) {
                assertEquals("pKq", d.getAttribute("v"));
            }
        }
        assertArrayEquals(new int[] { 2, 4, 2, 4, 3, 4, 3, 2, 3, 3, 1 }, events);
        assertArrayEquals(new String[] { "x", "hi ", "b", "bold", "b", " there", "x", "y", "y", "root", null }, seen);
        // Depth drops one call after each end tag: it is still 3 at </b>, and it is 2 for "
        // there".
        assertArrayEquals(new int[] { 2, 2, 3, 3, 3, 2, 2, 2, 2, 1, 0 }, depths);

        d.finish();
        int x = d.getChildren()[0];
        int y = d.getChildren()[1];
        // From root's start tag, enter finds x without consuming it, so the following next reports
        // x's start.
        d.enter();
        assertEquals("x", d.getName());
        assertEquals(x, d.cursor);
        assertEquals(2, d.getNodeType());
        assertEquals(2, d.next());
        d.enter();
        assertEquals("b", d.getName());
        // After rewind the cursor is -1, so enter lands on root itself, not on a child.
        d.rewind();
        d.enter();
        assertEquals("root", d.getName());
        d.seek(x);
        assertEquals("hi  there", d.getValue());
        d.seek(y);
        d.enter();
        // y has no content, so enter returns at once, and the pending end tag makes the node type
        // 3.
        assertEquals(3, d.getNodeType());
    }

    static int rootOf(Document d) {
        d.finish();
        return d.cursor;
    }

    @Test
    public void itemsRenderWithoutMovingTheParserAndSetValuesWin() throws Exception {
        Document d = compile("items", "<root><data id='price' amount='42'>Forty <i>two</i></data>"
                + "<row label='Cost #item(price@amount) (#item(price))' note='n'/><row label='plain'/></root>");
        d.parse();
        int[] rows = d.getChildren(rootOf(d));
        d.seek(rows[1]);
        // price@amount gives 42, and #item(price) gives only the direct text of data, skipping
        // <i>two</i>.
        assertEquals("Cost 42 (Forty )", d.getAttribute("label"));
        // Rendering the items moved the document, yet the cursor and the event are back on the
        // row.
        assertEquals(rows[1], d.cursor);
        assertEquals("n", d.getAttribute("note"));
        assertEquals(2, d.getEventType());
        assertEquals("row", d.getName());

        d.setAttribute(rows[1], "label", "typed");
        d.setAttribute(rows[2], "selected", "true");
        assertEquals("typed", d.getAttribute(rows[1], "label"));
        // Set values belong to one element: selected on rows[2] leaves rows[1] without it.
        assertEquals("plain", d.getAttribute(rows[2], "label"));
        assertEquals("true", d.getAttribute(rows[2], "selected"));
        assertNull(d.getAttribute(rows[1], "selected"));
        d.rewind();
        // rewind discards set values, so the encoded label shows again.
        assertEquals("Cost 42 (Forty )", d.getAttribute(rows[1], "label"));
    }

    @Test
    public void parseRegistersIdsFromIndexBytesOrByScanning() throws Exception {
        String xml = "<root><screen id='first'/><group><alert id='second'>msg</alert></group></root>";
        byte[][] parts = MilCompiler.compile(xml);
        Document indexed = new Document("indexed", parts[1], parts[0]);
        indexed.parse();
        NodeRef first = store.getEntry("first");
        assertSame(indexed, first.document);
        assertEquals("screen", indexed.getName(first.index));

        // The same bytes without index bytes: parse scans the data and registers both ids again,
        // now pointing at this instance.
        Document scanned = new Document("scanned", parts[1], null);
        scanned.parse();
        assertSame(scanned, store.getEntry("second").document);
        // The offsets match because both documents read the same data bytes.
        assertEquals(first.index, store.getEntry("first").index);
        assertEquals("alert", scanned.getName(store.getEntry("second").index));
    }

    @Test
    public void loadTakesTheHeldDocumentElseTheStoredBytes() throws Exception {
        byte[][] parts = MilCompiler.compile("<module><screen id='loaded'/></module>");
        assertNull(Document.load("mil.nothing"));
        store.put("mil.stored", parts[1], true);
        store.put("mil.stored.indexes", parts[0], true);
        Document d = Document.load("mil.stored");
        d.parse();
        assertEquals("screen", d.getName(store.getEntry("loaded").index));
        assertEquals("mil.stored", d.moduleName);
        d.flush();
        // After flush, load returns the held instance rather than a new one.
        assertSame(d, Document.load("mil.stored"));
    }

    @Test
    public void itemPathsSelectElementsAndRenderAttributesOrText() throws Exception {
        Document d = compile("paths", "<root><list id='lst'><row n='a'>one</row><other/><row n='b'>two</row></list></root>");
        d.parse();
        Item rows = new Item("lst/row");
        Object[] selected = rows.resolve(d);
        assertEquals(2, selected.length);
        assertSame(d, rows.document);
        assertEquals("b", d.getAttribute(((NodeRef) selected[1]).index, "n"));
        assertEquals("a", new Item("lst/row@n").render(d));
        assertEquals("one", rows.render(d));
        // A path with no match, or a name that is neither registered nor stored, renders as "".
        assertEquals("", new Item("lst/none").render(d));
        assertEquals("", new Item("nowhere@x").render(d));

        byte[][] result = MilCompiler.compile("<result><city name='Oslo'>cold</city></result>");
        store.putObject("weather.obj", new Document("weather", result[1], result[0]));
        // weather is not a registered id, so load takes weather.obj, and the path starts at that
        // document's root.
        assertEquals("Oslo", new Item("weather/city@name").render(d));
        d.seek(((NodeRef) selected[0]).index);
        assertEquals("a", new Item(".@n").render(d));
        // resolve(scope, element) makes "." the second row for this call only.
        assertEquals("b", new Item(".@n").resolve(d, ((NodeRef) selected[1]).index));
    }

    /** Encodes the content of element body, as the services do. */
    static byte[] encodeBody(Document d, int body) throws Exception {
        d.seek(body);
        d.startBody();
        int offset = d.getBodyOffset();
        d.seek(body);
        d.enter();
        // The encoder starts on the body's first child and stops at offset, the body's closing
        // marker.
        return new ScriptEncoder(d, false, true).encode(d.reader, offset);
    }

    @Test
    public void encoderCopiesABodyWithItemsAndPrefsResolved() throws Exception {
        store.putObject("enc.key", "K");
        Document d = compile("encsrc", "<root><data id='encdata' v='42'/><svc><body><req q='#item(encdata@v)'>"
                + "<v>#pref(enc.key)</v><w>#pref(enc.unset)x</w></req></body></svc></root>");
        d.parse();
        int svc = d.getChildren(rootOf(d))[1];
        int body = d.getChildren(svc)[0];
        byte[] bytes = encodeBody(d, body);
        Document encoded = new Document("enc", bytes, null);
        encoded.finish();
        assertEquals("req", encoded.getName());
        assertEquals("42", encoded.getAttribute("q"));
        int[] children = encoded.getChildren();
        encoded.seek(children[0]);
        assertEquals("K", encoded.getValue());
        encoded.seek(children[1]);
        // #pref(enc.unset) adds nothing, which leaves just x.
        assertEquals("x", encoded.getValue());
        assertEquals("<req q=\"42\"><v>K</v><w>x</w></req>", MilCompiler.decode(bytes));
    }

    @Test(timeout = 20000)
    public void stringsEndAtTheEndOfTheData() {
        // With no terminator, readString stops at the end of the data; the timeout bounds a read
        // that would run on.
        assertEquals("ab", new ByteReader("ab".getBytes()).readString());
        assertArrayEquals("ab".toCharArray(), new ByteReader("ab".getBytes()).readChars());
    }

    @Test
    public void encoderHeadsAStringTableJustUnderItsFirstBuffer() throws Exception {
        String xml = "<root><body><r N='1'/></body></root>";
        // text is the string table; with the one-char attribute name n, its length is size.
        int size = compile("near", xml.replace("N", "n")).text.length();
        // A name of 998 - size chars makes the table exactly 997 chars long: size - 1 + (998 -
        // size).
        String name = "n".repeat(997 - size + 1);
        Document d = compile("near", xml.replace("N", name));
        int body = d.getChildren(rootOf(d))[0];
        byte[] bytes = encodeBody(d, body);
        assertEquals("<r " + name + "=\"1\"/>", MilCompiler.decode(bytes));
    }
}
