package talreTo.remotePhone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talreTo.remotePhone.message.PhoneNumberType;

/** The data channel (port 12331) as a PC client uses it, over rows in the stand-in providers. */
@RunWith(RobolectricTestRunner.class)
public class RemotePhoneDataTest {
    static final String SMS = "content://sms/inbox", CALLS = "content://call_log/calls",
            CONTACTS = "content://com.android.contacts/contacts", DATA = "content://com.android.contacts/data",
            NAME = "vnd.android.cursor.item/name", PHONE = "vnd.android.cursor.item/phone_v2";

    private final RemotePhoneData data = new RemotePhoneData();
    private Context context;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    @Before
    public void setUp() throws Exception {
        PhoneHost.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        data.stop();
    }

    /** Inserts a row of column/value pairs and returns its id. */
    static long insert(Context context, String uri, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        return ContentUris.parseId(context.getContentResolver().insert(Uri.parse(uri), values));
    }

    /** A contact with its name row (display name, given, family) and phone rows (number, type). */
    static long contact(Context context, String given, String family, String... phones) {
        long id = insert(context, CONTACTS, "display_name", given + " " + family);
        insert(context, DATA, "contact_id", "" + id, "mimetype", NAME, "data1", given + " " + family, "data2", given, "data3", family);
        for (int i = 0; i < phones.length; i += 2)
            insert(context, DATA, "contact_id", "" + id, "mimetype", PHONE, "data1", phones[i], "data2", phones[i + 1]);
        return id;
    }

    private void connect(String host, int lastByte) throws Exception {
        data.start(context, new DeviceAddress(new InetSocketAddress(InetAddress.getByAddress(host, new byte[]{127, 0, 0, (byte) lastByte}), 0), null));
        socket = new Socket("127.0.0.1", 12331);
        socket.setSoTimeout(10000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    private void request(int type, int messageId) throws IOException {
        out.write(type);
        StreamUtils.writeInt(out, messageId);
    }

    /** Reads the answer's header and returns the count that follows it. */
    private int answer(int type, int messageId) throws IOException {
        assertEquals(messageId, StreamUtils.readInt(in));
        assertEquals(type, in.read());
        return type == 7 ? 0 : StreamUtils.readInt(in);
    }

    private String str() throws IOException {
        int length = StreamUtils.readInt(in);
        if (length < 0)
            return null;
        byte[] chars = new byte[length * 2];
        new DataInputStream(in).readFully(chars);
        return new String(chars, StandardCharsets.UTF_16LE);
    }

    /** An object that may be null: its byte 1/0, then (for a contact) id, name, address, label. */
    private String contact() throws IOException {
        if (in.read() == 0)
            return null;
        StreamUtils.readLong(in);
        String name = str();
        str();
        str();
        return name;
    }

    /** A PhoneEvent: id, address, date, body, type, read, sim, contact; returns body and contact. */
    private String sms() throws IOException {
        StreamUtils.readLong(in);
        str();
        StreamUtils.readLong(in);
        String body = str();
        StreamUtils.readInt(in);
        in.read();
        if (in.read() == 1) {
            StreamUtils.readInt(in);
            str();
        }
        return body + "/" + contact();
    }

    private int readFlag(long id) {
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"read"}, "_id=" + id, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void answersEachRequestOfTheClient() throws Exception {
        long alice = contact(context, "Alice", "Smith", "+15551230001", "2");
        long bob = contact(context, "Bob", "Jones", "5551230002", "1", "5551230003", "3");
        insert(context, CALLS, "number", "+15551230001", "date", "1000", "duration", "5", "type", "1");
        insert(context, CALLS, "number", "5551230002", "date", "2000", "duration", "7", "type", "2");
        long hi = insert(context, SMS, "address", "+15551230001", "date", "3000", "body", "hi");
        insert(context, SMS, "address", "5551230003", "date", "4000", "body", "yo");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset, car)));
        connect(null, 1);

        request(1, 11);
        StreamUtils.writeInt(out, 10);
        assertEquals(2, answer(1, 11));
        String[] calls = new String[2];
        for (int i = 0; i < 2; i++) {
            StreamUtils.readLong(in);
            String number = str();
            assertEquals(1000 * (2 - i), StreamUtils.readLong(in));
            StreamUtils.readLong(in);
            StreamUtils.readInt(in);
            if (in.read() == 1) {
                StreamUtils.readInt(in);
                str();
            }
            calls[i] = number + "/" + contact();
        }
        assertArrayEquals(new String[]{"5551230002/Bob Jones", "+15551230001/Alice Smith"}, calls);

        request(2, 12);
        assertEquals(2, answer(2, 12));
        HashSet<String> addresses = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            str();
            addresses.add(str());
        }
        assertEquals(new HashSet<>(Arrays.asList(headset.getAddress(), car.getAddress())), addresses);

        request(3, 13);
        StreamUtils.writeInt(out, 10);
        out.write("5551230003".getBytes(StandardCharsets.US_ASCII));
        StreamUtils.readInt(in);
        assertEquals(3, in.read());
        assertEquals("Bob Jones", contact());

        request(4, 14);
        StreamUtils.writeLong(out, bob);
        StreamUtils.readInt(in);
        assertEquals(4, in.read());
        assertEquals(1, in.read());
        assertEquals(bob, StreamUtils.readLong(in));
        assertEquals(1, in.read());
        assertEquals("Bob Jones", str());
        for (int i = 0; i < 8; i++)
            str();
        assertEquals(1, in.read());
        assertEquals(2, StreamUtils.readInt(in));
        HashSet<String> phones = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            String number = str();
            phones.add(number + "/" + StreamUtils.readInt(in));
            str();
            in.read();
            in.read();
        }
        assertEquals(new HashSet<>(Arrays.asList("5551230002/" + PhoneNumberType.HOME.getValue(),
                "5551230003/" + PhoneNumberType.WORK.getValue())), phones);
        assertEquals(1, in.read());
        assertEquals(0, StreamUtils.readInt(in));
        assertEquals(-1, StreamUtils.readInt(in));
        assertEquals(1, in.read());
        assertEquals(0, StreamUtils.readInt(in));
        assertEquals(1, in.read());
        assertEquals(0, StreamUtils.readInt(in));

        request(5, 15);
        out.write(1);
        assertEquals(2, answer(5, 15));
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = StreamUtils.readLong(in);
            str();
            str();
            str();
        }
        assertArrayEquals(new long[]{alice, bob}, ids);

        request(6, 16);
        out.write(0);
        StreamUtils.writeInt(out, 10);
        assertEquals(2, answer(6, 16));
        assertEquals(1, in.read());
        assertEquals("yo/Bob Jones", sms());
        assertEquals(1, in.read());
        assertEquals("hi/Alice Smith", sms());

        request(6, 17);
        out.write(1);
        StreamUtils.writeInt(out, 2);
        StreamUtils.writeLong(out, hi);
        StreamUtils.writeLong(out, 999);
        assertEquals(2, answer(6, 17));
        assertEquals(1, in.read());
        assertEquals("hi/Alice Smith", sms());
        assertEquals(0, in.read());

        request(7, 18);
        StreamUtils.writeInt(out, 1);
        StreamUtils.writeLong(out, hi);
        answer(7, 18);
        assertEquals(1, readFlag(hi));

        request(0, 19);
        assertEquals(-1, in.read());
    }

    @Test(expected = SocketTimeoutException.class)
    public void clientFromAnotherAddressIsNotServed() throws Exception {
        connect("otherpc", 2);
        socket.setSoTimeout(1000);
        request(5, 20);
        out.write(1);
        in.read();
    }

    @Test
    public void smsRequestsAnswerNothingWhileSmsIsDisabled() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enableSMS", false).commit();
        long hi = insert(context, SMS, "address", "+15551230001", "date", "3000", "body", "hi");
        connect(null, 1);

        request(6, 21);
        out.write(0);
        StreamUtils.writeInt(out, 10);
        assertEquals(0, answer(6, 21));

        request(7, 22);
        StreamUtils.writeInt(out, 1);
        StreamUtils.writeLong(out, hi);
        answer(7, 22);
        assertEquals(0, readFlag(hi));
    }
}
