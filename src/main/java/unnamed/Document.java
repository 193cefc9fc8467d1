/*
 * Turns compiled document bytes into two things at once: a pull parser and a tree whose elements
 * are addressed by their byte offsets. The constructor reads the string table. next() walks events
 * and keeps a stack of open element offsets, while helpers taking an offset (getName,
 * getAttribute, getChildren) seek the same shared reader and so move the parser. Attribute and
 * text values are runs of tokens joined by readValue. #item tokens render through Item, which may
 * seek this document, so the parser state is saved around them; #pref tokens look their key up in
 * the store. parse registers ids with the store, load and flush hold whole instances there, and
 * release and open drop and reload the bytes.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.util.Hashtable;

/**
 * A MIL document in its binary form: a pull parser over its bytes with one current element.
 * Element ids are the byte offsets of the elements' tag bytes. Events: 1 end of document, 2 start
 * tag, 3 end tag, 4 text.
 */
public final class Document {

    /**
     * Shared by next, seek and every helper that takes an offset; its data is null after release
     * until open fills it again from the store.
     */
    public ByteReader reader;
    /**
     * The string table: names and strings are NUL-ended runs addressed by their char offset.
     */
    public String text;
    public String moduleName;
    /**
     * Offset of the current element's tag byte, or -1 after rewind until enter or next finds an
     * element.
     */
    public int cursor = -1;
    /**
     * When set, Item takes this as the "." element instead of cursor.
     */
    public NodeRef currentRef = null;
    public Document scope;

    private byte[] indexes;
    private int rootOffset;
    private int eventType = 0;
    private int depth = 0;
    /**
     * Tag offsets of the open elements, indexed by depth - 1; an end tag reads its name from the
     * top entry, and the array doubles when full.
     */
    private int[] openElements = new int[16];
    /**
     * True after a start tag without the content flag 0x40: the next call to next reports its end
     * tag without reading a byte.
     */
    private boolean emptyEnd = false;
    private String name = null;
    private String eventText = null;
    private int bodyOffset = -1;
    /**
     * Values from setAttribute, keyed by "offset name", such as "57 label"; rewind and release
     * drop them.
     */
    private Hashtable values = new Hashtable();
    /**
     * One Item per string-table offset, kept across rewind and release.
     */
    private Hashtable items = new Hashtable();

    /**
     * Reads the header: 0x01, varint 1, varint 4, an optional varint 0, then the string table
     * length and its bytes.
     */
    public Document(String name, byte[] data, byte[] indexes) {
        this.moduleName = name;
        this.indexes = indexes;
        this.scope = this;
        reader = new ByteReader(data);
        reader.readByte();
        reader.readVarInt();
        reader.readVarInt();
        int length = reader.readVarInt();
        if (length == 0) {
            length = reader.readVarInt();
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each byte becomes one char, so a name's offset in text is its byte offset within the
            // table.
            chars[i] = (char) reader.readByte();
        }
        text = new String(chars);
        // Element ids are offsets into the whole data, header included; the root's tag byte is the
        // first byte after the table.
        rootOffset = reader.position;
    }

    /**
     * The document held in memory as name.obj, else one made from the stored bytes, else null.
     */
    public static Document load(String name) {
        RecordStoreCache store = MIDPMoblet.getInstance().getStore();
        // A held instance is returned as it is, with its set values and cached items.
        Object obj = store.get(name + ".obj");
        if (obj instanceof Document) {
            return (Document) obj;
        }
        obj = store.get(name);
        if (!(obj instanceof byte[])) {
            return null;
        }
        Object idx = store.get(name + ".indexes");
        // Index bytes are optional; without them parse scans the data instead.
        return new Document(name, (byte[]) obj, idx instanceof byte[] ? (byte[]) idx : null);
    }

    public final void flush() {
        // From here on, load returns this same instance.
        MIDPMoblet.getInstance().getStore().putObject(moduleName + ".obj", this);
    }

    /**
     * Registers every element id with the store, from the index bytes when there are any.
     */
    public final void parse() {
        open();
        RecordStoreCache store = MIDPMoblet.getInstance().getStore();
        if (indexes != null && indexes.length > 0) {
            ByteReader r = new ByteReader(indexes);
            // Index bytes are pairs: an id string, then the varint offset of its element's tag
            // byte.
            while (r.position < indexes.length) {
                String id = r.readString();
                store.putEntry(id, new NodeRef(r.readVarInt(), this));
            }
            return;
        }
        // The scan reads tokens in flat order and ignores nesting; end markers 0x01 fall to
        // skipValue, which reads nothing more for them.
        ByteReader r = new ByteReader(reader.data);
        r.position = rootOffset;
        while (r.position < r.data.length) {
            int pos = r.position;
            int b = r.readByte();
            if (isElement(b)) {
                r.readVarInt();
                if ((b & 0x80) != 0) {
                    skipAttributes(r);
                    // This seeks the shared reader, so after a scan the current element is the
                    // last one that carries attributes.
                    String id = getAttribute(pos, "id");
                    if (id != null) {
                        store.putEntry(id, new NodeRef(pos, this));
                    }
                }
            } else {
                skipValue(r, b);
            }
        }
    }

    /**
     * Makes a Style of each style element under the root.
     */
    public final void index() {
        // getName seeks each child, moving the shared parser before Style.parse receives the
        // offset.
        int[] children = getChildren(rootOffset);
        for (int i = 0; i < children.length; i++) {
            if (getName(children[i]).equals("style")) {
                Style.parse(children[i], this);
            }
        }
    }

    public final void finish() {
        // Leaves the root's start tag current, with cursor at rootOffset and depth 1.
        seek(rootOffset);
    }

    public final void open() {
        if (reader.data == null) {
            reader.data = (byte[]) MIDPMoblet.getInstance().getStore().get(moduleName);
        }
    }

    public final void release() {
        values = new Hashtable();
        // The data is dropped only when the store holds bytes to reload it from, so a document
        // built from bytes alone keeps them.
        if (MIDPMoblet.getInstance().getStore().get(moduleName) instanceof byte[]) {
            reader.data = null;
        }
    }

    // The element's start tag becomes the current event, read as next() reads one.
    public final void seek(int i) {
        open();
        reader.position = i;
        // Depth restarts at 0, so once the sought element ends, a parent's 0x01 reports event 1
        // rather than climbing to the parents.
        depth = 0;
        eventType = 0;
        emptyEnd = false;
        next();
    }

    public final void rewind() {
        open();
        // Unlike seek, rewind reads no event: with cursor at -1, enter scans from rootOffset and
        // lands on the root itself.
        cursor = -1;
        reader.position = rootOffset;
        eventType = 0;
        depth = 0;
        emptyEnd = false;
        values = new Hashtable();
    }

    public final void setCursor(int element, int position) {
        // Moves cursor and the reader, and leaves depth and event state as they are.
        cursor = element;
        reader.position = position;
    }

    public final int next() {
        // Depth drops one call late, so an end-tag event still counts its element in position().
        if (eventType == 3) {
            depth--;
        }
        if (emptyEnd) {
            emptyEnd = false;
            return eventType = 3;
        }
        int b = peek(reader);
        if (b == -1 || (b == 0x01 && depth <= 0)) {
            depth = 0;
            return eventType = 1;
        }
        if (b == 0x01) {
            reader.readByte();
            // Consumes the end marker; the name comes from the open element on top of the stack.
            name = nameAt(openElements[depth - 1]);
            return eventType = 3;
        }
        if (isElement(b)) {
            cursor = reader.position;
            reader.readByte();
            name = stringAt(reader.readVarInt());
            if ((b & 0x80) != 0) {
                skipAttributes(reader);
            }
            if (depth == openElements.length) {
                int[] grown = new int[depth * 2];
                System.arraycopy(openElements, 0, grown, 0, depth);
                openElements = grown;
            }
            openElements[depth++] = cursor;
            // Without the content flag 0x40 no end marker follows, so the next call makes up the
            // end tag.
            emptyEnd = (b & 0x40) == 0;
            return eventType = 2;
        }
        // Any other byte starts a run of value tokens, joined into one text event.
        eventText = readValue(reader);
        return eventType = 4;
    }

    public final int getEventType() {
        return eventType;
    }

    public final int position() {
        return depth;
    }

    /**
     * Moves to the first child element of the current start tag, leaving the reader on its tag
     * byte; without one, the reader stops on the element's end.
     */
    public final void enter() {
        // An element without content has no child to move to.
        if (cursor != -1 && emptyEnd) {
            return;
        }
        int b;
        // Stops at an end marker without consuming it.
        while ((b = peek(reader)) != -1 && b != 0x01) {
            if (isElement(b)) {
                cursor = reader.position;
                name = nameAt(cursor);
                return;
            }
            skipValue(reader, reader.readByte());
        }
    }

    public final void startBody() {
        ByteReader r = new ByteReader(reader.data);
        r.position = cursor;
        skipElement(r);
        // skipElement stops after the element's last byte; with content that byte is the closing
        // 0x01, so the offset is that marker's own, else the byte after the element.
        bodyOffset = (reader.data[cursor] & 0x40) != 0 ? r.position - 1 : r.position;
    }

    public final int getBodyOffset() {
        return bodyOffset;
    }

    public final int getNodeType() {
        if (emptyEnd) {
            return 3;
        }
        // Peeks without consuming, so this previews what next will report, except that a 0x01 here
        // is 3 even where next gives 1 at depth 0.
        int b = peek(reader);
        if (b == -1) {
            return 1;
        }
        if (b == 0x01) {
            return 3;
        }
        return isElement(b) ? 2 : 4;
    }

    public final String getName() {
        return name;
    }

    // Members that seek take the document's lock, as callers do around their own seeks.
    public final synchronized String getName(int i) {
        seek(i);
        return name;
    }

    public final String getText() {
        return eventText;
    }

    public final synchronized String getAttribute(int i, String n) {
        seek(i);
        return getAttribute(n);
    }

    /**
     * The current element's attribute, with items and preferences rendered; a value set with
     * setAttribute wins. Null when the attribute is absent.
     */
    public final String getAttribute(String n) {
        // Keyed by the element's offset, so a set value applies to whichever element cursor names.
        String set = (String) values.get(cursor + " " + n);
        if (set != null) {
            return set;
        }
        ByteReader r = findAttribute(n);
        return r == null ? null : readValue(r);
    }

    public final void setAttribute(int i, String n, String v) {
        // The encoded bytes stay as they are; rewind and release discard this value.
        values.put(i + " " + n, v);
    }

    /**
     * The text directly inside the current element.
     */
    public final String getValue() {
        StringBuffer sb = new StringBuffer();
        ByteReader r = content(cursor);
        if (r != null) {
            int b;
            while ((b = peek(r)) != 0x01 && b != -1) {
                // Child elements are skipped whole, so only direct text counts: "hi <b>bold</b>
                // there" gives "hi  there", with two spaces.
                if (isElement(b)) {
                    skipElement(r);
                } else {
                    sb.append(readValue(r));
                }
            }
        }
        return sb.toString();
    }

    public final int[] getChildren() {
        return getChildren(cursor);
    }

    public final int[] getChildren(int i) {
        // Reading by offset needs the bytes present.
        open();
        // Starts with room for 8 ids and doubles as needed, then is trimmed to the count.
        int[] ids = new int[8];
        int count = 0;
        ByteReader r = content(i);
        if (r != null) {
            int b;
            while ((b = peek(r)) != 0x01 && b != -1) {
                if (isElement(b)) {
                    if (count == ids.length) {
                        int[] grown = new int[count * 2];
                        System.arraycopy(ids, 0, grown, 0, count);
                        ids = grown;
                    }
                    ids[count++] = r.position;
                    skipElement(r);
                } else {
                    skipValue(r, r.readByte());
                }
            }
        }
        int[] result = new int[count];
        System.arraycopy(ids, 0, result, 0, count);
        return result;
    }

    public final boolean hasValue(int i) {
        open();
        // Nonzero when the tag byte has the attribute flag 0x80 or the content flag 0x40.
        return (reader.data[i] & 0xC0) != 0;
    }

    public final boolean isVisible() {
        String visible = getAttribute("visible");
        // Visible unless the attribute is exactly "false"; an absent attribute counts as visible.
        return visible == null || !visible.equals("false");
    }

    public final Style getTheme() {
        return Style.getStyle();
    }

    public final Item item(int offset) {
        // Keyed by the expression's string-table offset, so each expression is parsed once per
        // document.
        Integer key = new Integer(offset);
        Item item = (Item) items.get(key);
        if (item == null) {
            item = new Item(stringAt(offset));
            items.put(key, item);
        }
        return item;
    }

    /**
     * The Item of the current element's attribute when its value is an #item, else null.
     */
    public final Item getItem(String n) {
        ByteReader r = findAttribute(n);
        // An Item comes back only when the first value token is an item (0x80); a text or pref
        // token first gives null.
        if (r == null || r.readByte() != 0x80) {
            return null;
        }
        return item(r.readVarInt());
    }

    /**
     * Reads a #pref operand and returns its key.
     */
    public final String evaluate(ByteReader r) {
        return stringAt(r.readVarInt());
    }

    // Returns a reader on element i's content, or null when it has none.
    private ByteReader content(int i) {
        ByteReader r = new ByteReader(reader.data);
        r.position = i;
        int b = r.readByte();
        r.readVarInt();
        if ((b & 0x80) != 0) {
            skipAttributes(r);
        }
        // The reader is left just past the attribute terminator, where the content begins.
        return (b & 0x40) != 0 ? r : null;
    }

    // Returns a reader on the first value token of the current element's attribute n, or null.
    private ByteReader findAttribute(String n) {
        ByteReader r = new ByteReader(reader.data);
        r.position = cursor;
        int b = r.readByte();
        r.readVarInt();
        if ((b & 0x80) == 0) {
            return null;
        }
        // Each attribute is a 0x04 marker and a name offset, then its value tokens; the list ends
        // at 0x01.
        while ((b = r.readByte()) != 0x01 && b != -1) {
            if (b == 0x04) {
                if (stringAt(r.readVarInt()).equals(n)) {
                    // The reader is left on the first value token.
                    return r;
                }
            } else {
                skipValue(r, b);
            }
        }
        return null;
    }

    // Joins neighbouring value tokens; rendering an item keeps the parser state as it was.
    private String readValue(ByteReader r) {
        StringBuffer sb = new StringBuffer();
        int b;
        // Joins string (0x03), item (0x80) and pref (0x81) tokens; any other byte, such as 0x01 or
        // a name marker, ends the value.
        while ((b = peek(r)) == 0x03 || b == 0x80 || b == 0x81) {
            r.readByte();
            if (b == 0x03) {
                sb.append(r.readString());
            } else if (b == 0x80) {
                Item item = item(r.readVarInt());
                // render may seek this document through getName, getChildren or seek, rewriting
                // the parser fields and the entries of openElements, so all of them are copied
                // here and put back after.
                int savedCursor = cursor, savedPosition = reader.position, savedEvent = eventType;
                int savedDepth = depth;
                boolean savedEmptyEnd = emptyEnd;
                String savedName = name, savedText = eventText;
                int[] savedOpen = new int[openElements.length];
                System.arraycopy(openElements, 0, savedOpen, 0, savedOpen.length);
                sb.append(item.render(this));
                cursor = savedCursor;
                reader.position = savedPosition;
                eventType = savedEvent;
                depth = savedDepth;
                emptyEnd = savedEmptyEnd;
                name = savedName;
                eventText = savedText;
                openElements = savedOpen;
            } else {
                Object pref = MIDPMoblet.getInstance().getStore().get(evaluate(r));
                // A missing or non-string pref renders as "": with walk.key set to "K",
                // "p#pref(walk.key)q#pref(walk.none)" gives "pKq".
                sb.append(pref instanceof String ? (String) pref : "");
            }
        }
        return sb.toString();
    }

    private String nameAt(int i) {
        ByteReader r = new ByteReader(reader.data);
        // Skips the tag byte to reach the varint name offset.
        r.position = i + 1;
        return stringAt(r.readVarInt());
    }

    private String stringAt(int offset) {
        // Each table entry must end in a NUL char, and the substring stops just before it.
        return text.substring(offset, text.indexOf('\0', offset));
    }

    private static int peek(ByteReader r) {
        // The byte as an unsigned value, or -1 past the end of the data.
        return r.position < r.data.length ? r.data[r.position] & 0xff : -1;
    }

    private static boolean isElement(int b) {
        // Low six bits equal to 0x04 mark a tag; the top bits are flags (0x80 attributes, 0x40
        // content), so 0x04, 0x44, 0x84 and 0xC4 all count as elements.
        return (b & 0x3F) == 0x04;
    }

    private static void skipValue(ByteReader r, int b) {
        // The token byte has already been read; 0x01 and unknown bytes take nothing more.
        if (b == 0x03) {
            r.readString();
        } else if (b == 0x80 || b == 0x81) {
            r.readVarInt();
        }
    }

    private static void skipAttributes(ByteReader r) {
        int b;
        // Consumes everything up to and including the terminating 0x01.
        while ((b = r.readByte()) != 0x01 && b != -1) {
            if (b == 0x04) {
                r.readVarInt();
            } else {
                skipValue(r, b);
            }
        }
    }

    private static void skipElement(ByteReader r) {
        int b = r.readByte();
        r.readVarInt();
        if ((b & 0x80) != 0) {
            skipAttributes(r);
        }
        if ((b & 0x40) != 0) {
            while ((b = r.readByte()) != 0x01 && b != -1) {
                if (isElement(b)) {
                    // Steps back so that the recursive call reads the child's tag byte itself.
                    r.position--;
                    skipElement(r);
                } else {
                    skipValue(r, b);
                }
            }
        }
    }
}
