/*
 * Keeps process-wide counts for a partial wake lock, a Wi-Fi lock and a Wi-Fi multicast lock, plus
 * a timed screen-on wake lock, all created lazily under one monitor object. The Wi-Fi and
 * multicast locks are acquired only when their count goes from 0 to 1 and released only when it
 * goes from 1 to 0. The partial wake lock is acquired and released on every call. Every release
 * must pair with an earlier acquire, since releasing at zero throws. refreshWifiLock rebuilds the
 * Wi-Fi lock so that the current high-performance preference takes effect.
 */
package talreTo.remotePhone;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;

public class LockManager {

    private static PowerManager.WakeLock  wakeLock;
    private static PowerManager.WakeLock  screenOnWakeLock;
    private static WifiManager.WifiLock   wifiLock;
    private static WifiManager.MulticastLock multicastLock;
    /**
     * The counts hold outstanding acquires not yet released; they are read and changed only inside
     * the lock monitor.
     */
    private static int wakeLockCount = 0;
    private static int wifiLockCount = 0;
    private static int multicastLockCount = 0;
    /**
     * Per-tag tally of Wi-Fi lock holders; it is only written and logged, and never decides
     * whether the lock is held.
     */
    private static Hashtable<String, Integer> wifiLockCounts = new Hashtable<>();
    /**
     * One monitor serializes every lock operation here, and createWifiLock is called only while it
     * is held.
     */
    private static Object lock = new Object();

    /**
     * Nothing here counts or releases this lock; each call re-acquires it for timeout milliseconds
     * and it expires on its own. The wakeup flag turns the screen on when the lock is acquired.
     */
    public static void acquireScreenOnWakeLock(Context context, int timeout) {
        synchronized (lock) {
            // lazy-initialize it
            if (screenOnWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                int level =
                        PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP;
                screenOnWakeLock = pm.newWakeLock(level, "RemotePhoneScreenOnWakeLock");
            }
            screenOnWakeLock.acquire(timeout);
        }
    }

    public static void refreshWifiLock(Context context)
    {
        synchronized (lock) {
            // If the Wi-Fi lock was never created, nothing happens; the next acquireWifiLock
            // creates it with the current preference.
            if (wifiLock != null) {
                // With holders outstanding, the old lock must be held before the swap, and still
                // held after release is an error too; either inconsistency throws rather than
                // leaking or double-holding a lock.
                if (wifiLockCount > 0) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                        Log.d("Remote_PhoneLockManager", "WifiLock release");
                        if (wifiLock.isHeld())
                            throw new RuntimeException("LockManager: wifiLock should be released here!");
                    } else
                        throw new RuntimeException("LockManager: wifiLock should be acquired here!");
                }
                // The new lock is re-acquired only when holders remain, so the count carries over
                // unchanged.
                wifiLock = createWifiLock(context);
                if (wifiLockCount > 0) {
                    wifiLock.acquire();
                    Log.d("Remote_PhoneLockManager", "WifiLock acquire");
                }
            }
        }
    }

    public static void acquireMulticastLock(Context context, String tag) {
        synchronized (lock) {
            // lazy-initialize it
            if (multicastLock == null) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                multicastLock = wm.createMulticastLock("RemotePhoneWifiMulticastLock");
            }
            // Example: two acquires then one release leave the lock held; the second release frees
            // it.
            if (multicastLockCount == 0) multicastLock.acquire();
            ++multicastLockCount;
            Log.d("Remote_PhoneLockManager", "WifiMulticastLock aquired (" + multicastLockCount + ", " +
                    multicastLock.isHeld() + "): " + tag);
        }
    }

    public static void acquireWakeLock(Context context, String tag) {
        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RemotePhoneWakeLock");
            }
            // Unlike the Wi-Fi and multicast locks, the system lock is acquired on every call and
            // released on every release, so wakeLockCount mirrors its acquire depth.
            wakeLock.acquire();
            ++wakeLockCount;
        }
    }

    public static void releaseMulticastLock(String tag) {
        synchronized (lock) {
            // This throws when no acquire is outstanding, including before the lock was ever
            // created.
            if (multicastLock != null && multicastLockCount > 0) {
                if (multicastLockCount == 1) multicastLock.release();
                --multicastLockCount;
                Log.d("Remote_PhoneLockManager", "WifiMulticastLock released (" + multicastLockCount + ", " +
                        multicastLock.isHeld() + "): " + tag);
            } else
                throw new RuntimeException("RemotePhoneWifiMulticastLock not aquired");
        }
    }

    public static void acquireWifiLock(Context context, String tag)
    {
        synchronized (lock) {
            // lazy-initialize it
            if (wifiLock == null)
                wifiLock = createWifiLock(context);

            if (wifiLockCount == 0) {
                wifiLock.acquire();
                Log.d("Remote_PhoneLockManager", "WifiLock acquire");
            }
            ++wifiLockCount;
            Log.d("Remote_PhoneLockManager", "WifiLock aquired (" + wifiLockCount + ", " + wifiLock.isHeld() + "): " + tag);

            if (!wifiLockCounts.containsKey(tag))
                wifiLockCounts.put(tag, 1);
            else {
                wifiLockCounts.put(tag, wifiLockCounts.get(tag) + 1);
            }
            for (Map.Entry<String, Integer> entry: wifiLockCounts.entrySet())
                Log.d("Remote_PhoneLockManager", "WifiLock cnts: " + entry.getKey() + ": " + entry.getValue());
        }
    }

    public static void releaseWakeLock(String tag) {
        synchronized (lock) {
            if (wakeLock != null && wakeLockCount > 0) {
                wakeLock.release();
                --wakeLockCount;
            } else
                throw new RuntimeException("RemotePhoneWakeLock not aquired");
        }
    }

    private static WifiManager.WifiLock createWifiLock(Context context)
    {
        int lockType;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The preference is read only when the lock is created, which is why refreshWifiLock must
        // rebuild the lock after the preference changes.
        if (Preferences.isWifiHighPerformanceMode(context)) {
            lockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            Log.d("Remote_PhoneLockManager", "WifiLock create (lockType: WIFI_MODE_FULL_HIGH_PERF");
        } else {
            lockType = WifiManager.WIFI_MODE_FULL;
            Log.d("Remote_PhoneLockManager", "WifiLock create (lockType: WIFI_MODE_FULL)");
        }
        return wm.createWifiLock(lockType, "RemotePhoneWifiLock");
    }

    public static void releaseWifiLock(String tag)
    {
        synchronized (lock){
            if (wifiLock != null && wifiLockCount > 0) {
                if (wifiLockCount == 1) {
                    wifiLock.release();
                    Log.d("Remote_PhoneLockManager", "WifiLock release");
                }
                --wifiLockCount;
                Log.d("Remote_PhoneLockManager", "WifiLock released (" + wifiLockCount + ", " + wifiLock.isHeld() + "): " + tag);
                // This decrements the tag's logging tally; the real lock state depends only on
                // wifiLockCount.
                wifiLockCounts.put(tag, wifiLockCounts.get(tag) - 1);
                for (Map.Entry<String, Integer> entry: wifiLockCounts.entrySet())
                    Log.d("Remote_PhoneLockManager", "WifiLock cnts: " + entry.getKey() + ": " + entry.getValue());
            } else
                throw new RuntimeException("RemotePhoneWifiLock not aquired");
        }
    }

}
