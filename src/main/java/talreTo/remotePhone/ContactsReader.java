package talreTo.remotePhone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import talreTo.remotePhone.message.AccountMapping;
import talreTo.remotePhone.message.CallRecord;
import talreTo.remotePhone.message.ContactInfo;
import talreTo.remotePhone.message.ContactRecord;
import talreTo.remotePhone.message.DeviceInfo;
import talreTo.remotePhone.message.EmailType;
import talreTo.remotePhone.message.FilterItem;
import talreTo.remotePhone.message.GroupItem;
import talreTo.remotePhone.message.NumberItem;
import talreTo.remotePhone.message.OrganizationType;
import talreTo.remotePhone.message.PhoneNumberType;
import talreTo.remotePhone.message.PostalAddressType;
import talreTo.remotePhone.message.SyncBundle;

/**
 * Reads call-log and contacts-provider rows into message objects. All methods are static and query
 * through the caller's ContentResolver.
 */
class ContactsReader {

    /**
     * Returns up to count call-log rows, newest first. A filter of -1 means every call type; any
     * other value becomes a "type = N" selection. With stateOnly, each record carries only its id.
     * Exceptions are printed and swallowed, so a failing query yields the rows read so far,
     * possibly none, but never null.
     */
    public static List<CallRecord> queryCallLog(Context context, int count, int filter, boolean stateOnly)
    {
        Vector<CallRecord> result = new Vector<>();

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        try {
            String selection = filter != -1 ? "type = " + filter : null;

            // The read loop below reads by index 0..6, so new columns must be appended after these
            // and read at matching indexes.
            if (!stateOnly) {
                Vector<String> proj = new Vector<>();
                proj.add(Calls._ID);
                proj.add(Calls.NUMBER);
                proj.add(Calls.DATE);
                proj.add(Calls.DURATION);
                proj.add(Calls.TYPE);
                // The account columns are projected only from API 23 on. The read loop repeats the
                // same version check to decide whether indexes 5 and 6 exist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    proj.add(Calls.PHONE_ACCOUNT_ID);
                    proj.add(Calls.PHONE_ACCOUNT_COMPONENT_NAME);
                }

                // From API 30 the limit and the newest-first order are passed as query arguments
                // and as a "limit" URI parameter. Older versions append "LIMIT n" to the
                // sort-order string instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Uri callUri = Calls.CONTENT_URI.buildUpon()
                            .appendQueryParameter("limit", Integer.toString(count))
                            .build();
                    Bundle bundle = new Bundle();
                    bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, count);
                    bundle.putInt(ContentResolver.QUERY_ARG_OFFSET, 0);
                    bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{Calls.DATE});
                    bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                    bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                    // The selection has no placeholders, so no arguments are bound.
                    bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, null);
                    cursor = resolver.query(callUri,
                            proj.toArray(new String[0]),
                            bundle,
                            null
                    );
                } else
                    cursor = resolver.query(
                            Calls.CONTENT_URI,
                            proj.toArray(new String[0]),
                            selection,
                            null,
                            Calls.DATE + " DESC LIMIT " + count
                    );
            } else {
                // Same limit and order handling as above, projecting only _ID, which lands at
                // index 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Uri callUri = Calls.CONTENT_URI.buildUpon()
                            .appendQueryParameter("limit", Integer.toString(count))
                            .build();
                    Bundle bundle = new Bundle();
                    bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, count);
                    bundle.putInt(ContentResolver.QUERY_ARG_OFFSET, 0);
                    bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{Calls.DATE});
                    bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                    bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                    bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, null);
                    cursor = resolver.query(callUri,
                            new String[] { Calls._ID },
                            bundle,
                            null
                    );
                } else
                    cursor = resolver.query(Calls.CONTENT_URI, new String[] { Calls._ID },
                            selection, null, Calls.DATE + " DESC LIMIT " + count);
            }

            // A null cursor leaves the result empty.
            if (cursor != null) {
                // The account list is fetched once per call, on the first row that needs it, and
                // reused for later rows. If the fetch returns null, it is tried again on the next
                // row.
                TelephonyHelper.AccountInfo[] accountInfos = null;
                while (cursor.moveToNext()) {
                    CallRecord rec = new CallRecord();
                    rec.id = cursor.getLong(0);

                    if (!stateOnly) {
                        rec.number = cursor.getString(1);
                        rec.time = cursor.getLong(2);
                        rec.duration = cursor.getLong(3);
                        rec.state = cursor.getInt(4);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String accountId = cursor.getString(5);
                            String componentName = cursor.getString(6);
                            if (accountInfos == null) {
                                accountInfos = TelephonyHelper.getAccountInfos(context);
                            }
                            if (accountInfos != null) {
                                // An account matches only when both its flattened component name
                                // and its id equal the row's values. The first match wins.
                                for(TelephonyHelper.AccountInfo info: accountInfos) {
                                    if (info.phoneAccount != null &&
                                            info.phoneAccount.getAccountHandle().getComponentName().flattenToString().equals(componentName) &&
                                            info.phoneAccount.getAccountHandle().getId().equals(accountId))
                                    {
                                        rec.error = new AccountMapping(info.handleIndex, info.displayName);
                                        break;
                                    }
                                }
                            }
                            // When no known account matched, the mapping falls back to a handle
                            // computed from the raw columns, with no display name.
                            if (rec.error == null) {
                                int handle = TelephonyHelper.getHandleId(componentName, accountId);
                                rec.error = new AccountMapping(handle, null);
                            }
                        }
                        // This does one contact lookup per row, so the cost grows with count.
                        rec.contact = findContact(context, rec.number);
                    }

                    result.add(rec);
                    // This caps the rows even if the provider returns more than asked. A count of
                    // 0 or less applies no cap here.
                    if (count > 0 && result.size() >= count) break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // A close failure is printed and ignored, so the collected list is still returned.
            if (cursor != null)
            {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Most recent call of the given type (-1 for any), or null when the log is empty or the query
     * failed.
     */
    public static CallRecord getLastCall(Context context, int type, boolean stateOnly) {
        List<CallRecord> record = queryCallLog(context, 1, type, stateOnly);
        if (record.size() > 0) return record.get(0);
        return null;
    }

    /**
     * Finds the contact for a phone number through PhoneLookup. It returns null for a null or
     * empty number, or when nothing matches. The number is URI-encoded so characters such as '#'
     * or '/' stay inside the single path segment.
     */
    public static ContactInfo findContact(Context context, String number) {
        ContactInfo result = null;

        if (number != null && !number.equals("")) {
            Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            ContentResolver resolver = context.getContentResolver();

            Cursor phones = resolver.query(
                    contactUri,
                    new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME},
                    null,
                    null,
                    null
            );

            if (phones != null) {
                try {
                    // When several contacts match, the last row's id and name are kept.
                    while (phones.moveToNext()) {
                        result = new ContactInfo();
                        result.id = phones.getLong(0);
                        result.name = phones.getString(1);
                    }
                } finally {
                    phones.close();
                }
            }

            // This second pass reads that contact's Data rows by position: 0 into name, 1 into
            // address, 2 into label.
            if (result != null) {
                Cursor contacts = resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{
                                Phone.NUMBER,
                                Phone.TYPE,
                                Phone.LABEL
                        },
                        Phone.CONTACT_ID + "='" + result.id + "'" + " AND " + Phone.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'",
                        null,
                        null
                );

                if (contacts != null) {
                    try {
                        while (contacts.moveToNext()) {
                            String name = contacts.getString(0);
                            String address = contacts.getString(1);
                            String label = contacts.getString(2);

                            // A row replaces the current values only on a strictly higher score,
                            // so ties keep the earlier row.
                            if (nameScore(address, label) > nameScore(result.address, result.label)) {
                                result.name = name;
                                result.address = address;
                                result.label = label;
                            }
                        }
                    } finally {
                        contacts.close();
                    }
                }
            }
        }

        return result;
    }

    /**
     * When non-null, getContact returns this bundle for any revision without querying.
     */
    private static SyncBundle cachedContact = null;

    /**
     * Fills a SyncBundle from the Data rows whose contact id equals revision: one name row, then
     * phone, email, photo, organization and postal rows. A field whose query returns a null cursor
     * is not assigned here.
     */
    public static SyncBundle getContact(Context context, long revision) {
        if (cachedContact != null) return cachedContact;

        SyncBundle result = new SyncBundle();
        result.revision = revision;

        ContentResolver resolver = context.getContentResolver();

        // Revision is bound through a selection argument; only the fixed mimetype constant is
        // inlined.
        Cursor syncInfo = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA3, ContactsContract.Data.DATA4, ContactsContract.Data.DATA5,
                        ContactsContract.Data.DATA6, ContactsContract.Data.DATA7,
                        ContactsContract.Data.DATA8, ContactsContract.Data.DATA9, ContactsContract.Contacts.LOOKUP_KEY},
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE  + "='" + StructuredName.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(revision)},
                null
        );

        if (syncInfo != null) {
            try {
                // If several rows match, the last one fills deviceInfo. With no rows, deviceInfo
                // is not assigned.
                while (syncInfo.moveToNext()) {
                    result.deviceInfo = new DeviceInfo();
                    result.deviceInfo.name = syncInfo.getString(1);
                    result.deviceInfo.model = syncInfo.getString(2);
                    result.deviceInfo.version = syncInfo.getString(3);
                    result.deviceInfo.imei = syncInfo.getString(4);
                    result.deviceInfo.language = syncInfo.getString(5);
                    result.deviceInfo.region = syncInfo.getString(6);
                    result.deviceInfo.carrier = syncInfo.getString(7);
                    result.deviceInfo.timezone = syncInfo.getString(8);
                    result.deviceInfo.platform = syncInfo.getString(9);
                    syncInfo.getString(10);
                }
            } finally {
                syncInfo.close();
            }
        }

        Cursor syncItems = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
                        Phone.IS_SUPER_PRIMARY, Phone.IS_PRIMARY
                },
                Phone.CONTACT_ID + "=? AND " + Phone.MIMETYPE  + "='" + Phone.CONTENT_ITEM_TYPE + "'",
                new String[]{ String.valueOf(revision) },
                null
        );

        if (syncItems != null) {
            try {
                // Phone rows are grouped by number type, each key mapping to a vector in provider
                // order. Indexes 1..5 must stay aligned with the projection above.
                result.groups = new HashMap<>();

                while (syncItems.moveToNext()) {
                    GroupItem group = new GroupItem();
                    group.name = syncItems.getString(1);
                    group.key = PhoneNumberType.fromValue(syncItems.getInt(2));
                    group.value = syncItems.getString(3);
                    // Only a stored value of exactly 1 counts as true for either flag.
                    group.visible = syncItems.getInt(4) == 1;
                    group.active = syncItems.getInt(5) == 1;

                    Vector<GroupItem> values = result.groups.get(group.key);
                    if (values == null) {
                        values = new Vector<>();
                        result.groups.put(group.key, values);
                    }
                    values.add(group);
                }
            } finally {
                syncItems.close();
            }
        }

        syncItems = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data._ID, Email.ADDRESS, Email.TYPE, Email.LABEL,
                        Email.IS_SUPER_PRIMARY, Email.IS_PRIMARY
                },
                Email.CONTACT_ID + "=? AND " + Email.MIMETYPE  + "='" + Email.CONTENT_ITEM_TYPE + "'",
                new String[]{ String.valueOf(revision) },
                null
        );

        if (syncItems != null) {
            try {
                // Email rows are grouped by email type in the same way as the phone rows.
                result.filters = new HashMap<>();

                while (syncItems.moveToNext()) {
                    FilterItem filter = new FilterItem();
                    filter.name = syncItems.getString(1);
                    filter.key = EmailType.fromValue(syncItems.getInt(2));
                    filter.value = syncItems.getString(3);
                    filter.visible = syncItems.getInt(4) == 1;
                    filter.active = syncItems.getInt(5) == 1;

                    Vector<FilterItem> values = result.filters.get(filter.key);
                    if (values == null) {
                        values = new Vector<>();
                        result.filters.put(filter.key, values);
                    }
                    values.add(filter);
                }
            } finally {
                syncItems.close();
            }
        }

        syncItems = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data._ID, Photo.PHOTO
                },
                Photo.CONTACT_ID + "=? AND " + Email.MIMETYPE  + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                new String[]{ String.valueOf(revision) },
                null
        );

        if (syncItems != null) {
            try {
                while (syncItems.moveToNext()) {
                    // Only the last photo row's blob is kept.
                    result.payload = syncItems.getBlob(1);
                }
            } finally {
                syncItems.close();
            }
        }

        syncItems = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data._ID, Organization.COMPANY, Organization.TYPE,
                        Organization.LABEL, Organization.TITLE,
                        Organization.DEPARTMENT, Organization.JOB_DESCRIPTION, Organization.SYMBOL,
                        Organization.PHONETIC_NAME, Organization.OFFICE_LOCATION,
                        Organization.IS_SUPER_PRIMARY, Organization.IS_PRIMARY
                },
                Organization.CONTACT_ID + "=? AND " + Organization.MIMETYPE  + "='" + Organization.CONTENT_ITEM_TYPE + "'",
                new String[]{ String.valueOf(revision) },
                null
        );

        if (syncItems != null) {
            try {
                // Organization rows are grouped by organization type. Columns 1..11 go by position
                // into the record fields: company into title, type into key, label into address,
                // and so on. The projection and these indexes must change together.
                result.contacts = new HashMap<>();
                while (syncItems.moveToNext()) {
                    ContactRecord field = new ContactRecord();
                    field.title = syncItems.getString(1);
                    field.key = OrganizationType.fromValue(syncItems.getInt(2));
                    field.address = syncItems.getString(3);
                    field.city = syncItems.getString(4);
                    field.region = syncItems.getString(5);
                    field.zip = syncItems.getString(6);
                    field.country = syncItems.getString(7);
                    field.phone = syncItems.getString(8);
                    field.email = syncItems.getString(9);
                    field.blocked = syncItems.getInt(10) == 1;
                    field.starred = syncItems.getInt(11) == 1;

                    Vector<ContactRecord> fields = result.contacts.get(field.key);
                    if (fields == null) {
                        fields = new Vector<>();
                        result.contacts.put(field.key, fields);
                    }
                    fields.add(field);
                }
            } finally {
                syncItems.close();
            }
        }

        syncItems = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data._ID, StructuredPostal.FORMATTED_ADDRESS, StructuredPostal.TYPE,
                        StructuredPostal.LABEL, StructuredPostal.STREET,
                        StructuredPostal.POBOX, StructuredPostal.NEIGHBORHOOD, StructuredPostal.CITY,
                        StructuredPostal.REGION, StructuredPostal.POSTCODE,
                        StructuredPostal.COUNTRY,
                        StructuredPostal.IS_SUPER_PRIMARY, StructuredPostal.IS_PRIMARY
                },
                StructuredPostal.CONTACT_ID + "=? AND " + StructuredPostal.MIMETYPE +
                        "='" + StructuredPostal.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(revision)},
                null
        );

        if (syncItems != null) {
            try {
                // Postal rows are grouped by postal type. The 13 projected columns are read by
                // position at indexes 1..12, so the projection and the indexes must change
                // together.
                result.numbers = new HashMap<>();
                while (syncItems.moveToNext()) {
                    NumberItem number = new NumberItem();
                    number.name = syncItems.getString(1);
                    number.key = PostalAddressType.fromValue(syncItems.getInt(2));
                    number.address = syncItems.getString(3);
                    number.city = syncItems.getString(4);
                    number.region = syncItems.getString(5);
                    number.zip = syncItems.getString(6);
                    number.country = syncItems.getString(7);
                    number.phone = syncItems.getString(8);
                    number.email = syncItems.getString(9);
                    number.label = syncItems.getString(10);
                    number.blocked = syncItems.getInt(11) == 1;
                    number.starred = syncItems.getInt(12) == 1;

                    Vector<NumberItem> numbers = result.numbers.get(number.key);
                    if (numbers == null) {
                        numbers = new Vector<>();
                        result.numbers.put(number.key, numbers);
                    }
                    numbers.add(number);
                }
            } finally {
                syncItems.close();
            }
        }

        return result;
    }

    // Rates a pair of name parts: longer parts score higher, a missing part costs 10.
    private static int nameScore(String number, String type) {
        // Example: ("abc", "") gives 3 - 10 = -7, while (null, null) gives -20, so any row with
        // one non-empty part beats one with none.
        int result = 0;
        if (number != null && number.length() != 0) result += number.length();
        else result -= 10;
        if (type != null && type.length() != 0) result += type.length();
        else result -= 10;
        return result;
    }

    /**
     * Lists contacts in provider order, limited to those with a phone number when hasPhoneNumber
     * is set. The first query builds the entries. The second scans every Data row of one mimetype
     * and refines the entries by contact id.
     */
    public static Collection<ContactInfo> getAllContacts(Context context, boolean hasPhoneNumber) {
        Vector<ContactInfo> list = new Vector<>();
        ContentResolver resolver = context.getContentResolver();

        String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "<> 0";

        long t = System.currentTimeMillis();
        // The table and the list hold the same objects, so updates made through the table show up
        // in the returned list.
        Dictionary<Long, ContactInfo> contacts = new Hashtable<>();
        Cursor cursor = resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                hasPhoneNumber ? selection : null,
                null,
                null
        );
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContactInfo account = new ContactInfo();
                    account.id = cursor.getLong(0);
                    account.name = cursor.getString(1);
                    list.add(account);
                    contacts.put(account.id, account);
                }
            } finally {
                cursor.close();
            }
        }
        Log.i("RemotePhone", "Read log: " + (System.currentTimeMillis() - t) + "ms");

        t = System.currentTimeMillis();
        cursor = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL },
                ContactsContract.Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'",
                null,
                null
        );
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Rows whose contact was not returned by the first query find no entry and are
                    // skipped.
                    ContactInfo account = contacts.get((long)cursor.getInt(0));
                    if (account != null) {
                        String name = cursor.getString(1);
                        String address = cursor.getString(2);
                        String label = cursor.getString(3);

                        // A row replaces the current values only on a strictly higher nameScore,
                        // as in findContact.
                        if (nameScore(address, label) > nameScore(account.address, account.label)) {
                            account.name = name;
                            account.address = address;
                            account.label = label;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        Log.i("RemotePhone", "Read names: " + (System.currentTimeMillis() - t) + "ms");

        return list;
    }

}
