/*
 * Reads the phone's call log and contacts through the content resolver and turns the rows into
 * message objects. queryCallLog walks call-log rows newest first. For each full record it maps the
 * phone account through TelephonyHelper and looks up the caller with findContact; getLastCall is
 * queryCallLog with a count of one. findContact and getAllContacts both keep the best
 * structured-name row per contact, chosen by nameScore. getContact builds a SyncBundle for one
 * contact from one Data query per mimetype. The only shared state is cachedContact, which
 * short-circuits getContact whenever it is set.
 */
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

class ContactsReader {

    /**
     * Returns up to count call-log rows, newest first. A type of -1 means every call type; any
     * other value becomes a "type = N" selection. With stateOnly, each record carries only its id.
     * Exceptions are printed and swallowed, so a failing query yields the rows read so far,
     * possibly none, but never null.
     */
    public static List<CallRecord> queryCallLog(Context context, int count, int type, boolean stateOnly)
    {
        // Records collect here and this list is returned as is, so rows added before an exception
        // still reach the caller.
        Vector<CallRecord> result = new Vector<>();

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        try {
            // Because type is an int, the selection holds only digits after the column name: type
            // 3 gives "type = 3", while -1 gives a null selection, so no filter is applied.
            String selection = type != -1 ? "type = " + type : null;

            // The projection order fixes the indexes read below: 0 id, 1 number, 2 date, 3
            // duration, 4 type, and on M and later 5 account id and 6 component name.
            if (!stateOnly) {
                Vector<String> proj = new Vector<>();
                proj.add(Calls._ID);
                proj.add(Calls.NUMBER);
                proj.add(Calls.DATE);
                proj.add(Calls.DURATION);
                proj.add(Calls.TYPE);
                // The account columns are added only on M and later, and reading indexes 5 and 6
                // below sits behind the same version check, so the two checks must stay in step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    proj.add(Calls.PHONE_ACCOUNT_ID);
                    proj.add(Calls.PHONE_ACCOUNT_COMPONENT_NAME);
                }

                // On R and later, the limit and the descending-date sort go through query-argument
                // bundle keys, with a "limit" URI parameter as well. Older releases append the
                // limit to the sort string instead, so a count of 10 gives "date DESC LIMIT 10".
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
                // The state-only path uses the same limit and sort handling but projects just _ID,
                // so only column 0 is read for these records.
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

            if (cursor != null) {
                // The account list is fetched lazily, on the first full record that has account
                // columns, and then reused for every later row of this call.
                TelephonyHelper.AccountInfo[] accountInfos = null;
                while (cursor.moveToNext()) {
                    CallRecord rec = new CallRecord();
                    rec.id = cursor.getLong(0);

                    if (!stateOnly) {
                        rec.number = cursor.getString(1);
                        rec.time = cursor.getLong(2);
                        rec.duration = cursor.getLong(3);
                        rec.type = cursor.getInt(4);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String accountId = cursor.getString(5);
                            String componentName = cursor.getString(6);
                            if (accountInfos == null) {
                                accountInfos = TelephonyHelper.getAccountInfos(context);
                            }
                            if (accountInfos != null) {
                                for(TelephonyHelper.AccountInfo info: accountInfos) {
                                    // An account matches only when both the flattened component
                                    // name and the account id equal the row's values; the first
                                    // match wins and ends the search.
                                    if (info.phoneAccount != null &&
                                            info.phoneAccount.getAccountHandle().getComponentName().flattenToString().equals(componentName) &&
                                            info.phoneAccount.getAccountHandle().getId().equals(accountId))
                                    {
                                        rec.account = new AccountMapping(info.handleIndex, info.displayName);
                                        break;
                                    }
                                }
                            }
                            // When no account matched, or no account list was available, the
                            // handle is derived from the raw columns by
                            // TelephonyHelper.getHandleId, with no display name.
                            if (rec.account == null) {
                                int handle = TelephonyHelper.getHandleId(componentName, accountId);
                                rec.account = new AccountMapping(handle, null);
                            }
                        }
                        // Each full record runs its own phone lookup plus a name query, so the
                        // cost grows with count.
                        rec.contact = findContact(context, rec.number);
                    }

                    result.add(rec);
                    // This guard stops at count even if the provider returns more rows; a count of
                    // zero or less skips it.
                    if (count > 0 && result.size() >= count) break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
            {
                // Close failures are caught separately so that they never replace the list being
                // returned.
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
     * Returns the newest call of the given type, with -1 meaning any type, or null when
     * queryCallLog yields an empty list, as it does for an empty log or a failed query.
     */
    public static CallRecord getLastCall(Context context, int type, boolean stateOnly) {
        List<CallRecord> calls = queryCallLog(context, 1, type, stateOnly);
        if (calls.size() > 0) return calls.get(0);
        return null;
    }

    /**
     * Returns null for a null or empty number or when no contact matches. Otherwise it resolves
     * the contact through the phone-lookup filter URI with the number URI-encoded, then refines
     * the name from that contact's structured-name rows.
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
                    while (phones.moveToNext()) {
                        // Each row replaces result, so when several contacts share the number, the
                        // last row read wins.
                        result = new ContactInfo();
                        result.id = phones.getLong(0);
                        result.name = phones.getString(1);
                    }
                } finally {
                    phones.close();
                }
            }

            // This second pass reads that contact's name rows: display, given and family name.
            if (result != null) {
                // The contact id comes from the provider as a long and is placed in quotes inside
                // the selection. Only rows of the structured-name mimetype are read.
                Cursor contacts = resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{
                                StructuredName.DISPLAY_NAME,
                                StructuredName.GIVEN_NAME,
                                StructuredName.FAMILY_NAME
                        },
                        Phone.CONTACT_ID + "='" + result.id + "'" + " AND " + Phone.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'",
                        null,
                        null
                );

                if (contacts != null) {
                    try {
                        while (contacts.moveToNext()) {
                            String name = contacts.getString(0);
                            String givenName = contacts.getString(1);
                            String familyName = contacts.getString(2);

                            // A row replaces the current name only on a strictly higher score. If
                            // both parts start unset (-20), a row with empty given and family
                            // names also scores -20 and is skipped, so the lookup's display name
                            // stays; a row with given "Ann" and no family name scores -7 and is
                            // taken.
                            if (nameScore(givenName, familyName) > nameScore(result.givenName, result.familyName)) {
                                result.name = name;
                                result.givenName = givenName;
                                result.familyName = familyName;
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
     * When non-null, getContact returns this bundle for any contact id without querying.
     */
    private static SyncBundle cachedContact = null;

    /**
     * Fills a SyncBundle from the Data rows whose contact id equals contactId: one name row, then
     * phone, email, photo, organization and postal rows. A field whose query returns a null cursor
     * is not assigned here.
     */
    public static SyncBundle getContact(Context context, long contactId) {
        if (cachedContact != null) return cachedContact;

        SyncBundle result = new SyncBundle();
        // The id is stored even if nothing matches, so an unknown contact yields a bundle that
        // holds the id, a null name and empty maps.
        result.contactId = contactId;

        ContentResolver resolver = context.getContentResolver();

        // The contact id is bound through a selection argument; only the fixed mimetype constant is
        // inlined.
        Cursor syncInfo = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA3, ContactsContract.Data.DATA4, ContactsContract.Data.DATA5,
                        ContactsContract.Data.DATA6, ContactsContract.Data.DATA7,
                        ContactsContract.Data.DATA8, ContactsContract.Data.DATA9, ContactsContract.Contacts.LOOKUP_KEY},
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE  + "='" + StructuredName.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(contactId)},
                null
        );

        if (syncInfo != null) {
            try {
                // Indexes 1 to 9 read DATA1 to DATA9. For structured-name rows these hold the
                // display, given, family, prefix, middle, suffix and the three phonetic names. If
                // there are several name rows, each overwrites result.name and the last one is
                // kept.
                while (syncInfo.moveToNext()) {
                    result.name = new DeviceInfo();
                    result.name.displayName = syncInfo.getString(1);
                    result.name.givenName = syncInfo.getString(2);
                    result.name.familyName = syncInfo.getString(3);
                    result.name.prefix = syncInfo.getString(4);
                    result.name.middleName = syncInfo.getString(5);
                    result.name.suffix = syncInfo.getString(6);
                    result.name.phoneticGivenName = syncInfo.getString(7);
                    result.name.phoneticMiddleName = syncInfo.getString(8);
                    result.name.phoneticFamilyName = syncInfo.getString(9);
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
                new String[]{ String.valueOf(contactId) },
                null
        );

        if (syncItems != null) {
            try {
                // The map is created before the loop, so a non-null cursor with no rows leaves an
                // empty map rather than null; numbers are grouped by their converted type key and
                // keep the provider's row order within each key.
                result.phones = new HashMap<>();

                while (syncItems.moveToNext()) {
                    GroupItem group = new GroupItem();
                    group.number = syncItems.getString(1);
                    group.key = PhoneNumberType.fromValue(syncItems.getInt(2));
                    group.label = syncItems.getString(3);
                    // The primary flags are stored as integers; only the exact value 1 counts as
                    // true.
                    group.superPrimary = syncItems.getInt(4) == 1;
                    group.primary = syncItems.getInt(5) == 1;

                    Vector<GroupItem> values = result.phones.get(group.key);
                    if (values == null) {
                        values = new Vector<>();
                        result.phones.put(group.key, values);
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
                new String[]{ String.valueOf(contactId) },
                null
        );

        if (syncItems != null) {
            try {
                // Email rows follow the phone pattern: an empty map when there are no rows,
                // grouped by converted email type, with the same indexes 1 to 5 for address, type,
                // label and the two primary flags.
                result.emails = new HashMap<>();

                while (syncItems.moveToNext()) {
                    FilterItem filter = new FilterItem();
                    filter.address = syncItems.getString(1);
                    filter.key = EmailType.fromValue(syncItems.getInt(2));
                    filter.label = syncItems.getString(3);
                    filter.superPrimary = syncItems.getInt(4) == 1;
                    filter.primary = syncItems.getInt(5) == 1;

                    Vector<FilterItem> values = result.emails.get(filter.key);
                    if (values == null) {
                        values = new Vector<>();
                        result.emails.put(filter.key, values);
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
                Photo.CONTACT_ID + "=? AND " + Photo.MIMETYPE  + "='" + Photo.CONTENT_ITEM_TYPE + "'",
                new String[]{ String.valueOf(contactId) },
                null
        );

        if (syncItems != null) {
            try {
                // If several photo rows exist, each overwrites the last, so the final row's blob
                // is kept.
                while (syncItems.moveToNext()) {
                    result.photo = syncItems.getBlob(1);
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
                new String[]{ String.valueOf(contactId) },
                null
        );

        if (syncItems != null) {
            try {
                // Organization rows are grouped by organization type. Columns 1..11 go by position
                // into the record fields, so the projection and these indexes must change together.
                result.organizations = new HashMap<>();
                while (syncItems.moveToNext()) {
                    ContactRecord field = new ContactRecord();
                    field.company = syncItems.getString(1);
                    field.key = OrganizationType.fromValue(syncItems.getInt(2));
                    field.label = syncItems.getString(3);
                    field.title = syncItems.getString(4);
                    field.department = syncItems.getString(5);
                    field.jobDescription = syncItems.getString(6);
                    field.symbol = syncItems.getString(7);
                    field.phoneticName = syncItems.getString(8);
                    field.officeLocation = syncItems.getString(9);
                    field.superPrimary = syncItems.getInt(10) == 1;
                    field.primary = syncItems.getInt(11) == 1;

                    Vector<ContactRecord> fields = result.organizations.get(field.key);
                    if (fields == null) {
                        fields = new Vector<>();
                        result.organizations.put(field.key, fields);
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
                new String[]{String.valueOf(contactId)},
                null
        );

        if (syncItems != null) {
            try {
                // Postal rows are grouped by converted address type. Indexes 1 to 12 follow the
                // projection order, so adding or moving a column means shifting the reads after
                // it.
                result.postalAddresses = new HashMap<>();
                while (syncItems.moveToNext()) {
                    NumberItem number = new NumberItem();
                    number.formattedAddress = syncItems.getString(1);
                    number.key = PostalAddressType.fromValue(syncItems.getInt(2));
                    number.label = syncItems.getString(3);
                    number.street = syncItems.getString(4);
                    number.poBox = syncItems.getString(5);
                    number.neighborhood = syncItems.getString(6);
                    number.city = syncItems.getString(7);
                    number.region = syncItems.getString(8);
                    number.postcode = syncItems.getString(9);
                    number.country = syncItems.getString(10);
                    number.superPrimary = syncItems.getInt(11) == 1;
                    number.primary = syncItems.getInt(12) == 1;

                    Vector<NumberItem> numbers = result.postalAddresses.get(number.key);
                    if (numbers == null) {
                        numbers = new Vector<>();
                        result.postalAddresses.put(number.key, numbers);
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
    private static int nameScore(String givenName, String familyName) {
        // Worked scores: "Ann" and "Lee" give 3 + 3 = 6; "Ann" with a null family name gives 3 -
        // 10 = -7; two missing parts give -20.
        int result = 0;
        if (givenName != null && givenName.length() != 0) result += givenName.length();
        else result -= 10;
        if (familyName != null && familyName.length() != 0) result += familyName.length();
        else result -= 10;
        return result;
    }

    /**
     * Lists contacts with their display names, only those having a phone number when
     * hasPhoneNumber is true. A second pass reads every structured-name row across all contacts
     * and joins it in memory to the first pass by contact id. Name rows for contacts outside the
     * first pass are ignored.
     */
    public static Collection<ContactInfo> getAllContacts(Context context, boolean hasPhoneNumber) {
        Vector<ContactInfo> list = new Vector<>();
        ContentResolver resolver = context.getContentResolver();

        String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "<> 0";

        long t = System.currentTimeMillis();
        // byId points to the same objects held in list, so the second pass's name updates show in
        // the returned list.
        Dictionary<Long, ContactInfo> byId = new Hashtable<>();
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
                    ContactInfo contact = new ContactInfo();
                    contact.id = cursor.getLong(0);
                    contact.name = cursor.getString(1);
                    list.add(contact);
                    byId.put(contact.id, contact);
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
                        StructuredName.DISPLAY_NAME,
                        StructuredName.GIVEN_NAME,
                        StructuredName.FAMILY_NAME },
                ContactsContract.Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'",
                null,
                null
        );
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The value is cast to long so that it boxes to a Long, matching the table's
                    // key type; a boxed Integer would never equal a Long key.
                    ContactInfo contact = byId.get((long)cursor.getInt(0));
                    if (contact != null) {
                        String name = cursor.getString(1);
                        String givenName = cursor.getString(2);
                        String familyName = cursor.getString(3);

                        // This uses the same scoring rule as findContact, so a contact keeps its
                        // display-name row's name only until a row with fuller given and family
                        // names arrives.
                        if (nameScore(givenName, familyName) > nameScore(contact.givenName, contact.familyName)) {
                            contact.name = name;
                            contact.givenName = givenName;
                            contact.familyName = familyName;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        Log.i("RemotePhone", "Read names: " + (System.currentTimeMillis() - t) + "ms");

        // Order follows the contacts cursor, which is queried with no sort order.
        return list;
    }

}
