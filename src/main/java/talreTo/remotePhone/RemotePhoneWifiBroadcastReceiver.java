/*
 * Listens for Wi-Fi broadcasts. A hotspot (access point) state change refreshes the Wi-Fi state,
 * connections and preference summary, the same refresh that the connectivity receiver performs;
 * plain Wi-Fi state and network state changes are only logged.
 */
package talreTo.remotePhone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class RemotePhoneWifiBroadcastReceiver extends
	BroadcastReceiver {

	private static final String LOG_TAG = "RemotePhone";

    public RemotePhoneWifiBroadcastReceiver()
    {
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "RemotePhoneWifiBroadcastReceiver");
		
		String action = intent.getAction();
		// The hotspot action is matched by its literal string rather than a WifiManager constant.
		if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
			
			Log.d(LOG_TAG, "RemotePhoneWifiBroadcastReceiver wifiAPState changed");
			
			RemotePhone.updateWifiState(context);
			RemotePhone.updateWifiConnections(context);
			Preferences.updateWifiSummary(context);
		}
		
		// The state value is only logged; no refresh follows from it.
		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			int wifiState = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
			Log.d(LOG_TAG, "RemotePhoneWifiBroadcastReceiver wifiState: " + wifiState);
		}
		
		// Assumes the network info extra is present; a missing extra would make this cast and call
		// fail.
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			Log.d(LOG_TAG, "RemotePhoneWifiBroadcastReceiver state: " + 
					((NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).isConnected());
		}
	}

}
