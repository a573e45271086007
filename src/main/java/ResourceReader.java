/*
 * Loads a numbered resource whole into a byte array, adds its size to ItemTable.dataBytes, and
 * decodes such arrays as big-endian shorts or as zero-terminated strings. Separately, read fills
 * the shared buffer with exactly n bytes from a stream. After that, readShort reads at a given
 * offset and readByte walks a cursor from the start, so both see only what the last read put
 * there.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// Reads the numbered data resources (/<id>.bin) and fixed-size chunks of a stream.
public final class ResourceReader {

    /**
     * Grows to the largest read so far and never shrinks; every read overwrites it.
     */
    public static byte[] buffer = new byte[256];
    private static int cursor;

    // Reads exactly n bytes into buffer and puts the cursor at its start.
    public static final void read(InputStream in, int n) throws IOException {
        if (buffer.length < n) {
            buffer = new byte[n];
        }
        // InputStream.read may return fewer bytes than asked, so this loops. An early end of
        // stream throws EOFException instead of leaving the tail stale.
        for (int off = 0; off < n; ) {
            int got = in.read(buffer, off, n - off);
            if (got < 0) {
                throw new EOFException();
            }
            off += got;
        }
        cursor = 0;
    }

    public static final short readShort(int off) {
        return (short) ((buffer[off] << 8) | (buffer[off + 1] & 0xFF));
    }

    public static final byte readByte() {
        return buffer[cursor++];
    }

    public static final byte[] loadBytes(int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = App.openResource("/" + id + ".bin");
            byte[] chunk = new byte[256];
            int got;
            while ((got = in.read(chunk)) > 0) {
                out.write(chunk, 0, got);
            }
            in.close();
        } catch (IOException e) {
            // The bytes read before the failure, possibly none, are still returned and counted.
            App.reportException(e, id);
        }
        ItemTable.dataBytes += out.size();
        return out.toByteArray();
    }

    // Big-endian shorts
    public static final short[] loadShorts(int id) {
        byte[] b = loadBytes(id);
        // An odd trailing byte is dropped: 5 bytes give 2 shorts.
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((b[2 * i] << 8) | (b[2 * i + 1] & 0xFF));
        }
        return s;
    }

    // Zero-terminated strings
    public static final StringBuffer[] loadTexts(int id) {
        byte[] b = loadBytes(id);
        int count = 0;
        // Only zero-terminated strings count, so text after the last zero is ignored: bytes a, b,
        // 0, c give one string, "ab".
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 0) {
                count++;
            }
        }
        StringBuffer[] texts = new StringBuffer[count];
        int pos = 0;
        for (int t = 0; t < count; t++) {
            texts[t] = new StringBuffer();
            while (b[pos] != 0) {
                texts[t].append((char) (b[pos++] & 0xFF));
            }
            pos++;
        }
        return texts;
    }
}
