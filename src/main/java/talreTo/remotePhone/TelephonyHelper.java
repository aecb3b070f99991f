/*
 * Exposes the phone's SIM subscriptions and call-capable phone accounts, places calls, sends SMS,
 * and answers or ends calls on behalf of the RemotePhone side. Answering and ending calls try a
 * public or hidden telecom method through reflection first. If those fail, they fall back to
 * simulated headset or media-button input, or to firing actions of call notifications.
 * buildAccountInfos merges subscriptions and SIM phone accounts into AccountInfo records whose
 * numeric ids come from static maps; those ids stay fixed for the life of the process.
 * registerSubscriptionListener installs a debounced subscription listener that pushes fresh
 * account lists to RemotePhone, plus per-subscription call state listeners that
 * getAccountIdForSubscription reads. Per-call operations branch on isLollipopExApiAvailable to
 * reach either TelephoneLollipopExAPI or CallControl.
 */
package talreTo.remotePhone;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import talreTo.remotePhone.message.ResultCode;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Every member is static, so the maps, counters and listeners below are shared process-wide and
 * keep their contents between calls until the process ends.
 */
class TelephonyHelper {

    /**
     * Plain data holder for one call; getCallInfos returns lists of it built by
     * TelephoneLollipopExAPI or CallControl.
     */
    public static class CallInfo
    {
        public int callId;
        public int state;
        public int hostCallId;
        public int accountId;
        public String number;
        public int flags;
    }

    /**
     * One merged record per active SIM subscription, per SIM phone account, or per matched pair of
     * both, as assembled by buildAccountInfos.
     */
    public static class AccountInfo
    {
        /**
         * Taken from getStringId(sortKey), so a record with the same subscription id and phone
         * account handle gets the same id on every rebuild within the process.
         */
        public int accountId;
        public String displayName;
        public String carrierName;
        public String number;
        /**
         * Set to true only when a call-capable SIM phone account that supports tel URIs was
         * attached to this record; active is set only for records built from an active
         * subscription.
         */
        public boolean enabled;
        public boolean active;
        public boolean defaultOutgoing;
        public boolean defaultSms;
        /**
         * -1 when the subscription reports SubscriptionManager.INVALID_SIM_SLOT_INDEX, and also
         * the default for records that have no subscription.
         */
        public int simSlotIndex;
        /**
         * Built as subscription id, a pipe, then the flattened component name, a dot and the
         * handle id of the phone account; each part is empty when its source is missing. Besides
         * feeding the id, it orders records when a default must be picked.
         */
        public String sortKey;
        /**
         * Dense index from getIndexForSubId, or -1 when the record has no subscription.
         */
        public int subIdIndex;
        /**
         * Dense index from getHandleId, or -1 when the record has no phone account.
         */
        public int handleIndex;
        /**
         * Null for records created only from a phone account; the matching loop in
         * buildAccountInfos relies on this.
         */
        public SubscriptionInfo subscriptionInfo;
        /**
         * Null until a phone account is matched; addPhoneAccountToDialIntent only picks records
         * where this is set.
         */
        public PhoneAccount phoneAccount;

        /**
         * The field order here is the wire format: three ints, three strings, the slot int, then
         * four flag bytes written as 0 or 1. The reader must consume them in exactly this order.
         * sortKey and the two platform objects are not sent.
         */
        public void writeTo(OutputStream os) throws IOException {
            StreamUtils.writeInt(os, accountId);
            StreamUtils.writeInt(os, handleIndex);
            StreamUtils.writeInt(os, subIdIndex);
            StreamUtils.writeString(os, displayName);
            StreamUtils.writeString(os, carrierName);
            StreamUtils.writeString(os, number);
            StreamUtils.writeInt(os, simSlotIndex);
            StreamUtils.writeByte(os, (byte)(enabled ? 1 : 0));
            StreamUtils.writeByte(os, (byte)(active ? 1 : 0));
            StreamUtils.writeByte(os, (byte)(defaultOutgoing ? 1 : 0));
            StreamUtils.writeByte(os, (byte)(defaultSms ? 1 : 0));
        }
    }

    /**
     * Maps sort keys to ids handed out in first-seen order starting at 0. Entries are never
     * removed, so an id never changes meaning within the process.
     */
    private static HashMap<String, Integer> stringIds = new HashMap<String, Integer>();
    /**
     * Same scheme as stringIds, keyed by component name, a dot and the handle id.
     */
    private static HashMap<String, Integer> handleIds = new HashMap<String, Integer>();
    /**
     * Maps subscription ids to dense indexes in first-seen order; for example, ids 5 then 9 get 0
     * and 1.
     */
    private static HashMap<Integer, Integer> subIdIndexes = new HashMap<Integer, Integer>();

    /**
     * Bumped before each SMS part's PendingIntent. All parts share the same action and target
     * class, so a repeated request code would let FLAG_CANCEL_CURRENT cancel an earlier part's
     * still-pending intent.
     */
    private static int requestCode = 0;
    /**
     * Null means not yet computed; isNotificationAccessRequiredLegacy fills it once and returns
     * the cached value afterwards.
     */
    private static Boolean notificationAccessLegacy = null;
    /**
     * Same lazy cache, used by isNotificationAccessRequiredPatch2018.
     */
    private static Boolean notificationAccessPatched = null;
    /**
     * The single registered subscription listener. Its handler compares against this field, so
     * setting it to null or replacing it makes pending messages from an older listener do nothing.
     */
    private static SubscriptionChangeListener subscriptionListener = null;
    /**
     * One listener per active subscription; getAccountIdForSubscription scans them in insertion
     * order.
     */
    private static Vector<CallStateListener> callStateListeners = new Vector<CallStateListener>();

    /**
     * Reacts to subscription changes by restarting the per-subscription call listeners and, after
     * a one-second debounce, sending a rebuilt account list to RemotePhone.
     */
    private static class SubscriptionChangeListener extends SubscriptionManager.OnSubscriptionsChangedListener
    {
        /**
         * Held for the listener's lifetime and used for every rebuild.
         */
        private Context context;
        /**
         * The platform invokes the callback once right after the listener is added; counting lets
         * that first call be skipped.
         */
        private int changeCount;
        private MessageHandler handler;

        /**
         * Created with the no-argument Handler constructor, so it binds to the Looper of the
         * thread that builds the listener, and all rebuilds and retries run on that thread.
         */
        private class MessageHandler extends Handler
        {
            /**
             * Counts consecutive failed rebuilds; reset on success and before rethrowing.
             */
            private int retryCount = 0;
            @Override
            public void handleMessage(Message msg) {
                // Message code 1 is the only one posted: it means rebuild and send the account
                // list.
                if(msg.what == 1)
                {
                    // Drops the message when this listener has been unregistered or replaced since
                    // it was posted.
                    if(subscriptionListener == SubscriptionChangeListener.this)
                    {
                        Log.d("RemotePhone", "SubscriptionsChangedListener: sending account infos at " + System.currentTimeMillis());
                        AccountInfo[] accountInfos = null;
                        try
                        {
                            // A RuntimeException while building leads to a retry one second later.
                            // With six failures in a row, the sixth sees retryCount at 5, resets
                            // it and rethrows on the handler thread, so one first try plus five
                            // retries run before giving up.
                            accountInfos = getAccountInfos(context);
                        }
                        catch(RuntimeException ex)
                        {
                            ex.printStackTrace();
                            if(retryCount >= 5)
                            {
                                retryCount = 0;
                                throw ex;
                            }
                            retryCount++;
                            // Clears any pending rebuild first, so at most one rebuild is queued
                            // at a time.
                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 1000);
                            return;
                        }
                        retryCount = 0;
                        // Only reached after a successful build, which also restarted the retry
                        // count.
                        RemotePhone.sendAccountInfos(accountInfos);
                    }
                }
            }
        }

        public SubscriptionChangeListener(Context context)
        {
            this.context = context;
            handler = new MessageHandler();
        }

        @Override
        public void onSubscriptionsChanged()
        {
            super.onSubscriptionsChanged();
            // Callbacks are counted from the first one, so only the second and later ones do any
            // work.
            changeCount++;
            if(changeCount > 1)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    // The set of subscriptions may have changed, so the per-subscription call
                    // listeners are torn down and rebuilt from the current active list.
                    clearCallStateListeners(context);
                    startCallStateListeners(context);
                }
                Log.d("RemotePhone", "SubscriptionsChangedListener: onSubscriptionsChanged at " + System.currentTimeMillis());
                // Removing and reposting makes a burst of changes collapse into one send, one
                // second after the last change.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

    /**
     * Records the most recent call state that the platform reports for one subscription, read
     * later by getAccountIdForSubscription.
     */
    private static class CallStateListener extends PhoneStateListener
    {
        /**
         * Stays idle until the first onCallStateChanged arrives.
         */
        private int callState = TelephonyManager.CALL_STATE_IDLE;
        /**
         * A TelephonyManager created for this listener's subscription, so the callbacks it gets
         * refer to that subscription.
         */
        private TelephonyManager telephonyManager= null;
        private int subId;

        public CallStateListener(TelephonyManager telephonyManager, int subId)
        {
            this.telephonyManager = telephonyManager;
            this.subId = subId;
        }

        public int getCallState() { return callState; }
        public int getSubId() { return subId; }

        public void startListening()
        {
            telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
        }

        /**
         * LISTEN_NONE with the same listener object unregisters it; the object must be the one
         * passed to startListening.
         */
        public void stopListening()
        {
            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            super.onCallStateChanged(state, incomingNumber);
            // Only the state is kept; the incoming number is only logged.
            callState = state;
            Log.d("RemotePhone", "subId: " + subId + ", state: " + state + ", poneNumber: " + incomingNumber);
        }
    }

    /**
     * Only acts on N and later, matching registerSubscriptionListener. Clearing the field before
     * the call listeners are cleared also disarms any rebuild message still queued in the handler.
     */
    public static void unregisterSubscriptionListener(Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if(subscriptionListener != null)
            {
                SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                subscriptionManager.removeOnSubscriptionsChangedListener(subscriptionListener);
                subscriptionListener = null;
            }
            clearCallStateListeners(context);
        }
    }

    /**
     * Prefers CallControl when native call control is available, otherwise TelephoneLollipopExAPI
     * when that is available; when neither is available, nothing starts.
     */
    public static void startCallMonitoring(Context context)
    {
        if(isNativeCallControlAvailable(context))
        {
            CallControl.startCallStateListener(context);
        }
        else if(isLollipopExApiAvailable())
        {
            TelephoneLollipopExAPI.startCallMonitoring();
        }
    }

    /**
     * The subscription listener is added only once, but startCallStateListeners runs on every call
     * and appends to callStateListeners without clearing it first.
     */
    public static void registerSubscriptionListener(Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if(subscriptionListener == null)
            {
                SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionChangeListener listener = new SubscriptionChangeListener(context);
                subscriptionManager.addOnSubscriptionsChangedListener(listener);
                // The field is assigned after the listener is added; the immediate first callback
                // is skipped by changeCount anyway.
                subscriptionListener = listener;
            }
            startCallStateListeners(context);
        }
    }

    /**
     * Each listener is unregistered from its TelephonyManager before the list is emptied, so no
     * dropped listener keeps receiving callbacks.
     */
    private static void clearCallStateListeners(Context context)
    {
        for ( CallStateListener csl : callStateListeners)
        {
            csl.stopListening();
        }
        callStateListeners.clear();
    }


    /**
     * Sends a headset-hook key-up to the telecom service's active media session. getActiveSessions
     * only succeeds when NotificationReceiverService is an enabled notification listener;
     * otherwise a SecurityException is thrown.
     */
    @SuppressLint("NewApi")
    private static void answerCallWithPatchedLollipopWorkaround(Context context)
    {
        Log.d("RemotePhone", "anserRingingCall: try patched lollipop fix....");
        MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        try
        {
            // The component passed here is the app's own notification listener service, which the
            // platform uses to authorize access to other apps' sessions.
            List<MediaController> controllers = mediaSessionManager.getActiveSessions(new ComponentName(context.getApplicationContext(), NotificationReceiverService.class));
            for (MediaController controller : controllers)
            {
                // Only the first controller owned by the telecom package gets the event; other
                // sessions are left alone.
                if ("com.android.server.telecom".equals(controller.getPackageName()))
                {
                    Log.d("RemotePhone", "anserRingingCall: try patched lollipop fix now....");
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    break;
                }
            }
        }
        catch(SecurityException ex)
        {
            Log.e("RemotePhone", "anserRingingCall: error trying patched lollipop fix: " + ex);
            // The user is asked for notification access only when this device needs it and it is
            // not yet granted; the current answer attempt still ends here.
            if(isNotificationAccessRequired(context))
            {
                if(!isNotificationListenerEnabled(context))
                {
                    Preferences.showNotificationListenerPermissionDialog(context);
                }
            }
        }
    }

    /**
     * Tries three approaches in order. First, TelecomManager.acceptRingingCall through reflection,
     * which returns on success. Second, the hidden ITelephony.answerRingingCall. Third, if that
     * call throws or ITelephony is null, a simulated wired-headset button press.
     */
    public static void answerRingingCall(Context context)
    {
        try {
            Object telecomManager = context.getSystemService(Context.TELECOM_SERVICE);
            if(telecomManager != null)
            {
                // Reflection lets this run on API levels where TelecomManager lacks the method; a
                // missing method ends in the NoSuchMethodException catch and falls through to the
                // next approach.
                Method m = telecomManager.getClass().getMethod("acceptRingingCall");
                if(m != null)
                {
                    Log.d("RemotePhone", "anserRingingCall: call telecomManager.acceptRingingCall....");
                    // An exception thrown inside acceptRingingCall, such as a missing permission,
                    // arrives as an InvocationTargetException, which is also caught so the next
                    // approach runs.
                    m.invoke(telecomManager);
                    Log.d("RemotePhone", "anserRingingCall: OK!");
                    return;//success!
                }
                else
                {
                    Log.d("RemotePhone", "anserRingingCall: acceptRingingCall not found on telecomManager");
                }
            }
            else
            {
                Log.d("RemotePhone", "anserRingingCall: telecomManager == null");
            }
        }
        catch(SecurityException ex)
        {
            ex.printStackTrace();
        }
        catch (NoSuchMethodException ex)
        {
            ex.printStackTrace();
        }
        catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
        catch (IllegalAccessException ex)
        {
            ex.printStackTrace();
        }
        catch (InvocationTargetException ex)
        {
            ex.printStackTrace();
        }

        // Second approach: reach the hidden ITelephony binder through TelephonyManager.
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        try
        {
            // The permission check only logs; the reflective call below runs whether or not
            // MODIFY_PHONE_STATE is held.
            if(hasModifyPhoneStatePermission(context))
            {
                Log.w("RemotePhone", "answerRingingCall: checkPermissionModifyPhoneState ok");
            }
            // getITelephony is not public, so getDeclaredMethod and setAccessible are needed to
            // call it.
            Method m = telephonyManager.getClass().getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object iTelephony = m.invoke(telephonyManager);
            // A null ITelephony makes this line throw NullPointerException, which the catch below
            // treats like a failed invocation.
            iTelephony.getClass().getMethod("answerRingingCall").invoke(iTelephony);
        }
        catch (InvocationTargetException | NullPointerException ex)
        {
            // NullPointerException: getITelephony gave no ITelephony
            Log.w("RemotePhone", "anserRingingCall: ", ex);
            // Third approach: pretend a headset is plugged in, press its button, then unplug it
            // again.
            try {
                // try to simulate a headset hook click
                boolean headSetUnPlugged = true;
                // Registering a null receiver only returns the last sticky ACTION_HEADSET_PLUG
                // intent without registering anything; a null result means no plug event has
                // happened yet.
                Intent headSetPluggedIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                if (headSetPluggedIntent != null) {
                    // A missing state extra reads as 0, so it is treated as unplugged.
                    int state = headSetPluggedIntent.getIntExtra("state", 0);
                    headSetUnPlugged = state == 0;
                }
                // The fake plug event is sent only when no real headset is reported, and the
                // unplug at the end runs under the same condition, so a real headset's state is
                // never overwritten.
                if (headSetUnPlugged) {
                    Log.d("RemotePhone", "anserRingingCall: send plug");
                    Intent headSetIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
                    // Only receivers registered at runtime get this broadcast; receivers declared
                    // in manifests are skipped.
                    headSetIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    headSetIntent.putExtra("state", 1);
                    headSetIntent.putExtra("name", "Headset");
                    headSetIntent.putExtra("microphone", 0);
                    try {
                        // A failure here is logged and the sequence continues with the button
                        // press.
                        context.sendOrderedBroadcast(headSetIntent, null);
                    } catch (Exception e) {
                        Log.d("RemotePhone", "anserRingingCall: send plug failed");
                        e.printStackTrace();
                    }
                }
                // Only a key-up event is broadcast, and only receivers holding CALL_PRIVILEGED may
                // receive it.
                Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                try {
                    context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
                } catch (Exception e) {
                    Log.d("RemotePhone", "anserRingingCall: send headsethook failed");
                    e.printStackTrace();
                }
                // Lollipop workaround: dispatch the key event through the media session manager
                if (!isNotificationAccessRequiredLegacy(context)) {
                    try {
                        Object mediaSessionManager = context.getSystemService(Context.MEDIA_SESSION_SERVICE);
                        if (mediaSessionManager != null) {
                            // getMethod throws when the hidden method is absent, which lands in
                            // the NoSuchMethodException catch and goes on to the unplug step.
                            Method dispatchKeyEventMethod = mediaSessionManager.getClass().getMethod("dispatchMediaKeyEvent", KeyEvent.class);
                            KeyEvent ourEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                            if (dispatchKeyEventMethod != null) {
                                Log.d("RemotePhone", "anserRingingCall: try lollipop fix....");
                                dispatchKeyEventMethod.invoke(mediaSessionManager, ourEvent);
                            } else {
                                Log.d("RemotePhone", "anserRingingCall: no lollipop fix");
                            }
                        }
                    } catch (SecurityException ex2) {
                        ex2.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Throwable is caught so that the unplug step below still runs after any
                        // failure here.
                        answerCallWithPatchedLollipopWorkaround(context);
                    } catch (Throwable ex2) {
                        Log.e("RemotePhone", "anserRingingCall: error calling answerCallWithPatchedLollipopWorkaround: " + ex2);
                    }
                }

                // Mirrors the plug event sent earlier, restoring the unplugged state that was read
                // at the start.
                if (headSetUnPlugged) {
                    Log.d("RemotePhone", "anserRingingCall: send unplug");
                    Intent headSetIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
                    headSetIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    headSetIntent.putExtra("state", 0);
                    headSetIntent.putExtra("name", "Headset");
                    headSetIntent.putExtra("microphone", 0);
                    try {
                        context.sendOrderedBroadcast(headSetIntent, null);
                    } catch (Exception e) {
                        Log.d("RemotePhone", "anserRingingCall: send unplug failed");
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception ex2)
            {
                ex2.printStackTrace();
            }
        }
        catch (IllegalAccessException ex)
        {
            // Reaching this catch skips the headset simulation entirely; that simulation only runs
            // for the InvocationTargetException or NullPointerException case above.
            ex.printStackTrace();

        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a full press as two ordered broadcasts, down then up, to receivers holding
     * CALL_PRIVILEGED. There are no fallbacks here, and any exception from sendOrderedBroadcast
     * reaches the caller.
     */
    public static void sendHeadsetHookClick(Context context)
    {
        Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
    }

    public static boolean hasControlInCallPermission(Context context)
    {
        // checkCallingOrSelfPermission checks the app itself when not handling an IPC call, so
        // this reports whether the app holds the permission.
        return context.checkCallingOrSelfPermission("android.permission.CONTROL_INCALL_EXPERIENCE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasModifyPhoneStatePermission(Context context)
    {
        return context.checkCallingOrSelfPermission("android.permission.MODIFY_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasApiExPermissions(Context context)
    {
        // Either of the two permissions is enough for this to return true.
        return hasControlInCallPermission(context) || hasModifyPhoneStatePermission(context);
    }

    public static boolean hasReadPrivilegedPhoneStatePermission(Context context)
    {
        return context.checkCallingOrSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tries up to three approaches, tracked by success. First, TelecomManager.endCall through
     * reflection on P and later. Second, the hidden ITelephony.endCall. Third, firing the first
     * action of the dialer's call notification.
     */
    public static void endCall(Context context)
    {
        boolean success = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
            try
            {
                // An exception thrown inside endCall arrives as InvocationTargetException and
                // leaves success false, so the next approach runs.
                Method m = telecomManager.getClass().getMethod("endCall");
                m.invoke(telecomManager);
                success = true;
            }
            catch (NoSuchMethodException ex)
            {
                Log.w("RemotePhone", "endCall: TelecomManager.endcall failed!");
                ex.printStackTrace();
            }
            catch (IllegalAccessException ex)
            {
                Log.w("RemotePhone", "endCall: TelecomManager.endcall failed!");
                ex.printStackTrace();
            }
            catch (InvocationTargetException ex)
            {
                Log.w("RemotePhone", "endCall: TelecomManager.endcall failed!");
                ex.printStackTrace();
            }
        }

        // Runs on versions before P, or when the TelecomManager approach failed.
        if(!success)
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try
            {
                Method m = telephonyManager.getClass().getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                Object iTelephony = m.invoke(telephonyManager);
                // A null ITelephony counts as failure, so the notification approach still gets a
                // chance.
                if (iTelephony != null)
                {
                    iTelephony.getClass().getMethod("endCall").invoke(iTelephony);
                    success = true;
                } else
                {
                    Log.w("RemotePhone", "endCall: iTelephony == null");
                }
            }
            catch (InvocationTargetException ex)
            {
                ex.printStackTrace();
            } catch (IllegalAccessException ex)
            {
                ex.printStackTrace();
            } catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
        }
        if(!success)
        {
            Log.w("RemotePhone", "endCall: error calling endCall -> try Marshmallow fix");
            // The dialog does not block: the workaround below runs right away and only acts when
            // NotificationReceiverService.instance is already set.
            if(isNotificationAccessRequired(context))
            {
                if(!isNotificationListenerEnabled(context))
                {
                    Log.d("RemotePhone", "endCall: request permissions for Marshmallow fix");
                    Preferences.showNotificationListenerPermissionDialog(context);
                }
            }
            try
            {
                endCallWithPatchedMarshmallowWorkaround(context);
            }
            catch(Exception ex)
            {
                //catch all execeptions to prevent app crashes
                Log.e("RemotePhone", "endCall: error trying patched Marshmallow fix: " + ex);
            }
        }
    }

    /**
     * Scans the notifications visible to the app's notification listener and fires the first
     * action of each one that looks like an ongoing or incoming call notification.
     */
    @SuppressLint("NewApi")
    private static void endCallWithPatchedMarshmallowWorkaround(Context context)
    {
        Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: try patched Marshmallow fix....");
        final int sdkVersion = Build.VERSION.SDK_INT;
        // The static instance is only set while the notification listener service runs, which in
        // turn requires notification access.
        if(NotificationReceiverService.instance != null) {
            Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: NotificationReceiverService found for SDK version: " + sdkVersion);
            StatusBarNotification[] notes = NotificationReceiverService.instance.getActiveNotifications();
            for(StatusBarNotification sn : notes)
            {
                Notification n = sn.getNotification();
                boolean fromDialer = sn.getPackageName().equals("com.android.dialer");
                Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: notification from dialer found: " + fromDialer);
                String channelId = null;
                try {
                    // Notification.getChannelId exists from O on; on older versions the lookup
                    // throws NoSuchMethodException, which leaves channelId null.
                    channelId = (String) n.getClass().getMethod("getChannelId").invoke(n);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                // Matches a notification by its channel id, or, on O and earlier when it has no
                // channel id, by coming from the dialer package.
                if ("phone_ongoing_call".equals(channelId) || (channelId == null && sdkVersion <= Build.VERSION_CODES.O && fromDialer))
                {
                    Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: ongoing call found");
                    // Notifications without actions are skipped; otherwise actions[0] is assumed
                    // to be the call control to send.
                    if (n.actions != null && n.actions.length >= 1) {
                        try {
                            Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: executing action...");
                            n.actions[0].actionIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Same test for the incoming-call channel, again sending the first action.
                if ("phone_incoming_call".equals(channelId) || (channelId == null && sdkVersion <= Build.VERSION_CODES.O && fromDialer))
                {
                    Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: incoming call found");
                    if (n.actions != null && n.actions.length >= 1) {
                        try {
                            Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: executing action...");
                            n.actions[0].actionIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else
        {
            Log.w("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: NotificationReceiverService not found.");
        }
    }


    /**
     * Returns null below M, so callers must check for null before iterating.
     */
    public static AccountInfo[] getAccountInfos(Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return buildAccountInfos(context);
        }
        return null;
    }


    /**
     * Works in three stages. Active subscriptions each become a record. Each SIM phone account
     * that supports tel URIs is then attached to one record or gets a new one. Finally every
     * record receives its sort key and ids, and defaults are filled in where the platform reports
     * none.
     */
    private static AccountInfo[] buildAccountInfos(Context context) {
        Vector<AccountInfo> result = new Vector<AccountInfo>();
        TelecomManager tc = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
        // INVALID_SUBSCRIPTION_ID here means no default SMS subscription is known, and no record
        // is flagged from it.
        int defaultSmsSubId = SmsManager.getDefaultSmsSubscriptionId();
        SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null list yields no subscription records; phone accounts can still create records of
        // their own below.
        List<SubscriptionInfo> subInfos = subscriptionManager.getActiveSubscriptionInfoList();
        if(subInfos != null)
        {
            for(SubscriptionInfo si : subInfos)
            {
                AccountInfo ai = new AccountInfo();
                int simSlotIndex = si.getSimSlotIndex();
                CharSequence displayName = si.getDisplayName();
                CharSequence carrierName = si.getCarrierName();
                ai.displayName = displayName != null ? displayName.toString() : null;
                ai.carrierName = carrierName != null ? carrierName.toString() : null;
                ai.number = si.getNumber();
                // Every record built from a subscription is active; records created later only
                // from a phone account stay inactive.
                ai.active = true;
                ai.defaultSms = (defaultSmsSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID && si.getSubscriptionId() == defaultSmsSubId);
                ai.simSlotIndex = simSlotIndex == SubscriptionManager.INVALID_SIM_SLOT_INDEX ? -1 : simSlotIndex;
                ai.subscriptionInfo = si;
                result.add(ai);
            }
        }

        PhoneAccountHandle defaultOutgoingPhoneAccountHandle = tc.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL);
        List<PhoneAccountHandle> phoneAccountHandles = tc.getCallCapablePhoneAccounts();
        // Accounts that return null, are not SIM accounts, or do not support tel URIs are skipped
        // and never appear in the result.
        for (PhoneAccountHandle handle : phoneAccountHandles) {
            PhoneAccount currentPhoneAccount = tc.getPhoneAccount(handle);
            if(currentPhoneAccount == null)
            {
                Log.w("RemotePhone", "tc.getPhoneAccount(handle) returns null! " + handle);
            }
            else if (currentPhoneAccount.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION))
            {
                if (currentPhoneAccount.supportsUriScheme(PhoneAccount.SCHEME_TEL))
                {
                    int subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
                    // Subscription id lookup by handle needs R; on older versions subId stays
                    // invalid, which turns off matching by subscription id.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    {
                        subId = telephonyManager.getSubscriptionId(handle);
                    }
                    Uri addressUri = currentPhoneAccount.getSubscriptionAddress();
                    CharSequence label = currentPhoneAccount.getLabel();
                    // Takes the part after the scheme, so a subscription address of tel:123 gives
                    // 123.
                    String number = addressUri != null ? addressUri.getSchemeSpecificPart() : null;

                    AccountInfo foundSubIdAi = null;
                    int subIdCount = 0;
                    AccountInfo foundIccIdAi = null;
                    int iccIdCount = 0;
                    AccountInfo foundNumberAi = null;
                    int numberCount = 0;
                    AccountInfo foundLabelAi = null;
                    int labelCount = 0;
                    // Each criterion counts the records it matches. A criterion is only used when
                    // it matches exactly one record, so ambiguous evidence is ignored rather than
                    // guessed.
                    for(AccountInfo ai : result)
                    {
                        // Unlike the other criteria, a subscription-id match does not skip records
                        // that already hold a phone account.
                        if(ai.subscriptionInfo != null && subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                        {
                            if(ai.subscriptionInfo.getSubscriptionId() == subId)
                            {
                                subIdCount++;
                                Log.d("RemotePhone", "AccountInfo with matching subId found: " + iccIdCount);
                                foundSubIdAi = ai;
                            }
                        }
                        String iccId = null;
                        PhoneAccountHandle iccIdHandle = null;
                        // number of call capable handles whose id starts with the ICC id of this subscription
                        int iccIdHandleCount = 0;
                        if(ai.subscriptionInfo != null)
                        {
                            // getIccId can throw, for example without phone-state permission; the
                            // exception is printed and the ICC criterion is skipped for this
                            // record.
                            try
                            {
                                iccId = ai.subscriptionInfo.getIccId();
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            if(iccId != null)
                            {
                                // Counts every call-capable handle whose id starts with this
                                // record's ICC id. Only when exactly one handle matches is that
                                // handle used, so two handles sharing the prefix switch the ICC
                                // criterion off for this record.
                                for (PhoneAccountHandle itHandle : phoneAccountHandles) {
                                    String sId = itHandle.getId();
                                    if(sId.startsWith(iccId))
                                    {
                                        iccIdHandleCount++;
                                        iccIdHandle = itHandle;
                                    }
                                }
                            }
                        }
                        if(iccIdHandleCount == 1)
                        {
                            if(currentPhoneAccount.getAccountHandle().equals(iccIdHandle))
                            {
                                if(ai.phoneAccount != null)
                                {
                                    Log.w("RemotePhone", "AccountInfo with matching id already assigned to another PhoneAccount: " + iccIdHandle.getId());
                                } else {
                                    iccIdCount++;
                                    foundIccIdAi = ai;
                                }
                            }
                        }
                        // Empty numbers never match, and records that already hold a phone account
                        // are left out so one record is not claimed twice.
                        if(number != null && !number.isEmpty() && number.equals(ai.number))
                        {
                            if(ai.phoneAccount != null)
                            {
                                Log.w("RemotePhone", "AccountInfo with matching number already assigned to another PhoneAccount: " + number);
                            } else {
                                numberCount++;
                                foundNumberAi = ai;
                            }
                        }
                        // Label matching is used only when the account has no number, because
                        // display names are often shared.
                        if(label != null && label.toString().equals(ai.displayName))
                        {
                            if(number == null || number.isEmpty())
                            {
                                if(ai.phoneAccount != null)
                                {
                                    Log.w("RemotePhone", "AccountInfo with matching label already assigned to another PhoneAccount: " + label);
                                } else {
                                    labelCount++;
                                    foundLabelAi = ai;
                                }
                            }
                        }
                    }
                    // Priority is subscription id, then ICC id, then number, then label. Example:
                    // if subId matches one record and the number matches another, the subId match
                    // wins. If two SIMs share a label and have no numbers, labelCount is 2 and the
                    // label criterion is not used.
                    AccountInfo foundAi = null;
                    if(subIdCount == 1)
                    {
                        foundAi = foundSubIdAi;
                    }
                    else if(iccIdCount == 1)
                    {
                        foundAi = foundIccIdAi;
                    }
                    else if(numberCount == 1)
                    {
                        foundAi = foundNumberAi;
                    }
                    else if(labelCount == 1)
                    {
                        foundAi = foundLabelAi;
                    }
                    // A new record has no subscriptionInfo and active stays false, so it can
                    // become the default outgoing account but not the default SMS one.
                    if (foundAi == null) {
                        foundAi = new AccountInfo();
                        foundAi.number = number;
                        foundAi.displayName = label!= null?label.toString():null;
                        result.add(foundAi);
                    }
                    // Set by comparing handles, so this flag comes from the platform's default
                    // only; fallback choices are made further down.
                    foundAi.defaultOutgoing = currentPhoneAccount.getAccountHandle().equals(defaultOutgoingPhoneAccountHandle);
                    foundAi.enabled = true;
                    foundAi.phoneAccount = currentPhoneAccount;
                    Log.d("RemotePhone", "Found call capable account: " + currentPhoneAccount.getLabel());
                }
            }
        }
        // Example keys: subscription 3 with an account gives 3| followed by the flattened
        // component, a dot and the handle id. An account-only record starts with a bare pipe, and
        // a subscription-only record is just 3|.
        for(AccountInfo ai : result)
        {
            String sortKey = "|";
            if(ai.subscriptionInfo != null)
            {
                int subId = ai.subscriptionInfo.getSubscriptionId();
                sortKey = subId + "|";
                ai.subIdIndex = getIndexForSubId(subId);
            }
            else
            {
                ai.subIdIndex = -1;
            }
            if(ai.phoneAccount != null)
            {
                String componentName = ai.phoneAccount.getAccountHandle().getComponentName().flattenToString();
                String id = ai.phoneAccount.getAccountHandle().getId();
                sortKey += componentName + "." + id;
                ai.handleIndex = getHandleId(componentName, id);
            }
            else
            {
                ai.handleIndex = -1;
            }
            // Same sort key, same id: ids therefore survive rebuilds as long as the subscription
            // id and the phone account handle stay the same.
            ai.accountId = getStringId(sortKey);
            ai.sortKey = sortKey;
        }

        AccountInfo defaultSmsAi = null;
        AccountInfo defaultOutgoingAi = null;
        // If more than one record carries a flag, the last one in the list wins.
        for(AccountInfo ai : result)
        {
           if(ai.defaultOutgoing)
           {
               defaultOutgoingAi = ai;
           }
           if(ai.defaultSms)
           {
               defaultSmsAi = ai;
           }
        }
        // With no platform default SMS record, the active record with the smallest sort key is
        // chosen. The comparison is by string, so 10|… sorts before 2|… because the character 1
        // comes before 2.
        if(defaultSmsAi == null) {
            for (AccountInfo ai : result) {
                if(ai.active)
                {
                    if (defaultSmsAi == null || defaultSmsAi.sortKey.compareTo(ai.sortKey) > 0) {
                        defaultSmsAi = ai;
                    }
                }
            }
            if(defaultSmsAi != null)
            {
                defaultSmsAi.defaultSms = true;
            }
        }
        // With no platform default outgoing record, the SMS default is reused if it has a phone
        // account; otherwise the enabled record with the smallest sort key is chosen. With no
        // enabled records, none is flagged.
        if(defaultOutgoingAi == null) {
            if(defaultSmsAi != null && defaultSmsAi.enabled)
            {
                defaultSmsAi.defaultOutgoing = true;
            }
            else {
                for (AccountInfo ai : result) {
                    if (ai.enabled) {
                        if (defaultOutgoingAi == null || defaultOutgoingAi.sortKey.compareTo(ai.sortKey) > 0) {
                            defaultOutgoingAi = ai;
                        }
                    }
                }
                if(defaultOutgoingAi != null)
                {
                    defaultOutgoingAi.defaultOutgoing = true;
                }
            }
        }
        AccountInfo[] array = new AccountInfo[result.size()];
        result.toArray(array);
        return array;
    }
    

    public static boolean isNotificationAccessRequired(Context context)
    {
        // True when either the older or the newer device check says notification access is needed;
        // both results are cached after the first call.
        return isNotificationAccessRequiredLegacy(context) || isNotificationAccessRequiredPatch2018(context);
    }

    /**
     * Returns false below M and when canDrawOverlays throws, so a failure reads as no permission.
     */
    public static boolean isDrawOverlayPermissionEnabled(Context context)
    {
        boolean result = false;
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                result = canDrawOverlays(context);
            }
        }
        catch(Throwable ex)
        {
            //error safety
            Log.e("RemotePhone", "IsDrawOverlayPermissionEnabled failes: " + ex);
        }
        return result;
    }

    private static boolean canDrawOverlays(Context context)
    {
        return Settings.canDrawOverlays(context);
    }

    public static boolean isAndroidQOrLater(Context context)
    {
        // Depends only on the SDK level; context is not read.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isLegacyCallApiAvailable()
    {
        return false;
    }

    /**
     * Returns a constant; every dispatcher below branches on it, so this value alone decides
     * whether per-call operations go to TelephoneLollipopExAPI or CallControl.
     */
    public static boolean isLollipopExApiAvailable()
    {
        return false;
    }
    /**
     * Requires both the constant above and MODIFY_PHONE_STATE; startCallMonitoring and
     * stopCallMonitoring branch on it.
     */
    public static boolean isNativeCallControlAvailable(Context context)
    {
        return isLegacyCallApiAvailable()
                && hasModifyPhoneStatePermission(context);
    }

    public static boolean canControlInCallExperience(Context context)
    {
        return isLollipopExApiAvailable()
                    && hasControlInCallPermission(context);
    }

    /**
     * Any Throwable from the lookup is logged and reported as not enabled.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        boolean result = false;
        try {
            result = isNotificationListenerEnabledImpl(context);
        } catch(Throwable ex)
        {
            //error safety
            Log.e("RemotePhone", "getIsNotificationListenerAccesssEnabledImpl failes: " + ex);
        }
        return result;
    }

    /**
     * The secure setting holds flattened component names separated by colons, so a value like
     * p1/.A:p2/.B splits into two entries. Entries that fail to parse come back null and are
     * skipped.
     */
    private static boolean isNotificationListenerEnabledImpl(Context context)
    {
        boolean enabled = false;
        ComponentName myCn = new ComponentName(context.getApplicationContext(), NotificationReceiverService.class);
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (flat != null) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null && myCn.equals(cn)) {
                    enabled = true;
                    break;
                }
            }
        }
        return enabled;
    }

    /**
     * Computed once and cached. On O and later the answer is false. On Lollipop through N_MR1 it
     * is true when the security patch string, or, if that is empty, the build date, is at or after
     * the threshold in the code. Below Lollipop it stays false.
     */
    static boolean isNotificationAccessRequiredLegacy(Context context)
    {
        if(notificationAccessLegacy == null)
        {
            int sdkVersion = Build.VERSION.SDK_INT;
            if(sdkVersion >= Build.VERSION_CODES.O) {
                notificationAccessLegacy = false;
            }
            else {
                // Stays -1 when ro.build.date.utc is missing or not a number; Long.parseLong
                // throws in both cases and the exception is caught.
                long buildDate = -1;
                String buildIdStr = getSystemProperty(context, "ro.build.id");
                if (buildIdStr != null) {
                    Log.d("RemotePhone", "System build id: " + buildIdStr);
                }
                String buildDateStr = getSystemProperty(context, "ro.build.date.utc");
                try {
                    buildDate = Long.parseLong(buildDateStr);
                    Log.d("RemotePhone", "System build date: " + new Date(buildDate * 1000).toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String patchDateStr = null;
                try {
                    // Build.VERSION.SECURITY_PATCH is read through reflection because the field
                    // only exists from M on; the system property is the fallback.
                    Field securityPatchField = Build.VERSION.class.getField("SECURITY_PATCH");
                    if (securityPatchField != null) {
                        patchDateStr = (String) securityPatchField.get(null);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if (patchDateStr == null) {
                    patchDateStr = getSystemProperty(context, "ro.build.version.security_patch");
                }
                if (patchDateStr != null) {
                    Log.d("RemotePhone", "System patch level: " + patchDateStr);
                }
                Log.d("RemotePhone", "System sdk version: " + sdkVersion);
                if (sdkVersion > Build.VERSION_CODES.N_MR1) {
                    Log.d("RemotePhone", "sdkVersion > 25 -> Notificatoin access is needed!");
                    notificationAccessLegacy = true;
                }
                if (notificationAccessLegacy == null && sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    if (patchDateStr != null && !patchDateStr.equals("")) {
                        // Patch strings are zero-padded year-month-day, so comparing them as
                        // strings gives date order.
                        if (patchDateStr.compareTo("2016-11-01") >= 0) {
                            Log.d("RemotePhone", "patch level >= 2016-11-01 -> Notificatoin access is needed!");
                            notificationAccessLegacy = true;
                        }
                    } else if (buildDateStr != null && !buildDateStr.equals("")) {
                        // Date.UTC takes the year minus 1900 and a zero-based month and returns
                        // milliseconds; buildDate is in seconds, which is why it is multiplied by
                        // 1000.
                        long startMarshmallowPatchDate = Date.UTC(116, 10, 1, 0, 0, 0);
                        if (buildDate * 1000 >= startMarshmallowPatchDate) {
                            Log.d("RemotePhone", "build date >= 2016-11-01 && patch level undefined -> Notificatoin access is needed!");
                            notificationAccessLegacy = true;
                        }
                    }
                }
            }
            // Every case not decided above, including unparsable dates, ends as false.
            if(notificationAccessLegacy == null)
            {
                notificationAccessLegacy = false;
            }
        }
        return notificationAccessLegacy;
    }


    /**
     * Computed once and cached. On P and later the answer is false. On M through O_MR1 it is true
     * only when the patch level, or, if that is empty, the build date, falls in the window between
     * the two thresholds in the code: at or after the first and before the second.
     */
    static boolean isNotificationAccessRequiredPatch2018(Context context)
    {
        if(notificationAccessPatched == null)
        {
            int sdkVersion = Build.VERSION.SDK_INT;
            if(sdkVersion >= Build.VERSION_CODES.P) {
                notificationAccessPatched = false;
            }
            else {
                long buildDate = -1;
                String buildIdStr = getSystemProperty(context, "ro.build.id");
                if (buildIdStr != null) {
                    Log.d("RemotePhone", "System build id: " + buildIdStr);
                }
                String buildDateStr = getSystemProperty(context, "ro.build.date.utc");
                try {
                    buildDate = Long.parseLong(buildDateStr);
                    Log.d("RemotePhone", "System build date: " + new Date(buildDate * 1000).toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String patchDateStr = null;
                try {
                    Field securityPatchField = Build.VERSION.class.getField("SECURITY_PATCH");
                    if (securityPatchField != null) {
                        patchDateStr = (String) securityPatchField.get(null);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if (patchDateStr == null) {
                    patchDateStr = getSystemProperty(context, "ro.build.version.security_patch");
                }
                if (patchDateStr != null) {
                    Log.d("RemotePhone", "System patch level: " + patchDateStr);
                }
                Log.d("RemotePhone", "System sdk version: " + sdkVersion);
                if (notificationAccessPatched == null && sdkVersion >= Build.VERSION_CODES.M) {
                    if (patchDateStr != null && !patchDateStr.equals("")) {
                        // Inside the window the answer is true, at or after the upper threshold
                        // false; earlier patches leave the value null, which becomes false at the
                        // end.
                        if (patchDateStr.compareTo("2018-05-01") >= 0) {
                            if (patchDateStr.compareTo("2018-08-01") >= 0) {
                                Log.d("RemotePhone", "patch level >= 2018-08-01 -> Notificatoin access is not needed again!");
                                notificationAccessPatched = false;
                            } else {
                                Log.d("RemotePhone", "patch level >= 2018-05-01 -> Notificatoin access is needed!");
                                notificationAccessPatched = true;
                            }
                        }
                    } else if (buildDateStr != null && !buildDateStr.equals("")) {
                        // Same window as the patch-string check, expressed as Date.UTC
                        // milliseconds with a 1900-based year and a zero-based month.
                        long startMarshmallowPatchDate = Date.UTC(118, 4, 1, 0, 0, 0);
                        if (buildDate * 1000 >= startMarshmallowPatchDate) {
                            long unnecessaryMarshmallowPatchDate = Date.UTC(118, 7, 1, 0, 0, 0);
                            if (buildDate * 1000 >= unnecessaryMarshmallowPatchDate) {
                                Log.d("RemotePhone", "build date >= 2018-08-01 && patch level undefined -> Notificatoin access is not needed again!");
                                notificationAccessPatched = false;
                            } else {
                                Log.d("RemotePhone", "build date >= 2018-05-01 && patch level undefined -> Notificatoin access is needed!");
                                notificationAccessPatched = true;
                            }
                        }
                    }
                }
            }
            if(notificationAccessPatched == null)
            {
                notificationAccessPatched = false;
            }
        }
        return notificationAccessPatched;
    }

    /**
     * Reads the device-wide call state from the default TelephonyManager, not the state of a
     * single subscription.
     */
    public static int getCallState(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getCallState();
    }

    /**
     * True only when a running process whose name equals the package is at foreground importance;
     * processes with other names do not count.
     */
    private static boolean isAppInForeground(Context context)
    {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        if(processInfoList == null) return false;
        String myPackage = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList)
        {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                if (processInfo.processName.equals(myPackage))
                {
                    return true;

                }
            }
        }
        return false;
    }

    /**
     * Creates one listener per active subscription on a TelephonyManager bound to that
     * subscription and appends it to callStateListeners. Binding by subscription id needs N, which
     * every caller checks.
     */
    private static void startCallStateListeners(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subInfos = subscriptionManager.getActiveSubscriptionInfoList();
        if(subInfos != null) {
            for (SubscriptionInfo si : subInfos) {
                telephonyManager.getPhoneCount();
                TelephonyManager telephonyManagerSubId = telephonyManager.createForSubscriptionId(si.getSubscriptionId());
                telephonyManagerSubId.getSimState();
                CallStateListener csl = new CallStateListener(telephonyManagerSubId, si.getSubscriptionId());
                csl.startListening();
                callStateListeners.add(csl);
            }
        }
    }

    /**
     * Mirrors startCallMonitoring, so the same availability checks choose the path to stop.
     */
    public static void stopCallMonitoring(Context context)
    {
        if(isNativeCallControlAvailable(context))
        {
            CallControl.stopCallStateListener(context);
        }
        else if(isLollipopExApiAvailable())
        {
            TelephoneLollipopExAPI.stopCallMonitoring();
        }
    }

    /**
     * Synchronized because it is shared with rebuilds that run on the subscription listener's
     * handler thread.
     */
    public static synchronized int getIndexForSubId(int subId)
    {
        if (subIdIndexes.containsKey(subId)) {
            return subIdIndexes.get(subId);
        }
        int freeId = subIdIndexes.size();
        subIdIndexes.put(subId, freeId);
        return freeId;
    }

    /**
     * On Q and later, when the app is in the background and may not draw overlays,
     * RemotePhone.requestCallPermission is asked to handle the number; the ACTION_CALL intent is
     * still started below.
     */
    public static void placeCall(Context context, String number, int accountId)
    {
        if(isAndroidQOrLater(context) && !isAppInForeground(context)) {
            if (!isDrawOverlayPermissionEnabled(context)) {
                Log.d("RemotePhone", "call: request permissions for Q fix");
                RemotePhone.requestCallPermission(context, number);
            }
        }
        // Uri.fromParts encodes the number as given, so characters such as # reach the dialer
        // unchanged rather than being read as a URI fragment.
        Uri uri = Uri.fromParts("tel", number, null);
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        int dialAccountId = -1;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try
            {
                // Returns the id of the account that was chosen, or -1; a failure is logged and
                // the call goes ahead on the platform default.
                dialAccountId = addPhoneAccountToDialIntent(intent, accountId, context);
            } catch (Exception ex) {
                Log.d("RemotePhone", "addPhoneAccountToDialIntentIfDefaultIsNotDefined failed: " + ex.toString());
            }
        }
        // The chosen account id travels with the number so the broadcast receiver can link the
        // outgoing call back to it.
        RemotePhoneBroadcastReceiver.getInstance().rememberDialedNumber(number, dialAccountId);
        // Needed because the context may not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static List<CallInfo> getCallInfos()
    {
        if(isLollipopExApiAvailable())
        {
            return TelephoneLollipopExAPI.getCalls();
        }
        return CallControl.getCalls();
    }

    /**
     * On the CallControl path, holding, unholding and starting call audio all toggle hold and
     * ignore callId, so calling this on an already held call releases it.
     */
    public static void holdCall(Context context, int callId) {
        if(isLollipopExApiAvailable())
        {
            TelephoneLollipopExAPI.holdCall(callId);
        }
        else {
            CallControl.toggleHold(context);
        }
    }

    public static void unholdCall(Context context, int callId) {
        if(isLollipopExApiAvailable())
        {
            TelephoneLollipopExAPI.unholdCall(callId);
        }
        else {
            CallControl.toggleHold(context);
        }
    }

    /**
     * Outside the TelephoneLollipopExAPI path this only logs a warning.
     */
    public static void splitFromConference(int callId) {
        if(isLollipopExApiAvailable())
        {
            TelephoneLollipopExAPI.splitFromConference(callId);
        } else {
            Log.w("RemotePhone", "Telephone.splitFromConference: not implemented for non-Lollipop");
        }
    }

    /**
     * Same first-seen numbering as getIndexForSubId; for example, the first key gets 0 and a new
     * key gets the current map size.
     */
    private static synchronized int getStringId(String str)
    {
        if (stringIds.containsKey(str)) {
            return stringIds.get(str);
        }
        int freeId = stringIds.size();
        stringIds.put(str, freeId);
        return freeId;
    }

    /**
     * Keys join component name and id with a dot, the same text that forms the tail of each sort
     * key.
     */
    public static synchronized int getHandleId(String componentName, String id)
    {
        String key = componentName + "." + id;
        if (handleIds.containsKey(key)) {
            return handleIds.get(key);
        }
        int freeId = handleIds.size();
        handleIds.put(key, freeId);
        return freeId;
    }

    /**
     * Finds the first call state listener whose last reported state equals callState, then
     * rebuilds the account list to map that subscription to an account id. Returns -1 when no
     * listener matches, before N, or when no record has that subscription. It depends on
     * registerSubscriptionListener having filled callStateListeners.
     */
    public static int getAccountIdForSubscription(Context context, int callState)
    {
        int subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (CallStateListener csl : callStateListeners) {
                if (csl.getCallState() == callState) {
                    subId = csl.getSubId();
                    break;
                }
            }
            if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                AccountInfo[] accounts = getAccountInfos(context);
                for (AccountInfo ai : accounts) {
                    if (ai.subscriptionInfo != null && ai.subscriptionInfo.getSubscriptionId() == subId) {
                        return ai.accountId;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Picks the account to dial from and returns its id, or -1. A given id is used when its record
     * has a phone account. Otherwise, only when more than one SIM tel account exists, the record
     * flagged as default outgoing is used, which may be the sort-key fallback from
     * buildAccountInfos.
     */
    private static int addPhoneAccountToDialIntent(Intent intent, int accountId, Context context)
    {
        // select the phone account for the new call
        int accountIdToUse = -1;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AccountInfo accountToUse = null;
            if(accountId != -1)
            {
                AccountInfo[] accounts = getAccountInfos(context);
                if(accounts != null)
                {
                    for (AccountInfo ai : accounts) {
                        if(ai.accountId == accountId && ai.phoneAccount != null)
                        {
                            accountToUse = ai;
                            Log.d("RemotePhone", "Account for new call and given id found: " + accountToUse.displayName);
                            break;
                        }
                    }
                }
            }
            if(accountToUse == null)
            {
                TelecomManager tc = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                // Counts with the same filter buildAccountInfos applies, so with a single eligible
                // account nothing is added and the platform routes the call itself.
                int callCapableAccounts = 0;
                List<PhoneAccountHandle> phoneAccountHandles = tc.getCallCapablePhoneAccounts();
                for (PhoneAccountHandle handle : phoneAccountHandles) {
                    PhoneAccount currentPhoneAccount = tc.getPhoneAccount(handle);
                    if(currentPhoneAccount == null)
                    {
                        Log.w("RemotePhone", "addPhoneAccountToDialIntent: tc.getPhoneAccount(handle) returns null! " + handle);
                    }
                    else if (currentPhoneAccount.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION))
                    {
                        if (currentPhoneAccount.supportsUriScheme(PhoneAccount.SCHEME_TEL)) {
                            callCapableAccounts++;
                            Log.d("RemotePhone", "Found call capable account: " + currentPhoneAccount.getLabel());
                        }
                    }
                }
                if(callCapableAccounts > 1)
                {
                    Log.d("RemotePhone", "More than one call capable account found!");
                    AccountInfo[] accounts = buildAccountInfos(context);
                    for (AccountInfo ai : accounts) {
                        if (ai.defaultOutgoing) {
                            accountToUse = ai;
                            break;
                        }
                    }
                }
            }
            if(accountToUse != null)
            {
                accountIdToUse = accountToUse.accountId;
                PhoneAccountHandle defaultOutgoingPhoneAccountHandle = ((TelecomManager)context.getSystemService(Context.TELECOM_SERVICE)).getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL);
                // The handle extra is added whenever the platform has no default or the chosen
                // account differs from it, so the platform is never told to use its own default
                // explicitly.
                if(defaultOutgoingPhoneAccountHandle == null || !accountToUse.phoneAccount.getAccountHandle().equals(defaultOutgoingPhoneAccountHandle))
                {
                    intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accountToUse.phoneAccount.getAccountHandle());
                    Log.d("RemotePhone", "Phone account added to the dial intent.");
                }
                else
                {
                    Log.d("RemotePhone", "Default phone account found and not added to the dial intent.");
                }
            }
        }
        return accountIdToUse;
    }

    /**
     * Uses the subscription-specific SmsManager of the record with the given id when one exists on
     * LOLLIPOP_MR1 or later, otherwise the default manager. Results are reported through
     * RemotePhone.sendSmsResult on failure, or later through RemotePhoneSMSBroadcastReceiver once
     * the parts are sent.
     */
    public static void sendSms(Context context, String id, String address, int accountId, String text) {
        SmsManager sm = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && accountId != -1)
        {
            AccountInfo[] accounts = getAccountInfos(context);
            if(accounts != null)
            {
                for (AccountInfo ai : accounts) {
                    if(ai.accountId == accountId)
                    {
                        if(ai.subscriptionInfo != null)
                        {
                            sm = SmsManager.getSmsManagerForSubscriptionId(ai.subscriptionInfo.getSubscriptionId());
                            Log.d("RemotePhone", "Account for new SMS and given id found: " + ai.displayName + " " + (sm != null));
                        }
                    }
                }
            }
        }
        if(sm == null)
        {
            sm = SmsManager.getDefault();
        }
        ArrayList<String> smsParts;
        try {
            // A manager that cannot split messages throws here. In that case the SMS is dropped
            // and reported as a generic error.
            smsParts = sm.divideMessage(text);
        } catch(UnsupportedOperationException ex) {
            ex.printStackTrace();
            Log.e("RemotePhone", "sendSMS: not possible because of UnsupportedOperationException");
            RemotePhone.sendSmsResult(id, address, text, ResultCode.ErrorGeneric);
            return;
        }
        ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveryPendingIntents = new ArrayList<PendingIntent>();

        // The whole message is counted by its number of parts; when the monthly limit refuses
        // them, nothing is sent and the limit error is reported.
        if(Preferences.incrementSmsCount(context, smsParts.size())) {
            for (int i = 0; i < smsParts.size(); i++) {
                Intent sentIntent = new Intent(context.getString(R.string.SMMSSENTIntent), null, context, RemotePhoneSMSBroadcastReceiver.class);
                // Only the last part carries address, text and id, so the receiver can identify
                // the message from the last part's result alone.
                if (i == smsParts.size() - 1) {
                    sentIntent.putExtra("address", address);
                    sentIntent.putExtra("text", text);
                    sentIntent.putExtra("id", id);
                } else {
                    sentIntent.putExtra("address", (String) null);
                    sentIntent.putExtra("text", (String) null);
                    sentIntent.putExtra("id", (String) null);
                }
                // Each part gets its own request code from the shared counter; FLAG_IMMUTABLE
                // keeps the receiver from changing the intent.
                PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, ++requestCode, sentIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                sentPendingIntents.add(sentPendingIntent);
            }
            try {
                // The delivery list stays empty, so no delivery intents are supplied.
                sm.sendMultipartTextMessage(address, null, smsParts, sentPendingIntents, deliveryPendingIntents);
            } catch (Exception ex) {
                // Any exception here is reported once as a generic error for the whole message.
                Log.d("RemotePhone", "sendMultipartTextMessage failed: " + ex.toString());
                RemotePhone.sendSmsResult(id, address, text, ResultCode.ErrorGeneric);
            }
        } else {
            RemotePhone.sendSmsResult(id, address, text, ResultCode.ErrorMaximumSMSPerMonth);
        }
    }

    /**
     * The CallControl path does not use callId and toggles hold instead.
     */
    public static void startCallAudio(Context context, int callId)
    {
        if(isLollipopExApiAvailable())
        {
            TelephoneLollipopExAPI.startCallAudio(callId);
        }
        else {
            CallControl.toggleHold(context);
        }
    }

    /**
     * Calls the hidden android.os.SystemProperties.get through reflection; as a static method, the
     * object passed to invoke is ignored. Any failure yields null, and the callers treat both null
     * and empty results as missing.
     */
    public static String getSystemProperty(Context context, String name)
    {
        String ret = null;
        try {
            ClassLoader cl = context.getClassLoader();
            Class systemPropertiesClass = cl.loadClass("android.os.SystemProperties");
            Method get = systemPropertiesClass.getMethod("get", String.class);
            Object[] params = new Object[1];
            params[0] = name;
            ret = (String)get.invoke(systemPropertiesClass, params);
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * The start-or-halt flag is passed unchanged to whichever backend is chosen; the CallControl
     * path ignores callId.
     */
    public static void sendDtmfTone(Context context, int callId, char digit, boolean startNotHalt)
    {
        if(isLollipopExApiAvailable())
        {
            TelephoneLollipopExAPI.sendDtmfTone(callId, digit, startNotHalt);
        }
        else {
            CallControl.playDtmfTone(context, digit, startNotHalt);
        }
    }

    /**
     * The CallControl path calls merge and ignores both callId and value.
     */
    public static void setCallAudioState(Context context, int callId, int value) {
        if(isLollipopExApiAvailable())
        {
            TelephoneLollipopExAPI.setCallAudioState(callId, value);
        } else {
            CallControl.merge(context);
        }
    }

    /**
     * Outside the TelephoneLollipopExAPI path this only logs a warning, and the call is not
     * touched.
     */
    public static void disconnect(int callId)
    {
        if(isLollipopExApiAvailable())
        {
            TelephoneLollipopExAPI.disconnect(callId);
        } else {
            Log.w("RemotePhone", "Telephone.disconnect: not implemented for non-Lollipop");
        }
    }
}
