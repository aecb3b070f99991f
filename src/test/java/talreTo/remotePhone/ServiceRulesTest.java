/*
 * Tests the rules under the phone service by calling the pieces directly, without starting the
 * service. RemotePhoneBroadcastReceiver is fed phone-state intents through onReceive and timed.
 * Preferences' network and SMS-quota helpers read the default shared preferences, which each test
 * writes first. LockManager's Wi-Fi and multicast locks are checked per holder name, and
 * SocketWrapper is checked on a real loopback connection. The offhook test sends an idle broadcast
 * after each call before starting the next.
 */
package talreTo.remotePhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules beneath the service: dialed-number window, call-log wait, allowed networks, SMS quota, locks. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    private Context context;
    private SharedPreferences preferences;
    /**
     * The receiver comes from getInstance. It is driven by calling onReceive directly, except for
     * the ordered broadcast in the offhook test.
     */
    private final RemotePhoneBroadcastReceiver receiver = RemotePhoneBroadcastReceiver.getInstance();

    @Before
    public void setUp() {
        PhoneHost.setUp();
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The state-changed intent carries the state and the incoming number. The tests pass null as
     * the number for offhook and idle.
     */
    private static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /**
     * Inserts an outgoing call-log row to 5551234, with its date in milliseconds.
     */
    private void outgoingCall(long date) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, "5551234");
        row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        row.put(CallLog.Calls.DATE, date);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /** Milliseconds the idle broadcast blocks. */
    private long idle() {
        long start = System.nanoTime();
        receiver.onReceive(context, phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        // Converts nanoseconds to whole milliseconds, truncating. For example, 600,400,000 ns
        // gives 600.
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void offhookKeepsTheOutgoingNumberOrTakesTheDialedOneWithinTwoSeconds() throws InterruptedException {
        // a call from the phone's own dialer: its number comes with ACTION_NEW_OUTGOING_CALL
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        // In an ordered ACTION_NEW_OUTGOING_CALL broadcast, the dialed number travels as the
        // initial result data, here "5550000". Idling the main looper delivers the broadcast.
        context.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, null, null, Activity.RESULT_OK, "5550000", null);
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, the receiver gets only the intents the test passes to onReceive
        // itself.
        context.unregisterReceiver(receiver);
        receiver.onReceive(context, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        assertEquals("5550000", receiver.getOutgoingNumber());
        // 2 is TelephonyManager.CALL_STATE_OFFHOOK.
        assertEquals(2, receiver.getLastCallState());
        idle();

        // A number remembered just before offhook is taken as the outgoing number.
        receiver.rememberDialedNumber("5551234", -1);
        receiver.onReceive(context, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        assertEquals("5551234", receiver.getOutgoingNumber());
        idle();

        receiver.rememberDialedNumber("5551234", -1);
        // Waiting 2000 ms puts the offhook outside the two-second window, so the remembered number
        // is no longer used and the outgoing number stays null.
        Thread.sleep(2000);
        receiver.onReceive(context, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        assertNull(receiver.getOutgoingNumber());
    }

    @Test
    public void idleWaitsUpToHalfASecondForANewCallLogRow() {
        outgoingCall(1000);
        receiver.onReceive(context, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        // A row newer than the one present while ringing already exists when idle arrives. The
        // first idle must therefore return in under 500 ms, and the second, which finds no newer
        // row, must block for at least 500 ms.
        outgoingCall(2000);
        assertTrue(idle() < 500);
        assertTrue(idle() >= 500);
    }

    @Test
    public void allowedNetworks() {
        // With no allowedWifiSIDS set, even a null network counts as allowed.
        assertTrue(Preferences.isNetworkAllowed(context, null));
        preferences.edit().putString("allowedWifiSIDS", "home_-_office").commit();
        // Entries are split on "_-_", and a quoted SSID such as "\"office\"" matches the bare
        // entry office.
        assertTrue(Preferences.isNetworkAllowed(context, "\"office\""));
        assertFalse(Preferences.isNetworkAllowed(context, "cafe"));
        // Once a list is set, a null network is refused.
        assertFalse(Preferences.isNetworkAllowed(context, null));
        // The <any> entry admits every network, such as cafe here.
        preferences.edit().putString("allowedWifiSIDS", "home_-_<any>").commit();
        assertTrue(Preferences.isNetworkAllowed(context, "cafe"));
    }

    @Test
    public void smsQuotaTakesWholeMessagesUpToTheMonthlyMaximum() {
        // The maximum is stored as a string. With 3 allowed, taking 2 succeeds. Taking 2 more
        // would make 4, so it is refused as a whole and the count stays 2. Then 1 reaches 3, and
        // any further 1 is refused.
        preferences.edit().putString("maximumSMSCount", "3").commit();
        assertTrue(Preferences.incrementSmsCount(context, 2));
        assertFalse(Preferences.incrementSmsCount(context, 2));
        assertEquals(2, Preferences.getActualSmsCount(context));
        assertTrue(Preferences.incrementSmsCount(context, 1));
        assertFalse(Preferences.incrementSmsCount(context, 1));

        // the count starts over in another month, and in the same month of another year
        Calendar stamp = Calendar.getInstance();
        stamp.add(Calendar.MONTH, -1);
        // Backdating the count's timestamp by one month makes the stored count read as 0.
        preferences.edit().putLong("actualSMSCountDate", stamp.getTimeInMillis()).commit();
        assertEquals(0, Preferences.getActualSmsCount(context));
        stamp = Calendar.getInstance();
        stamp.add(Calendar.YEAR, -1);
        // Here the count is set to 3 and the timestamp to the same month a year earlier. The 0
        // that follows shows the comparison covers the year as well as the month.
        preferences.edit().putInt("actualSMSCount", 3).putLong("actualSMSCountDate", stamp.getTimeInMillis()).commit();
        assertEquals(0, Preferences.getActualSmsCount(context));
    }

    @Test
    public void wifiLockIsHeldWhileAnyHolderCounts() {
        LockManager.acquireWifiLock(context, "a");
        LockManager.acquireWifiLock(context, "b");
        // The static wifiLock field is private, so it is read by reflection to check whether the
        // underlying WifiLock is held.
        WifiManager.WifiLock lock = ReflectionHelpers.getStaticField(LockManager.class, "wifiLock");
        LockManager.releaseWifiLock("a");
        assertTrue(lock.isHeld());
        LockManager.releaseWifiLock("b");
        assertFalse(lock.isHeld());
        // Releasing for a holder with no count left throws, and so does releasing a multicast lock
        // this test never acquired.
        assertThrows(RuntimeException.class, () -> LockManager.releaseWifiLock("a"));
        assertThrows(RuntimeException.class, () -> LockManager.releaseMulticastLock("a"));
    }

    @Test
    public void aClientSocketIsClosedHoweverOftenCloseIsCalled() throws IOException {
        // Port 0 lets the system pick a free port. The client socket connects to it, and accept
        // returns the phone-side socket that gets wrapped.
        try (ServerSocket server = new ServerSocket(0); Socket peer = new Socket("127.0.0.1", server.getLocalPort())) {
            Socket socket = server.accept();
            SocketWrapper wrapper = new SocketWrapper(context, socket, false);
            wrapper.close();
            // A second close must not throw, and the wrapped socket must end up closed.
            wrapper.close();
            assertTrue(socket.isClosed());
        }
    }
}
