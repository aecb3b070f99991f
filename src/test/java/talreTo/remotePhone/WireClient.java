package talreTo.remotePhone;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A PC client's end of the phone's wire format (StreamUtils) on 127.0.0.1 or Bluetooth: a request is a type
 * byte, an int messageId and its fields; a reply is the messageId, the type byte and its fields;
 * an event has messageId 0. Ints and longs are little-endian; strings are a char count and
 * UTF-16LE both ways.
 */
class WireClient implements Closeable {
    final Socket socket;
    final InputStream in;
    private final OutputStream out;
    /** The phone's name from the last hello reply. */
    String phoneName;

    WireClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // A 10-second read timeout makes a missing reply fail with SocketTimeoutException instead
        // of hanging the test.
        socket.setSoTimeout(10000);
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** A Bluetooth client's end: the phone's writes are read from fromPhone; close ends toPhone. */
    WireClient(InputStream fromPhone, OutputStream toPhone) {
        socket = null;
        in = new BufferedInputStream(fromPhone);
        out = toPhone;
    }

    /** Sends a request whose fields are Byte, Integer, Long or String. */
    void send(int type, int messageId, Object... fields) throws IOException {
        // Any field that is not a Byte, Integer or Long is cast to String, so other types throw
        // ClassCastException.
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(type);
        StreamUtils.writeInt(request, messageId);
        for (Object field : fields) {
            if (field instanceof Byte)
                request.write((Byte) field);
            else if (field instanceof Integer)
                StreamUtils.writeInt(request, (Integer) field);
            else if (field instanceof Long)
                StreamUtils.writeLong(request, (Long) field);
            else {
                // A string is its char count followed by 2 bytes per char. For example, "Desk" is
                // the int 4 and then 8 bytes.
                StreamUtils.writeInt(request, ((String) field).length());
                request.write(((String) field).getBytes(StandardCharsets.UTF_16LE));
            }
        }
        out.write(request.toByteArray());
        out.flush();
    }

    int read() throws IOException {
        return in.read();
    }

    int readInt() throws IOException {
        return StreamUtils.readInt(in);
    }

    long readLong() throws IOException {
        return StreamUtils.readLong(in);
    }

    /** The phone's string: char count (negative for null) and UTF-16LE. */
    String readString() throws IOException {
        int length = readInt();
        if (length < 0)
            return null;
        // A non-negative count n is followed by 2n bytes.
        return new String(in.readNBytes(2 * length), StandardCharsets.UTF_16LE);
    }

    /** Reads the next message's header; the SMS observer's changed events (106) are passed over. */
    void expect(int messageId, int type) throws IOException {
        int readId = readInt();
        int readType = read();
        while (readId == 0 && readType == 106) {
            for (int list = 0; list < 3; list++)
                in.readNBytes(8 * readInt());
            // An event 106 carries three counted lists of 8-byte values, skipped as count times 8
            // bytes each. Counts of 2, 0 and 1 skip 16, 0 and 8 bytes.
            readId = readInt();
            readType = read();
        }
        assertEquals(messageId, readId);
        assertEquals(type, readType);
    }

    /** Says hello as the PC "Desk" (messageId 1); returns the accepted flag of the reply. */
    int hello(String password) throws IOException {
        // The request's fields are the PC name and then the password. The reply holds one accepted
        // byte and then the phone's name.
        send(1, 1, "Desk", password);
        expect(1, 1);
        int accepted = read();
        phoneName = readString();
        return accepted;
    }

    @Override
    public void close() throws IOException {
        // In the Bluetooth form only the output stream is closed; the input stays with the caller.
        if (socket != null)
            socket.close();
        else
            out.close();
    }
}
