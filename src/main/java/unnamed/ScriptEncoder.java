/*
 * Re-encodes a run of script tokens from a ByteReader into a new byte array, stopping once the
 * reader reaches a given position. Literal and numeric tokens are copied unchanged. Item
 * references are either kept as offsets or replaced by their rendered text, and preference
 * references are replaced by the value stored under the evaluated key. Unless compact, the output
 * starts with a header holding the document's text. Rendering uses the document's shared cursor
 * and current node, so both are saved and restored around it.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.IOException;

public final class ScriptEncoder {

    public boolean compact;
    public boolean inlineStrings;
    public Document document;

    public ScriptEncoder(Document doc, boolean compact, boolean inlineStrings) {
        this.document = doc;
        this.compact = compact;
        this.inlineStrings = inlineStrings;
    }

    /**
     * At least one token is always read, because the end check follows the switch; the result is
     * trimmed to exactly cur bytes.
     */
    public final byte[] encode(ByteReader reader, int pos) throws IOException {
        byte[] buf = new byte[1000];
        int cur = 0;
        if (!compact) {
            // The header takes one byte per text char plus at most 9 more: its first byte and
            // three varints of a byte each, and the length's varint of up to 5.
            buf = ensureCapacity(buf, document.text.length() + 9);
            cur = writeHeader(buf, 0, inlineStrings, document.text);
        }
        while (true) {
            String tmp;
            int tag = reader.readByte();
            switch (tag) {
                // These four tags each carry one varint, which is copied unchanged after the tag
                // byte.
                case 0x04:
                case 0x44:
                case 0x84:
                case 0xC4:
                    buf = ensureCapacity(buf, cur + 1);
                    buf[cur++] = (byte) tag;
                    int val = reader.readVarInt();
                    buf = ensureCapacity(buf, cur + 5);
                    cur = writeVarint(val, buf, cur);
                    break;
                case 0x01:
                    buf = ensureCapacity(buf, cur + 1);
                    buf[cur++] = (byte) tag;
                    break;
                case 0x03:
                    buf = ensureCapacity(buf, cur + 1);
                    buf[cur++] = (byte) tag;
                    buf = ensureCapacity(buf, cur + 1);
                    tmp = reader.readString();
                    buf = ensureCapacity(buf, cur + tmp.length());
                    cur = writeString(tmp, buf, cur);
                    break;
                case 0x80: // #item
                    int offset = reader.readVarInt();
                    Item item = document.item(offset);
                    // In non-compact output every item, and in compact output only computed items,
                    // becomes a 0x03 string token holding its text.
                    if (!compact || item.computed) {
                        buf = ensureCapacity(buf, cur + 1);
                        buf[cur++] = 0x03;
                        int savedCursor = document.cursor, savedPosition = reader.position;
                        NodeRef oldRef = document.currentRef;
                        String result;
                        // A computed item is resolved in the scope of the node the document
                        // currently points at; otherwise it is rendered against the document.
                        if (oldRef != null && item.computed && oldRef.document != null) {
                            result = item.resolve(oldRef.document.scope, oldRef.index);
                        } else {
                            result = item.render(document);
                        }
                        buf = ensureCapacity(buf, cur + result.length());
                        cur = writeString(result, buf, cur);
                        // Rendering may move the cursor, the current node and the reader, so all
                        // three are restored before the next token is read.
                        document.currentRef = oldRef;
                        document.cursor = savedCursor;
                        reader.position = savedPosition;
                    } else {
                        buf = ensureCapacity(buf, cur + 1);
                        buf[cur++] = (byte) tag;
                        buf = ensureCapacity(buf, cur + 5);
                        cur = writeVarint(offset, buf, cur);
                    }
                    break;
                case 0x81: // #pref
                    buf = ensureCapacity(buf, cur + 1);
                    buf[cur++] = 0x03;
                    // The key is the expression that follows in the reader; a missing value is
                    // written as an empty string, which is just the terminator byte.
                    tmp = (String) MIDPMoblet.getInstance().getStore().get(document.evaluate(reader));
                    if (tmp != null) {
                        buf = ensureCapacity(buf, cur + tmp.length());
                        cur = writeString(tmp, buf, cur);
                    } else {
                        buf = ensureCapacity(buf, cur + "".length());
                        cur = writeString("", buf, cur);
                    }
                    break;
                // Unknown tags write nothing, and reading goes on.
                default:
                    break;
            }
            if (reader.position >= pos) {
                if (buf.length > cur) {
                    byte[] tmpbuf = new byte[cur];
                    System.arraycopy(buf, 0, tmpbuf, 0, cur);
                    buf = tmpbuf;
                }
                return buf;
            }
        }
    }

    /**
     * Layout: byte 0x01, varints 1 and 4, a varint 0 only when inlineStrings is set, then the char
     * count as a varint and the low byte of each char.
     */
    private static int writeHeader(byte[] buf, int offset, boolean inlineStrings, String header) {
        buf[offset++] = 0x01;
        offset = writeVarint(1, buf, offset);
        offset = writeVarint(4, buf, offset);
        if (inlineStrings) {
            offset = writeVarint(0, buf, offset);
        }
        // now add the string
        char chars[] = header.toCharArray();
        offset = writeVarint(chars.length, buf, offset);
        for (int i = 0; i < chars.length; i++) {
            buf[offset++] = (byte) chars[i];
        }
        return offset;
    }

    /**
     * Big-endian base-128 with seven bits per byte, most significant group first, and the high bit
     * set on all but the last. For example, 300 splits into groups 2 and 44 and is written as 0x82
     * 0x2C; a non-negative int takes at most 5 bytes.
     */
    private static int writeVarint(int val, byte[] buf, int offset) {
        int len = 0;
        byte[] tmpvar = new byte[5];
        do {
            tmpvar[len++] = (byte) (val & 0x7F);
            val >>= 7;
        } while (val != 0);
        while (len > 1) {
            buf[offset++] = (byte) (0x80 | tmpvar[--len]);
        }
        buf[offset++] = tmpvar[0];
        return offset;
    }

    /**
     * Writes the low byte of each char followed by a zero terminator, so it writes len + 1 bytes.
     */
    private static int writeString(String in, byte[] buf, int offset)
            throws IOException {
        int len = in.length();
        for (int i = 0; i < len; i++) {
            buf[offset++] = (byte) in.charAt(i);
        }
        buf[offset++] = 0;
        return offset;
    }

    /**
     * Grows the buffer when its length is at most target, so afterwards its length exceeds target.
     * That one byte past target holds a string's terminator. The new size is target * 2.
     */
    private static byte[] ensureCapacity(byte buf[], int target) {
        if (buf.length <= target) {
            byte[] tmpbuf = new byte[target * 2]; // exponential growth
            System.arraycopy(buf, 0, tmpbuf, 0, buf.length);
            return tmpbuf;
        } else {
            return buf;
        }
    }
}
