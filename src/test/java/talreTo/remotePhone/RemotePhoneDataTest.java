/*
 * Runs RemotePhoneData against a WireClient on port 12331. The contacts, calls, SMS and bonded
 * Bluetooth devices it serves are inserted through the content resolver beforehand. connect starts
 * the server for one expected peer address, and the client must connect from that address to be
 * served. Each answer is decoded field by field in the order the server writes it, so every read
 * must match the server's layout, or all later reads shift. tearDown closes the client before
 * stopping the server.
 */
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import talreTo.remotePhone.message.PhoneNumberType;

/** The data channel (port 12331) as a PC client uses it, over rows in the stand-in providers. */
@RunWith(RobolectricTestRunner.class)
public class RemotePhoneDataTest {
    /**
     * Provider URIs for the rows inserted below, plus the mimetype values that mark a contact data
     * row as a name row or a phone row.
     */
    static final String SMS = "content://sms/inbox", CALLS = "content://call_log/calls",
            CONTACTS = "content://com.android.contacts/contacts", DATA = "content://com.android.contacts/data",
            NAME = "vnd.android.cursor.item/name", PHONE = "vnd.android.cursor.item/phone_v2";

    /**
     * JUnit makes a new test instance per test, so each test starts its own server and stops it in
     * tearDown.
     */
    private final RemotePhoneData data = new RemotePhoneData();
    private Context context;
    private WireClient client;

    @Before
    public void setUp() throws Exception {
        PhoneHost.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        data.stop();
    }

    /** Inserts a row of column/value pairs and returns its id. */
    static long insert(Context context, String uri, String... columnsAndValues) {
        // Arguments are column/value pairs, and every value is stored as a string. An odd count
        // runs past the end of the array and throws.
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        return ContentUris.parseId(context.getContentResolver().insert(Uri.parse(uri), values));
    }

    /** A contact with its name row (display name, given, family) and phone rows (number, type). */
    static long contact(Context context, String given, String family, String... phones) {
        // The contact row gets the full name, and its name row repeats it in data1, with the given
        // name in data2 and the family name in data3. Each phone pair becomes a row with the
        // number in data1 and the type code in data2. For example, "5551230002", "1" gives one
        // phone row of type 1.
        long id = insert(context, CONTACTS, "display_name", given + " " + family);
        insert(context, DATA, "contact_id", "" + id, "mimetype", NAME, "data1", given + " " + family, "data2", given, "data3", family);
        for (int i = 0; i < phones.length; i += 2)
            insert(context, DATA, "contact_id", "" + id, "mimetype", PHONE, "data1", phones[i], "data2", phones[i + 1]);
        return id;
    }

    private void connect(String host, int lastByte) throws Exception {
        data.start(context, new DeviceAddress(new InetSocketAddress(InetAddress.getByAddress(host, new byte[]{127, 0, 0, (byte) lastByte}), 0), null));
        client = new WireClient(12331);
    }

    /** Reads the answer's header and returns the count that follows it. */
    private int answer(int type, int messageId) throws IOException {
        client.expect(messageId, type);
        // Answers of type 7 carry no count, so 0 is returned without reading one.
        return type == 7 ? 0 : client.readInt();
    }

    /** An object that may be null: its byte 1/0, then (for a contact) id, name, address, label. */
    private String contact() throws IOException {
        // Leading byte 0 means no contact and nothing else follows. Otherwise the id and three
        // strings follow, and only the name is kept.
        if (client.read() == 0)
            return null;
        client.readLong();
        String name = client.readString();
        client.readString();
        client.readString();
        return name;
    }

    /** A PhoneEvent: id, address, date, body, type, read, sim, contact; returns body and contact. */
    private String sms() throws IOException {
        client.readLong();
        client.readString();
        client.readLong();
        String body = client.readString();
        client.readInt();
        client.read();
        // The optional block is present only when its flag byte is 1. It is skipped so the contact
        // that follows starts at the right byte.
        if (client.read() == 1) {
            client.readInt();
            client.readString();
        }
        return body + "/" + contact();
    }

    private int readFlag(long id) {
        // Reads the row straight from the provider, so the check sees what the server wrote and
        // not what it sent back.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"read"}, "_id = ?", new String[]{"" + id}, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void answersEachRequestOfTheClient() throws Exception {
        // Bob has two numbers: type 1 and type 3. Calls and messages reach him through either
        // number.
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

        // Request type 1 with message id 11 and argument 10. Two calls exist, and they come back
        // newest first: dates 2000, then 1000, which is 1000 × (2 − i). Each is matched to its
        // contact by number.
        client.send(1, 11, 10);
        assertEquals(2, answer(1, 11));
        String[] calls = new String[2];
        for (int i = 0; i < 2; i++) {
            client.readLong();
            String number = client.readString();
            assertEquals(1000 * (2 - i), client.readLong());
            client.readLong();
            client.readInt();
            if (client.read() == 1) {
                client.readInt();
                client.readString();
            }
            calls[i] = number + "/" + contact();
        }
        assertArrayEquals(new String[]{"5551230002/Bob Jones", "+15551230001/Alice Smith"}, calls);

        client.send(2, 12);
        // The bonded devices come back as a name and an address each. They are compared as a set,
        // since their order is not fixed.
        assertEquals(2, answer(2, 12));
        HashSet<String> addresses = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            client.readString();
            addresses.add(client.readString());
        }
        assertEquals(new HashSet<>(Arrays.asList(headset.getAddress(), car.getAddress())), addresses);

        // The lookup uses Bob's second number, which must still find him.
        client.send(3, 13, "5551230003");
        client.expect(13, 3);
        assertEquals("Bob Jones", contact());

        client.send(4, 14, bob);
        client.expect(14, 4);
        assertEquals(1, client.read());
        assertEquals(bob, client.readLong());
        assertEquals(1, client.read());
        assertEquals("Bob Jones", client.readString());
        // The eight strings after the display name are skipped. The phone list must hold both
        // numbers, with type codes 1 and 3 mapped to HOME and WORK.
        for (int i = 0; i < 8; i++)
            client.readString();
        assertEquals(1, client.read());
        assertEquals(2, client.readInt());
        HashSet<String> phones = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            String number = client.readString();
            phones.add(number + "/" + client.readInt());
            client.readString();
            client.read();
            client.read();
        }
        assertEquals(new HashSet<>(Arrays.asList("5551230002/" + PhoneNumberType.HOME.getValue(),
                "5551230003/" + PhoneNumberType.WORK.getValue())), phones);
        assertEquals(1, client.read());
        assertEquals(0, client.readInt());
        assertEquals(-1, client.readInt());
        assertEquals(1, client.read());
        assertEquals(0, client.readInt());
        assertEquals(1, client.read());
        assertEquals(0, client.readInt());

        // With flag 1 the contacts come back in insertion order, each as an id and three strings.
        client.send(5, 15, (byte) 1);
        assertEquals(2, answer(5, 15));
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = client.readLong();
            client.readString();
            client.readString();
            client.readString();
        }
        assertArrayEquals(new long[]{alice, bob}, ids);

        // Messages come back newest first: "yo" dated 4000 before "hi" dated 3000. Each is
        // preceded by a presence byte of 1.
        client.send(6, 16, (byte) 0, 10);
        assertEquals(2, answer(6, 16));
        assertEquals(1, client.read());
        assertEquals("yo/Bob Jones", sms());
        assertEquals(1, client.read());
        assertEquals("hi/Alice Smith", sms());

        // Asking by id for "hi" and for id 999, which does not exist, still gives two slots. The
        // second slot is a presence byte of 0.
        client.send(6, 17, (byte) 1, 2, hi, 999L);
        assertEquals(2, answer(6, 17));
        assertEquals(1, client.read());
        assertEquals("hi/Alice Smith", sms());
        assertEquals(0, client.read());

        // The request marks "hi" as read. The provider's read column must then hold 1.
        client.send(7, 18, 1, hi);
        answer(7, 18);
        assertEquals(1, readFlag(hi));

        // Request type 0 ends the session, so the server closes the socket.
        client.send(0, 19);
        assertEquals(-1, client.read());

        // a client that leaves without a goodbye is let go too: its Wi-Fi lock is released
        // before the next client is served
        client = new WireClient(12331);
        client.send(7, 20, 0);
        answer(7, 20);
        // The lock count is private, so it is read by reflection. Equal counts before and after
        // the abandoned client show that its lock was released.
        int held = ReflectionHelpers.getStaticField(LockManager.class, "wifiLockCount");
        client.close();
        client = new WireClient(12331);
        client.send(7, 21, 0);
        answer(7, 21);
        assertEquals(held, (int) ReflectionHelpers.getStaticField(LockManager.class, "wifiLockCount"));
    }

    @Test
    public void clientFromAnotherAddressIsNotServed() throws Exception {
        connect("otherpc", 2);
        // The timeout turns a server that neither answers nor closes into an exception instead of
        // a hang. A read of -1 shows the server closed the connection unserved.
        client.socket.setSoTimeout(1000);
        assertEquals(-1, client.read());
    }

    @Test
    public void smsRequestsAnswerNothingWhileSmsIsDisabled() throws Exception {
        // enableSMS is switched off before the server starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enableSMS", false).commit();
        long hi = insert(context, SMS, "address", "+15551230001", "date", "3000", "body", "hi");
        connect(null, 1);

        client.send(6, 21, (byte) 0, 10);
        // A message listing with SMS off has a count of 0, and a mark-read leaves the flag at 0.
        assertEquals(0, answer(6, 21));

        client.send(7, 22, 1, hi);
        answer(7, 22);
        assertEquals(0, readFlag(hi));
    }
}
