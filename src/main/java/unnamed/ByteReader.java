/*
 * Reads an in-memory byte array through one public cursor, position, with one saved mark. It reads
 * single unsigned bytes, bulk copies, 7-bit varints and zero-terminated strings. setMark and reset
 * save and restore the cursor. splice rebuilds the array with a byte range replaced or removed and
 * leaves position unchanged.
 */
package unnamed;

public final class ByteReader {
    public ByteReader(byte bytes[])
    {
        position = 0;
        markPosition = 0;
        data = bytes;
    }

    /**
     * Copies j bytes starting at offset i; with null bytes, data stays null and size reports 0.
     */
    public ByteReader(byte bytes[], int i, int j)
    {
        position = 0;
        markPosition = 0;
        if(bytes != null)
        {
            data = new byte[j];
            System.arraycopy(bytes, i, data, 0, j);
        }
    }

    // Replaces data[i..j) with insert, or just removes that range when insert is null.
    public final void splice(byte insert[], int i, int j)
    {
        // Locks the current array object; after data is replaced, later calls lock the new array.
        // Example: length 10, i 2, j 5 and 4 inserted bytes give 10 + 4 - 3 = 11 bytes.
        synchronized(data)
        {
            byte spliced[] = null;
            if(insert != null)
                spliced = new byte[(data.length + insert.length) - (j - i)];
            else
                spliced = new byte[data.length - (j - i)];
            if(insert != null)
            {
                System.arraycopy(data, 0, spliced, 0, i);
                System.arraycopy(insert, 0, spliced, i, insert.length);
                System.arraycopy(data, j, spliced, i + insert.length, data.length - j);
            } else
            {
                System.arraycopy(data, 0, spliced, 0, i);
                System.arraycopy(data, j, spliced, i, data.length - j);
            }
            data = spliced;
            System.gc();
        }
    }

    public final int readByte()
    {
        // Yields 0 to 255, and -1 once position reaches the end.
        if(position < data.length)
            return data[position++] & 0xff;
        else
            return -1;
    }

    public final synchronized int readBytes(byte buffer[], int i, int j)
    {
        if(buffer == null)
            throw new NullPointerException();
        // The i + j < 0 test catches int overflow of the sum.
        if(i < 0 || i > buffer.length || j < 0 || i + j > buffer.length || i + j < 0)
            throw new IndexOutOfBoundsException();
        if(position >= data.length)
            return -1;
        // Short reads are clamped: with 10 bytes, position 8 and j 5, it copies and returns 2.
        if(position + j > data.length)
            j = data.length - position;
        if(j <= 0)
        {
            return 0;
        } else
        {
            System.arraycopy(data, position, buffer, i, j);
            position += j;
            return j;
        }
    }

    public final synchronized void setMark()
    {
        markPosition = position;
    }

    // 7 bits per byte, most significant group first; the high bit marks continuation.
    public final int readVarInt()
    {
        int i = 0;
        int k;
        do
        {
            k = readByte();
            if(k == -1)
                throw new RuntimeException("Unexpected end of stream");
            // Example: bytes 0x81 then 0x00 give (1 << 7) | 0 = 128.
            i = i << 7 | k & 0x7f;
        } while((k & 0x80) != 0);
        return i;
    }

    public final synchronized void reset()
    {
        position = markPosition;
    }

    public final String readString()
    {
        char chars[] = new char[30];
        int j = 0;
        int i;
        // Stops at a zero byte or the end; each byte becomes one char directly, and the buffer
        // doubles from 30 when full.
        while((i = readByte()) > 0) 
        {
            if(chars.length == j)
            {
                char grown[] = new char[chars.length * 2];
                System.arraycopy(chars, 0, grown, 0, chars.length);
                chars = grown;
            }
            chars[j++] = (char)i;
        }
        return new String(chars, 0, j);
    }

    public final char[] readChars()
    {
        char chars[] = new char[30];
        int j = 0;
        int i;
        while((i = readByte()) > 0) 
        {
            if(chars.length == j)
            {
                char grown[] = new char[chars.length * 2];
                System.arraycopy(chars, 0, grown, 0, chars.length);
                chars = grown;
            }
            chars[j++] = (char)i;
        }
        // Trimmed to the exact length, so an empty string yields a zero-length array.
        if(j < chars.length)
        {
            char trimmed[] = new char[j];
            System.arraycopy(chars, 0, trimmed, 0, j);
            chars = trimmed;
        }
        return chars;
    }

    public final int size()
    {
        if(data == null)
            return 0;
        else
            return data.length;
    }

    public int position;
    public byte data[];
    public int markPosition;
}
