/*
 * Sends one HTTP request to baseUrl, or to redirectUrl once one is known, with an
 * application-supplied suffix, and parses a binary response. The response starts with an 8-byte
 * header holding a protocol version, a 24-bit user id, 3 version bytes stored as "lversion", and a
 * mode byte that drives expiration handling. After that come a 24-bit body length and the body,
 * returned whole or split into two parts. download follows one 307 redirect. cancel sets a
 * volatile flag that readResponse checks between blocking steps, returning null. setBaseUrl resets
 * that flag and the redirect so the object can be reused.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;

public final class HttpRequest {

    public String contentType;
    public String baseUrl;
    public String referer;
    public String redirectUrl;
    public volatile boolean cancelled;
    public byte[] requestBody;
    /**
     * Shared zero-length default body; with it, a GET opens no output stream.
     */
    public static byte[] emptyBytes = new byte[0];
    public int protocolVersion;
    public int responseCode;
    /**
     * Flat name/value array: pair i sits at indices 2i and 2i+1, and headerCount counts pairs, not
     * slots.
     */
    public String[] headers;
    public int headerCount;
    public HttpConnection connection;

    public HttpRequest() {
        this.contentType = "application/mil";
        this.baseUrl = null;
        this.referer = null;
        this.redirectUrl = null;
        this.cancelled = false;
        this.requestBody = HttpRequest.emptyBytes;
        this.headers = new String[16];
        this.headerCount = 0;
        this.connection = null;
    }

    /**
     * Every exception is swallowed, so null means failure, cancellation or an unfollowed redirect.
     * After a 307, the first readResponse returns null with redirectUrl set, and the second call
     * requests the Location URL. Only one redirect is followed, and other redirect codes fail with
     * "Download failed".
     */
    public final byte[][] download(final boolean splitParts) {
        byte[][] array = null;
        try {
            array = this.readResponse(splitParts);
            if (this.responseCode == HttpConnection.HTTP_TEMP_REDIRECT && this.redirectUrl != null) {
                array = this.readResponse(splitParts);
            }
        }
        catch (Exception ex) {
            if (this.cancelled) {
                return null;
            }
        }
        return array;
    }

    private byte[][] readResponse(final boolean splitParts) throws Exception {
        OutputStream outputStream = null;
        DataInputStream dataInputStream = null;
        try {
            if (this.cancelled) {
                return null;
            }
            String urlSuffix = MIDPMoblet.getInstance().getUrlAddition();
            // redirectUrl takes precedence over baseUrl, and the suffix is appended to either.
            this.connection = (HttpConnection) Connector.open(String.valueOf(this.redirectUrl != null ? this.redirectUrl : this.baseUrl) + urlSuffix);
            // A GET sets no content headers. POST sends the body length as Content-Length, 0 for
            // the default empty body.
            if (MIDPMoblet.useGet) {
                this.connection.setRequestMethod("GET");
            }
            else {
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Content-Language", "en-US");
                this.connection.setRequestProperty("Content-Type", this.contentType);
                this.connection.setRequestProperty("Content-Length", String.valueOf(this.requestBody.length));
            }
            try {
                if (this.headerCount > 0) {
                    for (int i = 0; i < this.headerCount; ++i) {
                        // Example: pair 2 is sent with the name from headers[4] and the value from
                        // headers[5].
                        this.connection.setRequestProperty(this.headers[i << 1], this.headers[(i << 1) + 1]);
                    }
                }
                // A GET without a body opens no output stream: the stream would turn it into a
                // POST.
                if (!MIDPMoblet.useGet || this.requestBody.length > 0) {
                    outputStream = this.connection.openOutputStream();
                }
                // The flag is checked between blocking calls, so a cancel that arrives while a
                // call is blocked takes effect only after that call returns or throws.
                if (this.cancelled) {
                    return null;
                }
                if (outputStream != null && this.requestBody.length > 0) {
                    outputStream.write(this.requestBody);
                    outputStream.flush();
                }
                if (this.cancelled) {
                    return null;
                }
                dataInputStream = this.connection.openDataInputStream();
            }
            catch (Exception ex) {
                // After a cancel, an exception is turned into the same null result as any other
                // cancellation, so download reports no error.
                if (this.cancelled) {
                    return null;
                }
                throw ex;
            }
            if (this.cancelled) {
                return null;
            }
            this.responseCode = this.connection.getResponseCode();
            if (this.responseCode == HttpConnection.HTTP_TEMP_REDIRECT) {
                // The Location header is kept, and the null return tells download to issue a
                // second request.
                this.redirectUrl = this.connection.getHeaderField("Location");
                return null;
            }
            if (this.responseCode != HttpConnection.HTTP_OK) {
                throw new IOException("Download failed");
            }
            // 11 bytes, enough for the 8-byte header now and for the mode 1 trailer later, which
            // reuses this buffer.
            byte[] header = new byte[11];
            dataInputStream.readFully(header, 0, 8);
            int pos = 0;
            this.protocolVersion = header[pos++];
            // The masks undo byte sign extension: bytes 0x80 0x00 0x01 give 0x800001 = 8388609
            // instead of a negative number.
            MIDPMoblet.getInstance().setUserId(String.valueOf(((header[pos++] << 16) & 0xFF0000) | ((header[pos++] << 8) & 0xFF00) | (header[pos++] & 0xFF)), false);
            byte[] version = new byte[3];
            version[0] = header[pos++];
            version[1] = header[pos++];
            version[2] = header[pos++];
            try {
                // A record store failure after a cancel is reported as null rather than thrown.
                MIDPMoblet.getInstance().getStore().put("lversion", version, true);
            }
            catch (RecordStoreException ex) {
                if (this.cancelled) {
                    return null;
                }
                throw ex;
            }
            // Mode 0 and mode 1 reset pos and read a trailer into the start of header. Any other
            // mode reads nothing more, so the length below comes from header bytes 8 to 10, which
            // are still zero.
            switch (header[pos++]) {
                case 0: {
                    pos = 0;
                    // Mode 0 reads only the 3 length bytes and drops any stored expiration.
                    dataInputStream.readFully(header, 0, 3);
                    MIDPMoblet.getInstance().getStore().remove("moblet_expiration");
                    break;
                }
                case 1: {
                    pos = 0;
                    dataInputStream.readFully(header, 0, 11);
                    // Eight big-endian bytes form the expiration, which is compared with
                    // System.currentTimeMillis(); the length then follows at header bytes 8 to 10.
                    // showExpiryWarning is called whether or not the time has passed.
                    long expiration = 0L | (header[pos++] & 0xFF);
                    expiration = (expiration << 8) | (header[pos++] & 0xFF);
                    expiration = (expiration << 8) | (header[pos++] & 0xFF);
                    expiration = (expiration << 8) | (header[pos++] & 0xFF);
                    expiration = (expiration << 8) | (header[pos++] & 0xFF);
                    expiration = (expiration << 8) | (header[pos++] & 0xFF);
                    expiration = (expiration << 8) | (header[pos++] & 0xFF);
                    expiration = (expiration << 8) | (header[pos++] & 0xFF);
                    MIDPMoblet.getInstance().setExpiration(expiration);
                    if (expiration < System.currentTimeMillis()) {
                        MIDPMoblet.getInstance().onExpired(null);
                    }
                    MIDPMoblet.getInstance().showExpiryWarning(null);
                    break;
                }
                case 3: {
                    MIDPMoblet.getInstance().onExpired(null);
                    break;
                }
            }
            // A 24-bit unsigned length, at most 16777215. Bytes 0x00 0x01 0x00 give 256.
            final int length = ((header[pos++] << 16) & 0xFF0000) | ((header[pos++] << 8) & 0xFF00) | (header[pos++] & 0xFF);
            byte[][] result;
            if (!splitParts) {
                result = new byte[1][];
                final byte[] body = new byte[length];
                // If the stream ends at once, read returns -1, the loop is skipped and the length
                // check fails.
                int read = dataInputStream.read(body, 0, length);
                int total = read;
                if (total != length) {
                    // read may return fewer bytes than asked. A stream that ends first fails the
                    // download.
                    while (read > 0) {
                        if (this.cancelled) {
                            return null;
                        }
                        read = dataInputStream.read(body, total, length - total);
                        // A -1 from read lowers total by one and ends the loop, and the check
                        // after it then fails.
                        total += read;
                    }
                    if (total != length) {
                        throw new IOException("Download failed");
                    }
                }
                result[0] = body;
            }
            else {
                if (this.cancelled) {
                    return null;
                }
                // In split mode, length covers the size prefix plus both parts.
                result = new byte[2][];
                // variable-length size of the first part, 7 bits per byte
                int firstLength = 0;
                int prefixBytes = 0;
                int value;
                do {
                    ++prefixBytes;
                    value = dataInputStream.read();
                    if (value == -1) {
                        throw new RuntimeException("Unexpected end of stream");
                    }
                    // Example: bytes 0x81 0x00 give 1, then (1<<7)|0 = 128, and the loop stops
                    // because 0x00 has no high bit, so firstLength is 128 and prefixBytes is 2.
                    // Each step rejects a size that overflows or exceeds what remains of length.
                    firstLength = (firstLength << 7) | (value & 0x7F);
                    if (firstLength < 0 || firstLength > length - prefixBytes) {
                        throw new IOException("Invalid response length");
                    }
                } while ((value & 0x80) != 0x0);
                final byte[] firstPart = new byte[firstLength];
                int firstRead = dataInputStream.read(firstPart, 0, firstLength);
                int firstTotal = firstRead;
                if (firstTotal != firstLength) {
                    while (firstRead > 0) {
                        if (this.cancelled) {
                            return null;
                        }
                        firstRead = dataInputStream.read(firstPart, firstTotal, firstLength - firstTotal);
                        firstTotal += firstRead;
                    }
                    if (firstTotal != firstLength) {
                        throw new IOException("Download failed");
                    }
                }
                result[0] = firstPart;
                // The second part takes the rest: with length 300, a 2-byte prefix and a 128-byte
                // first part it gets 170 bytes.
                final byte[] secondPart = new byte[length - firstLength - prefixBytes];
                int secondRead = dataInputStream.read(secondPart, 0, secondPart.length);
                int secondTotal = secondRead;
                if (secondTotal != secondPart.length) {
                    while (secondRead > 0) {
                        if (this.cancelled) {
                            return null;
                        }
                        secondRead = dataInputStream.read(secondPart, secondTotal, secondPart.length - secondTotal);
                        secondTotal += secondRead;
                    }
                    if (secondTotal != secondPart.length) {
                        throw new IOException("Download failed");
                    }
                }
                result[1] = secondPart;
            }
            if (this.cancelled) {
                return null;
            }
            return result;
        }
        finally {
            // Runs on every exit, including the null returns for cancel and redirect, so each
            // request closes its streams and connection.
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
            System.gc();
        }
    }

    public final void cancel() {
        // Only sets the flag. A blocking read in progress is not interrupted here.
        this.cancelled = true;
    }

    public final void setBaseUrl(final String baseUrl) {
        // Clears the redirect and the cancel flag, so a request that was cancelled earlier can be
        // used again.
        this.baseUrl = baseUrl;
        this.redirectUrl = null;
        this.cancelled = false;
    }

    public final void addHeader(final String name, final String value) {
        // headers are kept as name/value pairs
        if ((this.headerCount << 1) + 1 >= this.headers.length) {
            final String[] headers = new String[16 + this.headers.length];
            System.arraycopy(this.headers, 0, headers, 0, this.headers.length);
            this.headers = headers;
        }
        this.headers[this.headerCount << 1] = name;
        this.headers[(this.headerCount << 1) + 1] = value;
        ++this.headerCount;
    }

}
