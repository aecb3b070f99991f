/*
 * Checks, under Robolectric with PhoneHost's providers, the readers that the data channel answers
 * from. These are ContactsReader for the call log and contacts, SmsReader for messages,
 * SmsExtensionsDatabase for stored read marks and StreamUtils for the wire encoding. Rows go in
 * through RemotePhoneDataTest's insert and contact helpers, which return the new row's id. Each
 * test then calls one reader and checks both what comes back and in which order.
 */
package talreTo.remotePhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static talreTo.remotePhone.RemotePhoneDataTest.CALLS;
import static talreTo.remotePhone.RemotePhoneDataTest.CONTACTS;
import static talreTo.remotePhone.RemotePhoneDataTest.DATA;
import static talreTo.remotePhone.RemotePhoneDataTest.NAME;
import static talreTo.remotePhone.RemotePhoneDataTest.PHONE;
import static talreTo.remotePhone.RemotePhoneDataTest.SMS;
import static talreTo.remotePhone.RemotePhoneDataTest.contact;
import static talreTo.remotePhone.RemotePhoneDataTest.insert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talreTo.remotePhone.message.CallRecord;
import talreTo.remotePhone.message.ContactInfo;
import talreTo.remotePhone.message.EmailType;
import talreTo.remotePhone.message.PhoneEvent;
import talreTo.remotePhone.message.PhoneNumberType;
import talreTo.remotePhone.message.SmsFilter;
import talreTo.remotePhone.message.SyncBundle;

/** The rules the data channel's answers rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        PhoneHost.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void callLogIsFilteredByTypeAndCounted() {
        insert(context, CALLS, "number", "5550001", "date", "1000", "type", "2");
        long incoming = insert(context, CALLS, "number", "5550002", "date", "3000", "type", "1");
        insert(context, CALLS, "number", "5550003", "date", "2000", "type", "2");

        // Limit 1 and type 2 (outgoing in the call log). Of the two outgoing calls, the one dated
        // 2000 comes back, so results run newest first before the limit applies.
        List<CallRecord> outgoing = ContactsReader.queryCallLog(context, 1, 2, false);
        assertEquals(1, outgoing.size());
        assertEquals("5550003", outgoing.get(0).number);

        // Type -1 takes every type and the call dated 3000 comes first; with the last argument
        // true, the numbers come back null.
        List<CallRecord> all = ContactsReader.queryCallLog(context, 10, -1, true);
        assertEquals(3, all.size());
        assertEquals(incoming, all.get(0).id);
        assertNull(all.get(0).number);
    }

    @Test
    public void findContactNeedsANumberAndKeepsTheBestScoredName() {
        long id = insert(context, CONTACTS, "display_name", "Al");
        insert(context, DATA, "contact_id", "" + id, "mimetype", NAME, "data1", "Al", "data2", "Al");
        insert(context, DATA, "contact_id", "" + id, "mimetype", NAME, "data1", "Alice Smith", "data2", "Alice", "data3", "Smith");
        // Three name rows for one contact. The row with given and family name beats the given-only
        // Al, and of the two equal Alice rows the first inserted wins.
        insert(context, DATA, "contact_id", "" + id, "mimetype", NAME, "data1", "Alice Smyth", "data2", "Alice", "data3", "Smyth");
        insert(context, DATA, "contact_id", "" + id, "mimetype", PHONE, "data1", "+1 555 123 0001", "data2", "2");

        // An empty number finds nothing, even though a contact exists.
        assertNull(ContactsReader.findContact(context, ""));
        // The ten digits alone match the stored number, which is written with spaces and a +1
        // prefix.
        ContactInfo found = ContactsReader.findContact(context, "5551230001");
        assertEquals(id, found.id);
        assertEquals("Alice Smith", found.name);
        assertEquals("Smith", found.familyName);
    }

    @Test
    public void getContactGroupsRowsByType() {
        // After the names, contact takes number and type pairs: two numbers of type 2 (mobile) and
        // one of type 1 (home).
        long id = contact(context, "Bob", "Jones", "5551", "2", "5552", "2", "5553", "1");
        insert(context, DATA, "contact_id", "" + id, "mimetype", "vnd.android.cursor.item/email_v2", "data1", "bob@example.org", "data2", "2");

        SyncBundle bundle = ContactsReader.getContact(context, id);
        assertEquals("Bob Jones", bundle.name.displayName);
        assertEquals(2, bundle.phones.get(PhoneNumberType.MOBILE).size());
        assertEquals("5553", bundle.phones.get(PhoneNumberType.HOME).get(0).number);
        // Email type 2 lands in the WORK group.
        assertEquals("bob@example.org", bundle.emails.get(EmailType.WORK).get(0).address);
    }

    @Test
    public void recentMessagesAreFilteredByTypeAndCappedAt1000() {
        // Inserts 1001 rows dated 0 to 1000: even i go through SMS and odd i into the sent box, so
        // the INBOX filter sees only the 501 even ones.
        for (int i = 0; i < 1001; i++)
            insert(context, i % 2 == 0 ? SMS : "content://sms/sent", "address", "5551", "date", "" + i, "body", "m" + i);

        List<PhoneEvent> inbox = SmsReader.getRecentMessages(context, 2, SmsFilter.INBOX.getValue());
        assertEquals(2, inbox.size());
        // Newest first: m1000 and m998 are the two latest inbox rows, and the odd sent row between
        // them is skipped.
        assertEquals("m1000", inbox.get(0).body);
        assertEquals("m998", inbox.get(1).body);
        // Asking for 5000 of 1001 rows with no type filter returns 1000, the reader's cap.
        assertEquals(1000, SmsReader.getRecentMessages(context, 5000, SmsFilter.NONE.getValue()).size());
    }

    @Test
    public void messagesByIdsKeepOneNullPerMissingId() {
        long a = insert(context, SMS, "address", "5551", "body", "a");
        long b = insert(context, SMS, "address", "5552", "body", "b");

        // The result keeps the order and length of the id list, with null where id 999 has no row.
        List<PhoneEvent> found = SmsReader.getMessagesByIds(context, Arrays.asList(a, 999L, b));
        assertEquals(3, found.size());
        assertEquals(a, found.get(0).id);
        assertNull(found.get(1));
        assertEquals(b, found.get(2).id);
    }

    @Test
    public void aStoredDateReportsTheMessageReadUntilItChanges() {
        long id = insert(context, SMS, "address", "5551", "date", "3000", "body", "hi");
        // Stores date 3000 as this message's read mark. The provider's own read column stays 0, as
        // the query below shows.
        SmsExtensionsDatabase.saveSmsDate(context, id, 3000, true);

        assertTrue(SmsReader.getMessagesByIds(context, Arrays.asList(id)).get(0).read);
        assertTrue(SmsReader.getRecentMessages(context, 10, -1).get(0).read);
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"read"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(0, cursor.getInt(0));
        }

        ContentValues changed = new ContentValues();
        changed.put("date", 4000);
        // With no selection the update changes every row, here just the one. The stored 3000 no
        // longer matches 4000, so the message reads as unread again.
        context.getContentResolver().update(Uri.parse("content://sms"), changed, null, null);
        assertFalse(SmsReader.getMessagesByIds(context, Arrays.asList(id)).get(0).read);
    }

    /**
     * Builds a message state with only date and read set, the two fields syncSmsDates is checked
     * against here.
     */
    private static SmsContentObserver.SmsState state(long date, boolean read) {
        SmsContentObserver.SmsState state = new SmsContentObserver.SmsState();
        state.date = date;
        state.read = read;
        return state;
    }

    @Test
    public void syncSmsDatesDropsStaleMarks() {
        for (long id = 1; id <= 4; id++)
            SmsExtensionsDatabase.saveSmsDate(context, id, id * 100, true);
        HashMap<Long, SmsContentObserver.SmsState> messages = new HashMap<>();
        // Marks 1 to 4 are saved at dates 100 to 400. Sync keeps only mark 1, whose date still
        // matches and whose message is unread, and sets its read to true. Mark 2 changed date (250
        // against 200), 3 is absent from the map, and 4 matches but is already read, so those
        // three are dropped.
        messages.put(1L, state(100, false));
        messages.put(2L, state(250, false));
        messages.put(4L, state(400, true));

        SmsExtensionsDatabase.syncSmsDates(context, messages);
        assertTrue(messages.get(1L).read);
        assertTrue(SmsExtensionsDatabase.matchesSmsDate(context, 1, 100));
        assertFalse(SmsExtensionsDatabase.matchesSmsDate(context, 2, 200));
        assertFalse(SmsExtensionsDatabase.matchesSmsDate(context, 3, 300));
        assertFalse(SmsExtensionsDatabase.matchesSmsDate(context, 4, 400));
    }

    @Test
    public void streamUtilsCarryStringsNullAndLongs() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.writeString(out, null);
        StreamUtils.writeString(out, "Grüße");
        StreamUtils.writeLong(out, -2L);
        // 0x180000000 is 6442450944, beyond 32 bits, so the round trip shows all 64 bits carried;
        // -2 checks the sign.
        StreamUtils.writeLong(out, 0x180000000L);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        // A null string round-trips as null, and the non-ASCII text comes back unchanged.
        assertNull(StreamUtils.readString(in));
        assertEquals("Grüße", StreamUtils.readString(in));
        assertEquals(-2L, StreamUtils.readLong(in));
        assertEquals(0x180000000L, StreamUtils.readLong(in));
    }
}
