/*
 * Receives notifications but ignores posted and removed ones. Its only effect is publishing the
 * connected listener in the static instance field, which other code can test or use.
 */
package talreTo.remotePhone;

import android.annotation.SuppressLint;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@SuppressLint("NewApi")
public class NotificationReceiverService extends NotificationListenerService {
    /**
     * Written only by the connect and disconnect callbacks below.
     */
    public static NotificationReceiverService instance;

	@Override
	@SuppressLint("Override")
	public void onNotificationPosted(StatusBarNotification sbn) {
	}

	@Override
	@SuppressLint("Override")
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

	@Override
	public void onListenerConnected() {
        Log.d("RemotePhone", "NotificationReceiverService listener connected");
        // Stays null until the listener connects, and is cleared when it disconnects.
        instance = this;
	}

	@Override
	public void onListenerDisconnected() {
        instance = null;
	}
}
