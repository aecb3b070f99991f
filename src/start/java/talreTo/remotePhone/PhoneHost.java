/*
 * Configures Robolectric's shadows so the app sees a phone. Every permission its manifest requests
 * is granted, and Wi-Fi reports a connection on the loopback address. One SIM is active and is the
 * default SMS subscription, and a proxied isms binder answers the few calls SmsManager makes. The
 * PhoneProviders content providers are registered, and ShadowLog writes to a file. setUp must run
 * before the app's components are built, as each test's setup and PhoneStart.run do, and any
 * failure surfaces as an IllegalStateException.
 */
package talreTo.remotePhone;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;

import standin.PhoneProviders;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a phone plays for the app, under Robolectric: the app's manifest permissions
 * granted (drawing over other apps too), one SIM (the default for SMS), Wi-Fi connected with address and gateway 127.0.0.1, the stand-in phone providers
 * registered, and the log written where the stand-in logcat (stubs/logcat) reads it.
 */
public class PhoneHost {

	public static void setUp() {
		try {
			Application app = RuntimeEnvironment.getApplication();
			// requestedPermissions lists what the manifest asks for, so granting them all mirrors
			// a user who accepted every prompt.
			String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			shadowOf(app).grantPermissions(permissions);
			// SYSTEM_ALERT_WINDOW is granted in the system's settings, not at run time.
			ShadowSettings.setCanDrawOverlays(true);

			// Putting every address on loopback keeps the app's sockets, and any address it
			// reports, on this machine.
			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setInetAddress(loopback);
			shadowOf(info).setSSID("loopback");
			shadowOf(wifi).setConnectionInfo(info);
			DhcpInfo dhcp = new DhcpInfo();
			// getIpAddress is the int form of the loopback address set above. The same int serves
			// as both the device address and the gateway, so anything reading DHCP info sees both
			// on loopback.
			dhcp.ipAddress = info.getIpAddress();
			dhcp.gateway = info.getIpAddress();
			shadowOf(wifi).setDhcpInfo(dhcp);
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Marks the active network as connected Wi-Fi, matching the WifiManager state above,
			// so both kinds of connectivity check agree.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

			// One SIM (subscription 5) in slot 0: SMS needs a subscription on SDK 35.
			shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
					SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0).setDisplayName("SIM").buildSubscriptionInfo());
			TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
			// Makes createForSubscriptionId(5) hand back this same manager, so code asking for the
			// SIM's own TelephonyManager sees the same shadowed state.
			shadowOf(telephony).setTelephonyManagerForSubscriptionId(5, telephony);
			// It is the default SMS subscription too: the phone's SMS service (isms) names it to the
			// default SmsManager, which asks it before it divides and sends a message; the phone
			// sends SMS without IMS.
			ShadowSubscriptionManager.setDefaultSmsSubscriptionId(5);
			// The one Binder that asBinder returns below, so repeated calls agree on the service
			// object.
			Binder smsBinder = new Binder();
			ISms smsService = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
					(proxy, method, args) -> {
						// Answers with the default set just above, 5, read at call time rather
						// than captured when the proxy is built.
						if (method.getName().equals("getPreferredSmsSubscription"))
							return SubscriptionManager.getDefaultSmsSubscriptionId();
						if (method.getName().equals("isImsSmsSupportedForSubscriber"))
							return false;
						if (method.getName().equals("asBinder"))
							return smsBinder;
						// Any other ISms method fails with its name in the message, so an
						// unexpected SMS call path shows up as an error rather than a silent
						// default.
						throw new UnsupportedOperationException("isms." + method.getName());
					});
			ShadowServiceManager.addBinderService("isms", ISms.class, smsService);

			// Each authority in PhoneProviders.AUTHORITIES gets its own registered instance of
			// PhoneProviders, so ContentResolver calls on those URIs reach it.
			for (String a : PhoneProviders.AUTHORITIES)
				Robolectric.setupContentProvider(PhoneProviders.class, a);

			// LOGCAT_FILE is set for the test and start JVMs by pom.xml.
			ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_FILE")), true);
		} catch (Exception e) {
			// Wraps checked exceptions such as UnknownHostException or FileNotFoundException, so
			// callers declare nothing and any setup failure stops the test or the start run at
			// once.
			throw new IllegalStateException(e);
		}
	}
}
