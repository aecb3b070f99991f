/*
 * Logs each broadcast and, for a Bluetooth adapter state change, hands the context to
 * RemotePhone.startStopService. Any other action is only logged.
 */
package talreTo.remotePhone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RemotePhoneBluetoothBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("RemotePhone", "RemotePhoneBluetoothBroadcastReceiver.onReceive");

		if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED"))
			RemotePhone.startStopService(context);
    }
}
