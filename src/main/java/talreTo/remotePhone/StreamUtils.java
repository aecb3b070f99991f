/*
 * Writes and reads a little-endian binary format over plain streams. Ints are 32-bit, longs go out
 * as two ints with the low half first, and byte arrays and strings carry a length prefix where -1
 * stands for null. Each read method throws IOException when the stream ends early, so a reader
 * must call them in the writer's order.
 */
package talreTo.remotePhone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {
    public static void writeBytes(OutputStream os, byte[] buf) throws IOException {
        if (buf != null) {
            writeInt(os, buf.length);
            os.write(buf);
        } else {
            writeInt(os, -1);
        }
    }

    public static void writeByte(OutputStream os, byte b) throws IOException {
        os.write(b);
    }

    /**
     * Low byte first: 0x12345678 goes out as 78 56 34 12, and -1 as FF FF FF FF.
     */
    public static void writeInt(OutputStream os, int v) throws IOException {
        os.write(v & 0xff);
        os.write((v >> 8) & 0xff);
        os.write((v >> 16) & 0xff);
        os.write((v >> 24) & 0xff);
    }

    /**
     * The prefix counts UTF-16 chars, not bytes. os.write keeps only the low 8 bits, so val >> 8
     * yields the right high byte even when the short is negative; for example, U+20AC writes AC
     * 20.
     */
    public static void writeString(OutputStream os, String str) throws IOException {
        if (str != null) {
            writeInt(os, str.length());
            for (int i = 0; i < str.length(); i++) {
                short val = (short) str.charAt(i);
                os.write(val & 0xff);
                os.write(val >> 8);
            }
        } else {
            writeInt(os, -1);
        }
    }

    public static byte readByte(InputStream is) throws IOException {
        int i = is.read();
        if (i == -1) throw new IOException("End of stream");

        return (byte) i;
    }

    public static int readInt(InputStream is) throws IOException {
        int value, b;

        b = is.read();
        if (b == -1) throw new IOException("End of stream");
        value = b;

        b = is.read();
        if (b == -1) throw new IOException("End of stream");
        value |= b << 8;

        b = is.read();
        if (b == -1) throw new IOException("End of stream");
        value |= b << 16;

        b = is.read();
        if (b == -1) throw new IOException("End of stream");
        value |= b << 24;

        return value;

    }

    public static long readLong(InputStream is) throws IOException {
        // Masking stops the low half's sign from spreading: a low int of -1 would otherwise become
        // the long -1 and wipe out the high half in the OR.
        long low = readInt(is) & 0xffffffffL;
        long high = readInt(is);
        return low | (high << 32);
    }

    public static String readString(InputStream is) throws IOException {
        int length = readInt(is);
        // A negative length means null. As writeString writes it, the length counts chars, and
        // each char comes as two bytes, low byte first.
        if (length >= 0) {
            // Doubling in long keeps a huge length from overflowing int before it is capped at
            // Integer.MAX_VALUE.
            byte[] buf = readChunked(is, (int) Math.min(2L * length, Integer.MAX_VALUE));

            return new String(buf, StandardCharsets.UTF_16LE);
        }

        return null;
    }

    private static byte[] readChunked(InputStream is, int length) throws IOException {
        // Reading in chunks of at most 8192 bytes lets the buffer grow only as data arrives, so a
        // large length on a short stream fails at the stream's end instead of allocating
        // everything up front. A length of 0 yields an empty array.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n == -1)
                throw new IOException("End of string stream");
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public static void writeLong(OutputStream os, long val) throws IOException {
        writeInt(os, (int) val);
        writeInt(os, (int) (val >> 32));
    }

}
