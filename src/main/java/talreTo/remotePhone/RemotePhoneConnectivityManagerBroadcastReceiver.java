/*
 * Reacts to system connectivity-change broadcasts by logging the full set of extras for diagnosis,
 * and refreshes Wi-Fi related state when the affected network is Wi-Fi. All detail is read from
 * the intent's extras, plus the currently active network from the system service. Other network
 * types are only logged. The actual refresh work is delegated to static methods on RemotePhone and
 * Preferences, called in a fixed order.
 */
package talreTo.remotePhone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class RemotePhoneConnectivityManagerBroadcastReceiver extends
	BroadcastReceiver {

	private static final String LOG_TAG = "RemotePhone";

    public RemotePhoneConnectivityManagerBroadcastReceiver()
    {
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "RemotePhoneConnectivityManagerBroadcastReceiver");
		
		String action = intent.getAction();
		// Only the connectivity action is handled; any other action the receiver is registered for
		// is ignored.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			
			// networkInfo is dereferenced below without a null check, so the handler expects this
			// extra to be present on every connectivity broadcast.
			NetworkInfo networkInfo = 
				(NetworkInfo)intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			String extraInfo = intent.getExtras().getString(ConnectivityManager.EXTRA_EXTRA_INFO);
			String reason = intent.getExtras().getString(ConnectivityManager.EXTRA_REASON);
			boolean isFailover = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_IS_FAILOVER);
			boolean noConnectivity = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
			NetworkInfo otherNetworkInfo = 
				(NetworkInfo)intent.getExtras().get(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
		
			// The active network is queried separately and can differ from the network the
			// broadcast is about, for example during a failover; it may be null when nothing is
			// connected.
			ConnectivityManager cm = 
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			
			Log.d(LOG_TAG, "RemotePhoneConnectivityManagerBroadcastReceiver " + 
					"networkInfo: " + networkInfo.getTypeName() + 
					" connected: " + networkInfo.isConnected() + 
					" extraInfo: " + extraInfo + 
					" reason: " + reason +
					" isFailover: " + isFailover + 
					" noConnectivity: " + noConnectivity +
					" otherNetworkInfo: " + ((otherNetworkInfo != null)?otherNetworkInfo.getTypeName():"") +
					" activeNetworkInfo: " + ((activeNetworkInfo != null)?activeNetworkInfo.getTypeName():""));
			
			// Mobile and other network types fall through after logging, so only Wi-Fi changes
			// trigger the state, connection and summary refresh.
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				RemotePhone.updateWifiState(context);
				RemotePhone.updateWifiConnections(context);
				Preferences.updateWifiSummary(context);
			}
		}
	}

}
