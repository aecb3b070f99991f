/*
 * Reads text messages from the platform SMS provider into PhoneEvent objects and marks them read.
 * getRecentMessages and getMessagesByIds build each event the same way: they read fixed columns,
 * look up the SIM among the TelephonyHelper accounts, resolve the contact by address, and also
 * take the read flag from SmsExtensionsDatabase. markAsRead goes through getMessagesByIds, updates
 * the provider and records each message's id and date in that database. A later read then reports
 * the message as read whenever matchesSmsDate accepts that record. Errors are printed and
 * swallowed, so callers get a partial or empty result rather than an exception.
 */
package talreTo.remotePhone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import java.util.List;
import java.util.Vector;

import talreTo.remotePhone.message.CodedText;
import talreTo.remotePhone.message.PhoneEvent;
import talreTo.remotePhone.message.SmsFilter;

public class SmsReader {
    /**
     * Does nothing if ids is empty. An exception stops the loop, leaving earlier messages updated
     * and later ones untouched.
     */
    public static void markAsRead(Context context, List<Long> ids) {

        ContentResolver contentResolver = context.getContentResolver();

        try {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            ContentValues seen = new ContentValues();
            seen.put("seen", 1);
            for (PhoneEvent msg : getMessagesByIds(context, ids)) {
                // ids that were not found are returned as null entries
                if (msg == null) continue;
                contentResolver.update(SMS_URI, values, "_ID=?", new String[]{String.valueOf(msg.id)});
                contentResolver.update(SMS_URI, seen, "_ID=?", new String[]{String.valueOf(msg.id)});
                // The stored date is what both readers later check with matchesSmsDate.
                SmsExtensionsDatabase.saveSmsDate(context, msg.id, msg.date, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static final Uri SMS_URI = Uri.parse("content://sms");
    public static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");

    /**
     * A type of -1 reads all types, and any other value filters on the provider's type column.
     * count is capped at 1000 and, when positive, bounds the result: count 50 asks the provider
     * for at most 50 rows and also stops the loop at 50.
     */
    public static List<PhoneEvent> getRecentMessages(Context context, int count, int type) {
        Vector<PhoneEvent> messages = new Vector<>();

        ContentResolver cr = context.getContentResolver();

        Cursor cursor = null;
        try {


            String selection = null;
            if (type != -1) {
                selection = "type = " + type;
            }

            if (count > 1000) count = 1000;

            Vector<String> projection = new Vector<>();
            projection.add("_ID");
            projection.add(Telephony.TextBasedSmsColumns.PERSON);
            projection.add(Telephony.TextBasedSmsColumns.ADDRESS);
            projection.add(Telephony.TextBasedSmsColumns.DATE);
            projection.add(Telephony.TextBasedSmsColumns.BODY);
            projection.add(Telephony.TextBasedSmsColumns.TYPE);
            projection.add(Telephony.TextBasedSmsColumns.READ);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                projection.add(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID);
            }

            try {
                // The LIMIT is appended to the sort order because this query call has no separate
                // limit parameter. If a provider rejects it and throws, the query is repeated
                // without the LIMIT, and the loop's own count check bounds the result instead.
                cursor = cr.query(SMS_URI, projection.toArray(new String[0]), selection, null, "date DESC LIMIT " + count);
            } catch (Exception ex) {
                ex.printStackTrace();

                Log.w("RemotePhone", "Error reading SMS log. Trying without LIMIT: " + ex.getMessage());

                cursor = cr.query(SMS_URI, projection.toArray(new String[0]), selection, null, "date DESC");
            }

            if (cursor != null) {
                // Fetched at most once per call, on the first row, and reused for every later row.
                TelephonyHelper.AccountInfo[] accounts = null;
                while (cursor.moveToNext()) {
                    PhoneEvent ev = new PhoneEvent();
                    // Column indexes follow the projection order built above, so adding or
                    // reordering columns means changing them here too.
                    ev.id = cursor.getLong(0);
                    ev.address = cursor.getString(2);
                    ev.date = cursor.getLong(3);
                    ev.body = cursor.getString(4);
                    ev.type = SmsFilter.fromType(cursor.getInt(5));
                    ev.read = cursor.getInt(6) != 0;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Index 7 exists only because the same API-level check added the
                        // subscription column.
                        int subId = cursor.getInt(7);
                        if (accounts == null) {
                            accounts = TelephonyHelper.getAccountInfos(context);
                        }
                        if (accounts != null) {
                            for (TelephonyHelper.AccountInfo account : accounts) {
                                if (account.subscriptionInfo != null && account.subscriptionInfo.getSubscriptionId() == subId) {
                                    ev.sim = new CodedText(account.subIdIndex, account.displayName);
                                    break;
                                }
                            }
                        }
                        // No account matched the subscription id, so the SIM gets only the index
                        // TelephonyHelper derives for it and no display name.
                        if (ev.sim == null) {
                            int handle = TelephonyHelper.getIndexForSubId(subId);
                            ev.sim = new CodedText(handle, null);
                        }
                    }

                    ev.contact = ContactsReader.findContact(context, ev.address);

                    // A message still unread in the provider is reported read when matchesSmsDate
                    // accepts its id and date, as markAsRead recorded them.
                    if (!ev.read && SmsExtensionsDatabase.matchesSmsDate(context, ev.id, ev.date)) {
                        ev.read = true;
                    }

                    messages.add(ev);

                    // Needed on the fallback query, which has no LIMIT; with count 0 or less this
                    // never stops the loop.
                    if (count > 0 && messages.size() >= count) break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return messages;
    }

    /**
     * Runs one query per id and returns the events in the order of ids, with a null for each id
     * that has no row, so the result lines up index by index. For example, ids 5, 9, 12 with 9
     * missing give event 5, null, event 12. An exception ends the loop early, so the result can
     * then be shorter than ids.
     */
    public static List<PhoneEvent> getMessagesByIds(Context context, List<Long> ids) {
        Vector<PhoneEvent> result = new Vector<>();

        ContentResolver cr = context.getContentResolver();

        Cursor cursor = null;
        // Shared across all ids so the account list is fetched at most once per call.
        TelephonyHelper.AccountInfo[] accounts = null;
        try {
            for (int i = 0; i < ids.size(); i++) {
                boolean wasAdded = false;
                String[] args = new String[]{String.valueOf(ids.get(i))};

                Vector<String> projection = new Vector<>();
                projection.add("_ID");
                projection.add(Telephony.TextBasedSmsColumns.PERSON);
                projection.add(Telephony.TextBasedSmsColumns.ADDRESS);
                projection.add(Telephony.TextBasedSmsColumns.DATE);
                projection.add(Telephony.TextBasedSmsColumns.BODY);
                projection.add(Telephony.TextBasedSmsColumns.TYPE);
                projection.add(Telephony.TextBasedSmsColumns.READ);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    projection.add(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID);
                }

                // The previous id's cursor is closed before the next query, and the last one is
                // closed in finally.
                if (cursor != null)
                    cursor.close();
                cursor = cr.query(SMS_URI, projection.toArray(new String[0]), "_ID=?", args, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        PhoneEvent ev = new PhoneEvent();
                        ev.id = cursor.getLong(0);
                        ev.address = cursor.getString(2);
                        ev.date = cursor.getLong(3);
                        ev.body = cursor.getString(4);
                        ev.type = SmsFilter.fromType(cursor.getInt(5));
                        ev.read = cursor.getInt(6) != 0;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int subId = cursor.getInt(7);
                            if (accounts == null) {
                                accounts = TelephonyHelper.getAccountInfos(context);
                            }
                            if (accounts != null) {
                                for (TelephonyHelper.AccountInfo account : accounts) {
                                    if (account.subscriptionInfo != null && account.subscriptionInfo.getSubscriptionId() == subId) {
                                        ev.sim = new CodedText(account.subIdIndex, account.displayName);
                                        break;
                                    }
                                }
                            }
                            if (ev.sim == null) {
                                int handle = TelephonyHelper.getIndexForSubId(subId);
                                ev.sim = new CodedText(handle, null);
                            }
                        }

                        ev.contact = ContactsReader.findContact(context, ev.address);

                        if (!ev.read && SmsExtensionsDatabase.matchesSmsDate(context, ev.id, ev.date)) {
                            ev.read = true;
                        }

                        result.add(ev);
                        wasAdded = true;
                    }
                }
                if (!wasAdded) {
                    result.add(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }
}
