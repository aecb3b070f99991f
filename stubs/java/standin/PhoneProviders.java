// Stand-in for the phone's own content providers, which a phone has and Robolectric lacks: the
// SMS provider (content://sms), the call log (content://call_log/calls) and the contacts provider
// (content://com.android.contacts: contacts, data, phone_lookup). Each registered instance keeps
// its rows in an in-memory SQLite database, starts empty and serves the URIs of its authority.
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Unlike the phone's providers, no call here checks a permission such as READ_SMS, READ_CALL_LOG
 * or READ_CONTACTS.
 */
public class PhoneProviders extends ContentProvider {
    public static final String[] AUTHORITIES = {"sms", "call_log", "com.android.contacts"};

    private static final String PHONE_ITEM = "'vnd.android.cursor.item/phone_v2'";

    // content://sms/<folder> takes new messages of that folder's type (index = Sms.MESSAGE_TYPE_*)
    private static final List<String> SMS_FOLDERS =
            Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");

    private static final String[] SCHEMA = {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, person INTEGER,"
                    + " date INTEGER, body TEXT, type INTEGER, read INTEGER DEFAULT 0,"
                    + " seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)",
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                    + " duration INTEGER, type INTEGER, subscription_id TEXT,"
                    + " subscription_component_name TEXT)",
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
                    + " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10,"
                    + " data15 BLOB, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0)",
            // has_phone_number is worked out from the phone rows, as the contacts provider keeps it
            "CREATE VIEW contacts_view AS SELECT contacts.*, EXISTS (SELECT 1 FROM data WHERE"
                    + " data.contact_id = contacts._id AND data.mimetype = " + PHONE_ITEM
                    + ") AS has_phone_number FROM contacts",
            "CREATE VIEW data_view AS SELECT data.*, contacts.display_name, contacts.lookup"
                    + " FROM data LEFT JOIN contacts ON contacts._id = data.contact_id",
            // one row per phone number of a contact, as PhoneLookup answers
            "CREATE VIEW phone_lookup AS SELECT contacts._id AS _id, contacts.display_name AS display_name,"
                    + " contacts.lookup AS lookup, data.data1 AS number, data.data2 AS type,"
                    + " data.data3 AS label, data._id AS data_id"
                    + " FROM data JOIN contacts ON contacts._id = data.contact_id WHERE data.mimetype = " + PHONE_ITEM,
    };

    // the open database of each authority; a new registration closes the one it replaces
    private static final HashMap<String, SQLiteDatabase> OPEN = new HashMap<>();

    private String authority;
    private SQLiteDatabase db;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA)
            db.execSQL(sql);
        synchronized (OPEN) {
            SQLiteDatabase replaced = OPEN.put(authority, db);
            if (replaced != null)
                replaced.close();
        }
        return true;
    }

    /** The table of a URI; views for reading contacts and data. */
    private static String table(Uri uri, boolean read) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        if ("sms".equals(uri.getAuthority()) && path.isEmpty())
            return "sms";
        if ("call_log".equals(uri.getAuthority()) && first.equals("calls"))
            return "calls";
        if ("com.android.contacts".equals(uri.getAuthority()) && (first.equals("contacts") || first.equals("data")))
            return read ? first + "_view" : first;
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** Query arguments as ContentResolver builds them (SDK 26+): selection, sort columns, limit. */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        if (args == null)
            return query(uri, projection, null, null, null);
        String sort = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        String[] sortColumns = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        if (sort == null && sortColumns != null)
            sort = TextUtils.join(", ", sortColumns) + (args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION)
                    == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING ? " DESC" : "");
        String limit = uri.getQueryParameter("limit");
        if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT))
            limit = args.getInt(ContentResolver.QUERY_ARG_OFFSET) + "," + args.getInt(ContentResolver.QUERY_ARG_LIMIT);
        return query(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), sort, limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, uri.getQueryParameter("limit"));
    }

    private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                         String sortOrder, String limit) {
        String table;
        List<String> path = uri.getPathSegments();
        if ("com.android.contacts".equals(uri.getAuthority()) && path.size() == 2 && path.get(0).equals("phone_lookup")) {
            // phone_lookup/<number>: the phone rows whose number equals the given one
            List<String> dataIds = new ArrayList<>();
            try (Cursor phones = db.query("phone_lookup", new String[]{"data_id", "number"}, null, null, null, null, null)) {
                while (phones.moveToNext()) {
                    if (PhoneNumberUtils.compare(phones.getString(1), path.get(1)))
                        dataIds.add(phones.getString(0));
                }
            }
            table = "phone_lookup";
            selection = DatabaseUtils.concatenateWhere(selection,
                    "data_id IN (" + TextUtils.join(",", Collections.nCopies(dataIds.size(), "?")) + ")");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, dataIds.toArray(new String[0]));
        } else {
            table = table(uri, true);
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder, limit);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // content://sms or content://sms/<folder>
        int folder = "sms".equals(uri.getAuthority()) ? SMS_FOLDERS.indexOf(TextUtils.join("/", uri.getPathSegments())) : -1;
        String table = folder >= 0 ? "sms" : table(uri, false);
        if (folder >= 0) {
            // as the SMS provider: the folder gives the type, and a message without a date gets now
            if (folder > 0)
                values.put("type", folder);
            else if (!values.containsKey("type"))
                values.put("type", 1);
            if (!values.containsKey("date"))
                values.put("date", System.currentTimeMillis());
        }
        long id = db.insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri, false), values, selection, selectionArgs);
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri, false), selection, selectionArgs);
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where the phone's providers give a MIME type for each URI they serve.
        return null;
    }
}
