/*
 * Keeps a small SQLite table of message id to date for messages marked read from the remote side,
 * mirrored in an in-memory Hashtable loaded on first use. saveSmsDate adds, updates or deletes a
 * row and notifies SmsContentObserver after each change. syncSmsDates reconciles the table with
 * each snapshot the observer loads, and matchesSmsDate checks a single id. All three hold one
 * static lock, and the nested saveSmsDate calls from syncSmsDates re-enter it on the same thread.
 */
package talreTo.remotePhone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

public class SmsExtensionsDatabase extends SQLiteOpenHelper {
    /**
     * Static lock shared by the public methods; getInstance and getDateCache are reached only
     * while one of them holds it.
     */
    private static Object lock = new Object();
    private Hashtable<Long, Long> dateCache;

    private static SmsExtensionsDatabase instance;
    private static SmsExtensionsDatabase getInstance(Context context)
    {
        if (instance == null) {
            instance = new SmsExtensionsDatabase(context);
        }
        return instance;
    }

    private void notifyObserver()
    {
        SmsContentObserver.triggerChanged();
    }


    private SmsExtensionsDatabase(Context context) {
        super(context, "SMSExtensions", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("RemotePhone", "SMSExtensionsDataBase.onCreate");
        db.execSQL("CREATE TABLE SMS(id INTEGER PRIMARY KEY,"
                + "date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("RemotePhone", "SMSExtensionsDataBase.onUpgrade");
        // An upgrade discards all stored dates and recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS SMS");
        // Create tables again
        onCreate(db);
    }

    /**
     * With read true, a missing row is inserted and a row with a different date is updated; with
     * read false, an existing row is deleted. The Hashtable is updated to match after each
     * database change, and input that changes nothing writes nothing and notifies no one.
     */
    public static void saveSmsDate(Context context, long messageId, long date, boolean read) {
        synchronized (lock) {
            Hashtable<Long, Long> cache = getInstance(context).getDateCache();
            Long existing = cache.get(messageId);
            if (read) {
                if (existing == null) {
                    SQLiteDatabase db = getInstance(context).getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("id", messageId);
                    values.put("date", date);
                    // Inserting Row
                    db.insert("SMS", null, values);
                    db.close(); // Closing database connection
                    cache.put(messageId, date);
                    getInstance(context).notifyObserver();
                } else if (existing != date)
                {
                    // Reached when a row exists with a different date; existing is unboxed in the
                    // comparison above, so values are compared.
                    SQLiteDatabase db = getInstance(context).getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("date", date);
                    db.update("SMS", values, "id = ?", new String[]{String.valueOf(messageId)});

                    db.close();
                    cache.put(messageId, date);
                    getInstance(context).notifyObserver();
                }
            } else
            {
                if (existing != null)
                {
                    SQLiteDatabase db = getInstance(context).getWritableDatabase();
                    db.delete("SMS", "id = ?", new String[]{String.valueOf(messageId)});
                    db.close();
                    cache.remove(messageId);
                    getInstance(context).notifyObserver();
                }
            }
        }
    }

    /**
     * True only when a stored date exists for the id and equals expectedDate.
     */
    public static boolean matchesSmsDate(Context context, long messageId, long expectedDate) {
        synchronized (lock) {
            Hashtable<Long, Long> cache = getInstance(context).getDateCache();
            Long existing = cache.get(messageId);
            if (existing != null && existing.equals(expectedDate)) {
                return true;
            }
            return false;
        }
    }

    public static void syncSmsDates(Context context, HashMap<Long, SmsContentObserver.SmsState> messages)
    {
        synchronized (lock) {
            Hashtable<Long, Long> cache = getInstance(context).getDateCache();
            for (Map.Entry<Long, SmsContentObserver.SmsState> entry : messages.entrySet())
            {
                long id = entry.getKey();
                SmsContentObserver.SmsState state = entry.getValue();
                // First pass: a message already read on the phone drops its row, an unread message
                // whose stored date equals its date is reported read, and an unread one with a
                // different date drops its row.
                if (state.read)
                {
                    //already marked as read on phone, remove from cache
                    saveSmsDate(context, id, state.date, false);
                } else {
                    Long existing = cache.get(id);
                    if (existing != null) {
                        if (existing.equals(state.date)) {
                            //SMS was marked as read from remote device!
                            state.read = true;
                        } else
                        {
                            //SMS was changed on phone, remove from cache
                            saveSmsDate(context, id, state.date, false);
                        }
                    }
                }
            }

            // Removals are collected and applied after the loop because saveSmsDate removes from
            // the Hashtable being iterated, and its iterator would fail.
            HashSet<Long> entriesToRemove = new HashSet<>();


            for (Map.Entry<Long, Long> cacheEntry : cache.entrySet())
            {
                Long id = cacheEntry.getKey();
                Long date = cacheEntry.getValue();
                // A row is kept only when its message is in this snapshot with the same date and
                // is now read; rows for messages outside the snapshot, such as ones older than the
                // newest 1000 the observer loads, are removed.
                SmsContentObserver.SmsState state = messages.get(id);
                if (state != null)
                {
                    if (date.equals(state.date))
                    {
                        if (state.read)
                        {
                            continue;
                        }
                    }
                }
                entriesToRemove.add(cacheEntry.getKey());
            }

            for (Long id : entriesToRemove) {
                // The date argument is not used when read is false.
                saveSmsDate(context, id, 0, false);
            }
        }
    }


    /**
     * Loads every row once into dateCache, with id in column 0 and date in column 1 as in the
     * table onCreate makes. Because dateCache is assigned before the query, a failure leaves it
     * holding what was read so far, and later calls do not reload.
     */
    private Hashtable<Long, Long> getDateCache()
    {
        if (dateCache == null) {
            dateCache = new Hashtable<>();
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT  * FROM SMS", null);
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(0);
                        long date = cursor.getLong(1);
                        dateCache.put(id, date);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.close(); // Closing database connection
                Log.d("RemotePhone", "SMSExtensionsDataBase.GetSMSRead: " + dateCache.size() + " entries found.");

            } catch (Exception ex) {
                Log.e("RemotePhone", "SMSExtensionsDataBase.GetSMSRead" + ex.toString());
            }
        }
        return dateCache;
    }
}
