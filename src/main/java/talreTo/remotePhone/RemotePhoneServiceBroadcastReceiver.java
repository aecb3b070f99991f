/*
 * Coordinates between several installed copies of the app through two custom broadcasts: one stops
 * the remote service and one turns off both auto-start preferences. Each broadcast carries the
 * sender's package name, and the receiver acts only when that name differs from its own package.
 */
package talreTo.remotePhone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RemotePhoneServiceBroadcastReceiver extends
	BroadcastReceiver {

	private static final String LOG_TAG = "RemotePhone";

    public RemotePhoneServiceBroadcastReceiver()
    {
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		Log.d(LOG_TAG, "RemotePhoneServiceBroadcastReceiver.onReceive: " + action);
		
		if(action.equals("talreTo.remotePhone.stopOtherServices"))
		{
			String senderPackageName = intent.getStringExtra("senderPackageName");
			// Ignoring broadcasts from its own package lets an app announce "stop others" without
			// stopping itself. A missing senderPackageName compares unequal, so such a broadcast
			// is acted on.
			if(!context.getPackageName().equals(senderPackageName))
			{
				Log.d(LOG_TAG, "stop SV received: stop");
				try {
					Log.d(LOG_TAG, "ST6");
					RemotePhone.stopRemoteService(context);
				} catch (Exception e) {
					Log.e(LOG_TAG, "RemotePhoneBluetoothBroadcastReceiver.onReceive exception: " + e.toString());
				}
			}
		}
		// Checked independently of the stop action rather than as an else branch; an intent has
		// only one action, so at most one branch runs.
		if(action.equals("talreTo.remotePhone.disableOtherAutoStart"))
		{
			String senderPackageName = intent.getStringExtra("senderPackageName");
			if(!context.getPackageName().equals(senderPackageName))
			{
				Log.d(LOG_TAG, "deactivate AS received: deactivate");
				try {
					Preferences.setAutoStartWithBluetooth(context, false);
				} catch (Exception e) {
					Log.e(LOG_TAG, "RemotePhoneBluetoothBroadcastReceiver.onReceive exception: " + e.toString());
				}
				// Each preference is cleared in its own try block so that a failure on the
				// Bluetooth setting does not prevent the device setting from being cleared.
				try {
					Preferences.setAutoStartWithDevice(context, false);
				} catch (Exception e) {
					Log.e(LOG_TAG, "RemotePhoneBluetoothBroadcastReceiver.onReceive exception: " + e.toString());
				}
			}
		}
	}
}
