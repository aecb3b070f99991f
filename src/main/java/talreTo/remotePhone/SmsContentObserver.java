/*
 * Watches the SMS and conversations content URIs. After a burst of changes settles, it compares a
 * fresh snapshot of the newest messages with the previous one and reports new, changed and removed
 * ids through RemotePhone. The static register, unregister and triggerChanged methods manage a
 * single SmsDataObserverThread. Its content observers and triggerChanged only set a changed flag
 * under lock and notify, and the thread does the querying. Each snapshot maps message id to
 * SmsState and passes through SmsExtensionsDatabase.syncSmsDates, which may report a message as
 * read when it was marked read remotely.
 */
package talreTo.remotePhone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import talreTo.remotePhone.message.PhoneEvent;

public class SmsContentObserver {
    /**
     * Null when not observing; register does nothing while it is set and unregister clears it, so
     * these methods keep at most one thread running.
     */
    private static SmsDataObserverThread observerThread;
    public static void register(Context context)
    {
        if (observerThread == null)
        {
            observerThread = SmsDataObserverThread.startObserving(context);
            Log.d("RemotePhone", "SMSContentObserver registered");
        }
    }
    public static void unregister(Context context)
    {
        if (observerThread != null)
        {
            observerThread.unregisterObservers();
            observerThread = null;
            Log.d("RemotePhone", "SMSContentObserver unregistered");
        }
    }

    /**
     * Lets other code force a rescan, as SmsExtensionsDatabase does after changing its stored
     * dates; does nothing while unregistered.
     */
    public static void triggerChanged()
    {
        if (observerThread != null)
        {
            observerThread.notifyChange();
            Log.d("RemotePhone", "SMSContentObserver TriggerChanged");
        }
    }


    /**
     * Snapshot of one message: its type, date and read flag as loaded by loadSmsMap, where read
     * may come from the remote mark.
     */
    public static class SmsState
    {
        public int type;
        public long date;
        public boolean read;

        /**
         * Two states differ if any of the three fields differs, so a change in read alone makes an
         * id count as changed.
         */
        public boolean sameAs(SmsState b)
        {
            if (type != b.type)
                return false;
            if (date != b.date)
                return false;
            if (read != b.read)
                return false;
            return true;
        }
    }

    private static class SmsDataObserverThread extends Thread
    {
        private Context context;
        /**
         * Latest snapshot from id to state, replaced whole by each processChanges. It is loaded
         * first at the start of run, so messages that exist then are never reported as new.
         */
        private HashMap<Long, SmsState> cache;
        private Object lock = new Object();
        /**
         * Set by requestRefresh and cleared by run while it gathers changes; stopRequested ends
         * run at its next check.
         */
        private boolean changed;
        private boolean stopRequested;
        private DataContentObserver smsObserver;
        private DataContentObserver conversationsObserver;
        private SmsDataObserverThread(Context context)
        {
            this.context = context;
        }

        public static SmsDataObserverThread startObserving(Context context)
        {
            SmsDataObserverThread thread = new SmsDataObserverThread(context);
            thread.setName("SMSDataObserverThread");
            ContentResolver contentResolver = context.getContentResolver();
            // Both observers are registered before the thread starts and include descendant URIs,
            // so a change arriving before run begins still sets changed and is handled after the
            // first load.
            thread.smsObserver = new DataContentObserver(SmsReader.SMS_URI, thread);
            contentResolver.registerContentObserver(SmsReader.SMS_URI, true, thread.smsObserver);
            thread.conversationsObserver = new DataContentObserver(SmsReader.CONVERSATIONS_URI, thread);
            contentResolver.registerContentObserver(SmsReader.CONVERSATIONS_URI, true, thread.conversationsObserver);
            thread.start();
            return thread;
        }


        private static class DataContentObserver extends ContentObserver
        {
            private Uri uri;
            private SmsDataObserverThread owner;
            public DataContentObserver(Uri uri, SmsDataObserverThread owner) {
                // A null handler makes onChange run on the thread delivering the notification;
                // onChange only sets a flag, so the query work stays on the observer thread.
                super(null);
                this.uri = uri;
                this.owner = owner;
            }

            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Log.d("RemotePhone", "DataContentObserver onChange: " + uri.toString());
                owner.requestRefresh();
            }
        }


        /**
         * Only the first call unregisters and asks the thread to stop; later calls find
         * smsObserver null and do nothing.
         */
        public void unregisterObservers()
        {
            if (smsObserver != null) {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.unregisterContentObserver(smsObserver);
                contentResolver.unregisterContentObserver(conversationsObserver);
                smsObserver = null;
                conversationsObserver = null;
                requestStop();
                Log.d("RemotePhone", "SMSContentObserver unregistered");
            }
        }

        private void requestStop()
        {
            synchronized (lock) {
                stopRequested = true;
                lock.notify();
            }
        }

        private void requestRefresh()
        {
            synchronized (lock) {
                changed = true;
                lock.notify();
            }
        }


        @Override
        public void run() {
            cache = loadSmsMap(context);
            while (true) {
                boolean isChanged = false;
                // wait until no further change arrives within 400 ms
                while (true) {
                    synchronized (lock) {
                        if (stopRequested)
                            return;
                        // Trace: a change sets isChanged and the loop sleeps 400 ms, and each
                        // further change in that time repeats the sleep. The first check that
                        // finds changed false breaks out. With no change at the first check the
                        // loop breaks at once and nothing is processed.
                        if (changed)
                            isChanged = true;
                        else if (isChanged)
                            break;
                        changed = false;
                    }
                    if (!isChanged)
                        break;
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                if (isChanged) {
                    processChanges();
                }
                // Waits only when no change or stop arrived during processing, because a notify
                // sent earlier would otherwise be missed; after any wakeup the outer loop checks
                // both flags again.
                synchronized (lock) {
                    if (!changed && !stopRequested) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

        }

        private void processChanges()
        {

            Log.d("RemotePhone", "DataContentObserver handleChange...");
            long t1 = System.currentTimeMillis();
            // A fresh snapshot is loaded, diffed against cache by id, and then replaces it.
            HashMap<Long, SmsState> newValues = loadSmsMap(context);

            Vector<Long> newUnreadIds = new Vector<>();
            Vector<Long> newIds = new Vector<>();
            Vector<Long> changedIds = new Vector<>();
            Vector<Long> removedIds = new Vector<>();
            {
                for (Map.Entry<Long, SmsState> entry : newValues.entrySet()) {
                    SmsState old = cache.get(entry.getKey());
                    if (old == null) {
                        newIds.add(entry.getKey());
                        // Only inbox messages unknown to the previous snapshot and dated less than
                        // 26 hours (26 × 3600 × 1000 = 93,600,000 ms) before t1 go to onNewSms;
                        // the others still count as new ids.
                        if (entry.getValue().type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
                            if (t1 - entry.getValue().date < 26 * 3600 * 1000)
                                newUnreadIds.add(entry.getKey());
                        }
                    } else if (!old.sameAs(entry.getValue())) {
                        changedIds.add(entry.getKey());
                    }
                }
                // An id missing from the new snapshot counts as removed, which also covers a
                // message that dropped out of the newest 1000.
                for (long oldKey : cache.keySet()) {
                    if (!newValues.containsKey(oldKey))
                        removedIds.add(oldKey);
                }
            }
            cache = newValues;
            long t2 = System.currentTimeMillis();

            // the ids grow as messages arrive, so the newest are last
            Collections.sort(newUnreadIds);
            // At most the 10 highest ids are announced: with 13 candidates, the loop copies
            // indices 3 to 12 of the sorted list.
            int maxNew = 10;
            int count = newUnreadIds.size();
            if (count > maxNew)
                count = maxNew;
            if (count > 0) {
                List<Long> newestIds = new Vector<Long>();
                for (int i = newUnreadIds.size() - count; i < newUnreadIds.size(); i++)
                    newestIds.add(newUnreadIds.get(i));
                List<PhoneEvent> newMessages = SmsReader.getMessagesByIds(context, newestIds);
                for (PhoneEvent message : newMessages) {
                    // getMessagesByIds may return null entries, and those are skipped.
                    if (message != null) {
                        RemotePhone.onNewSms(message);
                    }
                }
            }


            // One batched callback per pass, made only when some list is non-empty.
            if (newIds.size() > 0 || changedIds.size() > 0 || removedIds.size() > 0) {
                RemotePhone.onSmsChanged(newIds, changedIds, removedIds);
            }


        {
            // Logs up to five ids per list, with an ellipsis when more exist, plus t2 - t1, the
            // time spent loading and diffing.
            StringBuilder message = new StringBuilder();
            message.append("SMSContentObserver.onChange: ");
            message.append("new ids: ").append(newIds.size()).append(" {");
            for (int i = 0; i < Math.min(newIds.size(), 5); i++) {
                if (i > 0)
                    message.append(", ");
                message.append(newIds.get(i));
            }
            if (newIds.size() > 5) message.append("...");
            message.append("}");
            message.append(" changed ids: ").append(changedIds.size()).append(" {");
            for (int i = 0; i < Math.min(changedIds.size(), 5); i++) {
                if (i > 0)
                    message.append(", ");
                message.append(changedIds.get(i));
            }
            if (changedIds.size() > 5) message.append("...");
            message.append("}");
            message.append(" removed ids: ").append(removedIds.size()).append(" {");
            for (int i = 0; i < Math.min(removedIds.size(), 5); i++) {
                if (i > 0)
                    message.append(", ");
                message.append(removedIds.get(i));
            }
            if (removedIds.size() > 5) message.append("...");
            message.append("}");
            message.append(" ").append(t2 - t1).append("ms");
            Log.d("RemotePhone", message.toString());
        }
    }

        public void notifyChange()
        {
            requestRefresh();
        }


        /**
         * Reads id, type, date and read, with cursor indices 0 to 3 following the projection
         * order; the LIMIT is appended to the sort-order string. The result is keyed by message
         * id, so each message appears once.
         */
        private static HashMap<Long, SmsState> loadSmsMap(Context context)
        {
            HashMap<Long, SmsState> list = new HashMap<Long, SmsState>();
            ContentResolver cr = context.getContentResolver();
            Cursor cur = null;
            try {
                long t0 = System.currentTimeMillis();
                //limit to latest 1000 entries
                cur = cr.query(SmsReader.SMS_URI, new String[]{"_ID", Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.DATE, Telephony.TextBasedSmsColumns.READ}, null, null, Telephony.TextBasedSmsColumns.DATE+" DESC LIMIT 1000");
                long t1 = System.currentTimeMillis();
                Log.d("RemotePhone", "SMSContentObserver.query: " + (t1 - t0) + "ms");
                if (cur != null) {
                    while (cur.moveToNext()) {
                        long id = cur.getLong(0);
                        int type = cur.getInt(1);
                        long date = cur.getLong(2);
                        int read = cur.getInt(3);
                        SmsState s = new SmsState();
                        s.type = type;
                        s.date = date;
                        s.read = (read != 0);
                        list.put(id, s);
                    }
                }


                // Runs on the snapshot before it is returned, so read here reflects remote marks;
                // a stored date it drops notifies this observer again and schedules another pass.
                SmsExtensionsDatabase.syncSmsDates(context, list);

                long t2 = System.currentTimeMillis();
                Log.d("RemotePhone", "SMSContentObserver.getData: " + (t2 - t0) + "ms");

            } finally {
                if (cur != null)
                    cur.close();
            }

            return list;
        }

    }
}
