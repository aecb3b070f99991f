/*
 * Runs the settings screen of the remote phone service and gives the rest of the app static access
 * to its stored settings. The activity builds its list from XML and mirrors the service and
 * licence state into a checkbox and the title. Each stored change goes through MessageHandler to
 * onPreferenceKeyChanged. Static dialog methods draw only on the main thread while an activity is
 * resumed; otherwise they relaunch Preferences with an intent extra that onResume turns back into
 * the same call. Permissions are requested as a chain of groups with request codes from 1000
 * upward, and dialogs closed in onDestroy set static flags so the next instance reopens them.
 */
package talreTo.remotePhone;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.vending.licensing.LicenseStore.LicenseAction;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

public class Preferences extends PreferenceActivity {

	/**
	 * Created in onCreate on the main thread, so every message it handles (ping times, preference
	 * keys, notification-access polling) runs there; the ping thread and the preference listener
	 * post to it.
	 */
	private MessageHandler messageHandler;

	/**
	 * Gateway pinger of this instance; non-null only while a ping thread runs, started by
	 * updateWifiSummary and cleared by stopWifiPing.
	 */
	private WifiPingTask wifiPingTask;

	/**
	 * The resumed activity or null: set in onCreate and onResume, cleared in onPause. The static
	 * methods use it to choose between drawing a dialog here and relaunching the activity with an
	 * intent extra.
	 */
	private static Preferences instance;

	/**
	 * While wifiAllowedCached is true, isWifiConnectionAllowed returns wifiAllowedValue instead of
	 * reading allowWifiConnections.
	 */
	private static boolean wifiAllowedCached;
	private static boolean wifiAllowedValue;

	/**
	 * Last seen expanded flag of the service entry, so refreshServiceState prompts for overlay and
	 * notification access only when expanded changes from false to true, not on every refresh.
	 */
	private static boolean previousServiceState;
	/**
	 * True until the first onCreate in this process finishes; only that creation calls
	 * RemotePhone.startStopService.
	 */
	private static boolean firstCreate = true;

	/**
	 * Password dialog state: the showing dialog, the client name and wrong-password flag it was
	 * opened with, and whether onDestroy closed it so the next onCreate must reopen it with the
	 * same arguments.
	 */
	private static AlertDialog wifiPwdDialog;
	private static String wifiClientName;
	private static boolean wifiPwdWasWrong;
	private static boolean wifiPwdRestore;

	/**
	 * Notification-listener dialog and its restore flag; onCreate reopens it while the flag is set
	 * and access is still missing.
	 */
	private static AlertDialog bindListenerDialog;
	private static boolean bindListenerRestore;

	/**
	 * Overlay dialog and its restore flag; onResume on Android Q or later shows it again while the
	 * flag is set and the permission is still missing.
	 */
	private static AlertDialog overlayDialog;
	private static boolean overlayRestore;

	/**
	 * Settings-screen permission dialog; while it shows, askForPermissionGroup sends no new
	 * request. permissionsSettingsNeeded makes the next onCreate show it again.
	 */
	private static AlertDialog permissionsDialog;
	private static boolean permissionsSettingsNeeded;

	/**
	 * isEmulationMode reads the system setting once per process and keeps the answer here.
	 */
	private static boolean emulationChecked;
	private static boolean emulationMode;

	// Lizenzierung

	static volatile long licenseTime = 50065408L;
	/**
	 * Licence state read by refreshServiceState, updateTitle and showLicenseDialog. licenseTime is
	 * compared against 15 days in milliseconds; a deviceNumber of -1 is left out of the shown code
	 * and counts as unchecked in refreshServiceState.
	 */
	static volatile long licenseStatus = 100L;
	static volatile long licenseCheckTime = 0L;
	static volatile long deviceNumber = -1L;
	static volatile int errorCode = 0;
	static volatile int licenseAllowedState = 0;
	static volatile int licenseNetworkState = 0;
	static volatile int licenseKeyState = -1;
	static volatile String licenseData;
	static volatile long licenseVariantValue;
	static volatile int licenseVariant;
	static volatile int licenseVariantRequired = 120;

	/**
	 * SecureRandom source for the password digits and the phone-name suffix.
	 */
	private static Random random = new SecureRandom();

	/**
	 * Guards the SMS counter keys so the month check, reset and increment of actualSMSCount do not
	 * interleave between threads; Java monitors are reentrant, so the nested calls among these
	 * methods do not block.
	 */
	private static Object smsLock = new Object();

	/**
	 * Tap state for the log shortcut in handleLogTap.
	 */
	private long lastTapTime;
	private int tapCount;

	/**
	 * True while the handler polls for notification-listener access after the user was sent to its
	 * settings; onCreate and onResume clear it, which ends the poll.
	 */
	private static boolean notificationPermissionPending;

	static {
		// licenseVariant has no initializer, so at class load this copies its default of 0.
		licenseVariantValue = licenseVariant;
	}

	/**
	 * Aktualisiert die zusammenfassende Anzeige der SMS-Zähler.
	 */
	public static void updateSmsSummary(final Context context) {
		// Summaries change only while an activity is resumed; getActualSmsCount may reset a past
		// month's count before it is shown.
		if (instance != null) {
			final int maxSmsCount = getMaxSmsCount(context);
			final int actualSmsCount = getActualSmsCount(context);
			instance.findPreference("maximumSMSCount").setSummary("Maximum allowed number of sent SMS per month: " + maxSmsCount);
			instance.findPreference("actualSMSCount").setSummary("Actual number of sent SMS: " + actualSmsCount);
		}
	}

	public static void refreshServiceState(final Context context) {
		// Read before the instance check because the prompts and the licence check below also run
		// when no activity is shown.
		final ListEntry serviceEntry = RemotePhone.getServiceEntry(context);
		if (instance != null) {
			final CheckBoxPreference status = (CheckBoxPreference) instance.findPreference("dummyStartService");
			status.setChecked(serviceEntry.selected);
			status.setSummary(serviceEntry.summary);
			instance.updateTitle(context);
		}
		if ((!serviceEntry.selected) || (serviceEntry.expanded)) {
			dismissWifiPwdDialog();
		}
		// Edge detection: since previousServiceState is updated right after this block, the
		// overlay and notification prompts appear once per false-to-true change of expanded.
		if (serviceEntry.expanded && (previousServiceState != serviceEntry.expanded)) {
			if ((TelephonyHelper.isAndroidQOrLater(context)) && (!TelephonyHelper.isDrawOverlayPermissionEnabled(context))) {
				showOverlayPermissionDialog(context);
			}
			if (TelephonyHelper.isNotificationAccessRequired(context)) {
				if (!TelephonyHelper.isNotificationListenerEnabled(context)) {
					showNotificationListenerPermissionDialog(context);
				}
			}
		}
		previousServiceState = serviceEntry.expanded;
		// The licence check runs only while the service is not selected, and once per
		// licenceCheckPending request, because the flag is cleared before anything else.
		if (!serviceEntry.selected) {
			if (RemotePhone.licenceCheckPending) {
				RemotePhone.licenceCheckPending = false;
				// Lizenzabfrage
				final CharSequence appInfo = context.getText(R.string.app_info);
				boolean valid = true;
				// valid turns false when licenseTime exceeds 15 days of milliseconds or the trial
				// end has passed, except while licenseTime still holds its initial value.
				if ((licenseTime > 15L * 24L * 60L * 60000L)
						|| (System.currentTimeMillis() > RemotePhone.trialEndTime)) {
					if (licenseTime != 50065408L) {
						valid = false;
					}
				}
				// unchecked sends the T100 and matching T200 cases to the else branch. Example:
				// T100 with valid false and deviceNumber 5 takes the first branch and shows the
				// expired dialog; T100 with valid true and deviceNumber -1 takes the else branch,
				// which acts only when licenseStatus is 1001.
				final boolean unchecked = valid && (deviceNumber == -1L);
				if ((("T100".equals(appInfo) && !unchecked))
						|| (("T200".equals(appInfo)
								&& (licenseVariantValue == licenseVariantRequired) && !unchecked))) {
					if (!valid) {
						Log.d("RemotePhone", "DeviceNumber: " + deviceNumber);
						// Expired: both auto-start boxes are cleared, and setChecked persists
						// that, so the stored flags turn off as well. Either box may have been
						// removed from the screen in onCreate, hence the null checks.
						if (instance != null) {
							final CheckBoxPreference autoStartWifi = (CheckBoxPreference) instance
									.findPreference("autoStartServiceWithDevice");
							if (autoStartWifi != null) {
								autoStartWifi.setChecked(false);
							}
							final CheckBoxPreference autoStartBluetooth = (CheckBoxPreference) instance
									.findPreference("autoStartServiceWithBluetooth");
							if (autoStartBluetooth != null) {
								autoStartBluetooth.setChecked(false);
							}
							if ("T200".equals(appInfo)) {
								final AlertDialog.Builder b = new AlertDialog.Builder(instance);
								b.setMessage(context.getString(R.string.preferencesLKLicExpired));
								b.setCancelable(false);
								b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent keyLicence = new Intent(context,
												ShowKeyLicenceState.class);
										instance.startActivity(keyLicence);
									}
								});
								final AlertDialog alert = b.create();
								alert.show();
							} else {
								instance.showGooglePlayDialog(R.string.preferencesLicExpiredTitle,
										R.string.preferencesLicExpired);
							}
						} else {
							// With no resumed activity no dialog can be drawn, so the request is
							// set pending again and Preferences is launched; its onCreate calls
							// refreshServiceState, which repeats this check with an instance.
							RemotePhone.licenceCheckPending = true;
							final Intent intent = new Intent();
							intent.setClass(context.getApplicationContext(), Preferences.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.getApplicationContext().startActivity(intent);
						}
					}
				} else {// Licence must be checked
					// Moving licenseStatus to 200 below makes this dialog appear once for a 1001
					// status instead of on every refresh.
					if (licenseStatus == 1001L) {
						Log.d("RemotePhone", "DeviceNumber: " + deviceNumber);
						if (instance != null) {
							licenseStatus = 200;
							if ("T200".equals(appInfo)) {
								showLicenseDialog(instance, false);
							} else {
								final AlertDialog.Builder b = new AlertDialog.Builder(instance);
								// Code is errorCode, plus a dot and deviceNumber when that is not
								// -1; errorCode 4 with deviceNumber 17 gives (Code 4.17).
								final String code = Integer.toString(errorCode);
								String detailedCode = code;
								if (deviceNumber != -1) {
									detailedCode += "." + Long.toString(deviceNumber);
								}
								b.setMessage(context.getString(R.string.preferencesLicNotValid)
										+ " (Code " + detailedCode + ")");
								b.setCancelable(false);
								b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
								final AlertDialog alert = b.create();
								alert.show();
							}
						} else {
							// Same relaunch as above: with no activity the dialog waits for the
							// next onCreate.
							RemotePhone.licenceCheckPending = true;
							final Intent intent = new Intent();
							intent.setClass(context.getApplicationContext(), Preferences.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.getApplicationContext().startActivity(intent);
						}
					}
				}
				// End Lizenzabfrage
			}
		}
	}

	/**
	 * Adds a countdown for T100, or for T200 with the required variant, once licenseTime has left
	 * its initial value. Example: 3.4 days gives round(15 - 3.4) = 12 and (12 days left); 14 days
	 * gives (1 day left); 14.6 days gives (0 days left); 15 days or more gives (expired).
	 */
	private void updateTitle(final Context context) {
		final CharSequence titleText = context.getText(R.string.RemoteTelephoneControllerLabel);
		final StringBuilder title = new StringBuilder(titleText);
		final CharSequence appInfo = context.getText(R.string.app_info);
		if (("T100".equals(context.getText(R.string.app_info))) || ("T200".equals(appInfo) && (licenseVariantValue == licenseVariantRequired))) {
			if (licenseTime != 50065408L) {
				final long dayTime = 1000L * 60L * 60L * 24L;
				final long difference = Math.round(15.0 - licenseTime * 1.0 / dayTime);
				if ((difference >= 0) && (licenseTime < 15L * dayTime)) {
					title.append("  (");
					title.append(Long.toString(difference));
					if (difference != 1) {
						title.append(" days left)");
					} else {
						title.append(" day left)");
					}
				} else {
					title.append("  (expired)");
				}
			}
		}
		setTitle(title.toString());
	}

	/**
	 * Chooses one of three summaries: no hotspot and no local address shows the not-available text
	 * with the password; a hotspot without an address shows a placeholder instead of the IP;
	 * otherwise the IP. The gateway ping runs only in client mode with both an address and a
	 * gateway, at most once per instance, and stops when those conditions end.
	 */
	public static void updateWifiSummary(final Context context) {
		if (instance != null) {
			final InetAddress address = NetworkAddressHelper.getLocalAddress(context);
			final boolean isAPMode = NetworkAddressHelper.isHotspotActive(context);
			String wifiSummary;
			if ((!isAPMode) && (address == null)) {
				// getWifiPwd creates and stores a password when none exists, so building this
				// summary can itself write preferences.
				wifiSummary = context
						.getString(R.string.preferencesWiFiAccessDataNotAvailable)
						.replace("{0}", getWifiPwd(context));
			} else {
				String ip = "";
				if (address != null) {
					ip = address.getHostAddress();
				} else {
					ip = context.getString(R.string.preferencesWiFiAddressUnavailableInAP);
				}
				wifiSummary = context
						.getString(R.string.preferencesWiFiAccessDataAvailable)
						.replace("{0}", ip).replace("{1}", getWifiPwd(context));
			}
			instance.findPreference("dummyWifiInfo").setSummary(wifiSummary);
			final String wifiPhoneName = getWifiPhoneName(context);
			instance.findPreference("wifiPhoneName").setSummary(wifiPhoneName);
			final InetAddress gateway = NetworkAddressHelper.getGatewayAddress(context);
			if ((!isAPMode) && (address != null) && (gateway != null)) {
				if (instance.wifiPingTask == null) {
					instance.wifiPingTask = instance.new WifiPingTask(gateway);
					instance.wifiPingTask.start();
				}
			} else if (instance.wifiPingTask != null) {
				instance.stopWifiPing();
			}
		}
	}

	/**
	 * Tries the store app's market scheme first and falls back to the web page when no app handles
	 * it; a null activity does nothing.
	 */
	private static void openMarketPage(final Preferences preferencesActivity) {
		if (preferencesActivity != null) {
			try {
				preferencesActivity
						.startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=talreTo.remotePhone")));
			} catch (final android.content.ActivityNotFoundException e) {
				preferencesActivity
						.startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=talreTo.remotePhone")));
			}
		}
	}

	private void openExtendedFeaturesInfo() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/extendedfeaturesinfo.php")));
	}

	/**
	 * Three taps on the SMS count within 5 seconds of the first tap open SendLog. Trace: taps at
	 * 0, 1 and 2 s give counts 1, 2, 3 and open it; a second tap at 6 s after a first at 0 s
	 * restarts at 1, because lastTapTime moves only on a first tap and on success.
	 */
	private void handleLogTap() {
		final long now = System.currentTimeMillis();
		if ((now - lastTapTime) > 5000) {
			lastTapTime = now;
			tapCount = 1;
		} else {
			tapCount++;
			if (tapCount == 3) {
				lastTapTime = now;
				tapCount = 0;
				final Intent logIntent = new Intent(getBaseContext(), SendLog.class);
				startActivity(logIntent);
			}
		}
	}

	/**
	 * Device auto-start applies only on Android N or later; below that false is returned and the
	 * Bluetooth auto-start is used instead. Defaults to true, and reading it runs the one-time
	 * migration.
	 */
	public static boolean isAutoStartWithDevice(final Context context) {
		if (isLegacyAndroid()) {
			return false;
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean autoStartWithDevice = preferences.getBoolean("autoStartServiceWithDevice", true);
		migrateAutoStartDefaults(context, autoStartWithDevice, preferences);
		return autoStartWithDevice;
	}

	public static boolean isCreateWifiPwdForEachConnection(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("createWifiPwdForEachConnection", false);
	}

	/**
	 * The mere presence of the RemotePhoneEmulationMode system setting, whatever its value, turns
	 * emulation on; the result is cached, so a later change to the setting is seen only in a new
	 * process.
	 */
	static boolean isEmulationMode(final Context context) {
		if (!emulationChecked) {
			emulationChecked = true;

			emulationMode = Settings.System.getString(context.getContentResolver(), "RemotePhoneEmulationMode") != null;
		}
		return emulationMode;
	}

	/**
	 * Extended call features need the user switch (default on) and either in-call control or
	 * native call control to be available; with the switch off the checks are skipped.
	 */
	public static boolean isApiExEnabled(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean isExtendedFeatures = preferences.getBoolean("enableAPIEx", true);
		if (isExtendedFeatures) {
			return (TelephonyHelper.canControlInCallExperience(context) || TelephonyHelper.isNativeCallControlAvailable(context));
		}
		return false;
	}

	/**
	 * Opens this app's system notification settings; onCreate keeps this entry only on Android O
	 * or later.
	 */
	private void openNotificationSettings() {
		final Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		startActivity(intent);
	}

	/**
	 * Asks the user to grant Phone, Contacts and SMS by hand once the system no longer shows the
	 * request. OK opens the app details screen with request code 1000, and onActivityResult reruns
	 * the chain on return. permissionsSettingsNeeded is cleared first so a restore from onCreate
	 * shows the dialog once.
	 */
	private void showPermissionsSettingsDialog() {
		permissionsSettingsNeeded = false;
		if ((permissionsDialog != null) && (permissionsDialog.isShowing())) {
			Log.d("RemotePhone", "onRequestPermissionsResult: lastPermissionsSettingsNeededAlertDialog is already opened!");
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final AlertDialog settingsDialog = builder.create();
			settingsDialog.setTitle(getText(R.string.preferencesPermissionNeeded));
			final String template = getText(R.string.preferencesPermissionNeededFromSettingsScreen).toString();
			settingsDialog.setMessage(template.replace("{0}", "Phone, Contacts and SMS"));
			settingsDialog.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int id) {
					final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					final Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivityForResult(intent, 1000);
				}
			});
			permissionsDialog = settingsDialog;
			settingsDialog.show();
		}
	}

	/**
	 * Back from the app details screen the whole chain is checked again from 1000; the service is
	 * synced only when every group is granted.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 1000) {
			Log.d("RemotePhone", "onActivityResult: returning from app settings for permissions...");
			if (askForPermissions(this)) {
				Log.d("RemotePhone", "onActivityResult: startStopService after permissions were granted!");
				RemotePhone.startStopService(this);
			}
		}
	}

	/**
	 * Raw RPDATA string as saved by saveRpData; null when nothing was saved.
	 */
	static String getRpData(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String rpData = preferences.getString("RPDATA", null);
		return rpData;
	}

	/**
	 * The stored choice counts only where isHighPerformanceSupported holds; otherwise false
	 * whatever is stored.
	 */
	public static boolean isWifiHighPerformanceMode(final Context context) {
		if (!isHighPerformanceSupported()) {
			return false;
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("useWifiHightPerformanceMode", false);
	}

	/**
	 * Stored password, or a new four-digit one generated and stored on first use.
	 */
	public static String getWifiPwd(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String wifiPwd = preferences.getString("wifiPwd", null);
		if (wifiPwd == null) {
			wifiPwd = generateWifiPwd(context);
		}
		return wifiPwd;
	}

	/**
	 * Stored name, or a new one generated and stored on first use; onCreate calls this early so
	 * the summary shows a stable name.
	 */
	public static String getWifiPhoneName(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String wifiPhoneName = preferences.getString("wifiPhoneName", null);
		if (wifiPhoneName == null) {
			wifiPhoneName = generateWifiPhoneName(context);
		}
		return wifiPhoneName;
	}

	/**
	 * Starts a new counting period: the stored date becomes now, so getActualSmsCount resets again
	 * only when the month or year changes.
	 */
	public static void resetActualSmsCount(final Context context) {
		synchronized (smsLock) {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			final Editor editor = preferences.edit();
			editor.putLong("actualSMSCountDate", System.currentTimeMillis());
			editor.putInt("actualSMSCount", 0);
			editor.commit();
		}
	}

	/**
	 * @return boolean Wurde die Policy zurückgesetzt
	 */
	public static boolean restoreWifiSleepPolicy(final Context context) {
		// From Jelly Bean MR1 on the policy is never written here, so there is nothing to restore
		// and false is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return false;
		}
		final ContentResolver cr = context.getContentResolver();
		int policy = -1;
		try {
			policy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY);
		} catch (final SettingNotFoundException e) {
			e.printStackTrace();
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int oldPolicy = preferences.getInt("oldWiFiPolicy", -1);
		// Restores only when a previous policy was saved and the current one is still NEVER; a
		// policy the user picked meanwhile is left alone. The saved value stays in place.
		if ((oldPolicy != -1) && (policy == Settings.System.WIFI_SLEEP_POLICY_NEVER)) {
			Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, oldPolicy);
			return true;
		}
		return false;
	}

	/**
	 * Switches the Wi-Fi sleep policy to NEVER and saves the previous value for
	 * restoreWifiSleepPolicy. A missing setting, or one already NEVER, saves -1 (nothing to
	 * restore) and returns false. From Jelly Bean MR1 on nothing is written and false is returned.
	 * Example on an older version with another policy p: NEVER is written, oldWiFiPolicy becomes
	 * p, result true.
	 */
	public static boolean setWifiSleepPolicyNever(final Context context) {
		final ContentResolver cr = context.getContentResolver();
		int oldPolicy = -1;
		try {
			oldPolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY);
		} catch (final SettingNotFoundException e) {
			e.printStackTrace();
		}
		if ((oldPolicy == -1) || (oldPolicy == Settings.System.WIFI_SLEEP_POLICY_NEVER)) {
			oldPolicy = -1;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Log.w("RemotePhone", "WifiSleepPolicy can not be set to never on this Android version.");
				return false;
			}
			Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return false;
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final Editor editor = preferences.edit();
		editor.putInt("oldWiFiPolicy", oldPolicy);
		editor.commit();
		return oldPolicy != -1;
	}

	/**
	 * Off the main thread or with no resumed activity, Preferences is relaunched with an extra;
	 * onResume consumes it and calls back here on the main thread.
	 */
	public static void showNotificationListenerPermissionDialog(final Context context) {
		if ((Looper.getMainLooper() != Looper.myLooper()) || (instance == null)) {
			final Intent intent = new Intent();
			intent.setClass(context.getApplicationContext(), Preferences.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showNeedBindNotificationListenerServicePermission", true);
			context.getApplicationContext().startActivity(intent);
		} else {
			// Turns the screen on for 10 seconds so the prompt is visible and clears the restore
			// flag; a dialog that is already showing is not duplicated.
			LockManager.acquireScreenOnWakeLock(context, 10000);
			bindListenerRestore = false;
			if ((bindListenerDialog == null) || (!bindListenerDialog.isShowing())) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				final AlertDialog dialog = builder.create();
				dialog.setTitle(context
						.getString(R.string.preferencesBindNotificationListenerPermissionTitle));
				final String applicationName = context.getString(R.string.app_name);
				final boolean isPatch2018 = TelephonyHelper.isNotificationAccessRequiredPatch2018(context);
				final boolean isLegacy = TelephonyHelper.isNotificationAccessRequiredLegacy(context);
				String question = context
						.getString(R.string.preferencesBindNotificationListenerPermissionMessageAnswer);
				// The {0} text depends on two checks: legacy without patch2018 uses the End text,
				// legacy with patch2018 the AnswerAndEnd text, every other case the Answer text.
				if (isLegacy && (!isPatch2018)) {
					question = context
							.getString(R.string.preferencesBindNotificationListenerPermissionMessageEnd);
				} else if (isLegacy && isPatch2018) {
					question = context
							.getString(R.string.preferencesBindNotificationListenerPermissionMessageAnswerAndEnd);
				}
				String template = context.getString(R.string.preferencesBindNotificationListenerPermissionMessage);
				template = template.replace("{0}", question);
				dialog.setMessage(template.replace("{1}", applicationName));
				// Captured now because instance may already be null when OK is tapped.
				final Handler handler = instance.messageHandler;
				dialog.setButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						final Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						if (handler != null) {
							// After the listener settings open, message 3 polls every 100 ms until
							// access is enabled; MessageHandler then reopens Preferences if it is
							// no longer shown.
							notificationPermissionPending = true;
							handler.sendMessageDelayed(handler.obtainMessage(3, context), 100);
						}
					}
				});
				bindListenerDialog = dialog;
				dialog.show();
			}
		}
	}

	public static void showOverlayPermissionDialog(final Context context) {
		// Same show-or-relaunch pattern; the relaunch path also sets overlayRestore, so onResume
		// on Q or later shows the dialog again if the permission is still missing.
		if ((Looper.getMainLooper() != Looper.myLooper()) || (instance == null)) {
			final Intent intent = new Intent();
			intent.setClass(context.getApplicationContext(), Preferences.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showNeedShowOverlayPermission", true);
			context.getApplicationContext().startActivity(intent);
			overlayRestore = true;
		} else {
			LockManager.acquireScreenOnWakeLock(context, 10000);
			overlayRestore = false;
			if ((overlayDialog == null) || (!overlayDialog.isShowing())) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				final AlertDialog overlayPermissionDialog = builder.create();
				overlayPermissionDialog
						.setTitle(context.getString(R.string.preferencesShowOverlayPermissionTitle));
				// Android R and later use a message with the app name in {0}; older versions use a
				// fixed text.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					String template = context
							.getString(R.string.preferencesShowOverlayPermissionMessageForROrLater);
					final String applicationName = context.getString(R.string.app_name);
					template = template.replace("{0}", applicationName);
					overlayPermissionDialog.setMessage(template);
				} else {
					overlayPermissionDialog.setMessage(context
							.getString(R.string.preferencesShowOverlayPermissionMessage));
				}
				overlayPermissionDialog.setButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						// The watcher is registered before the settings screen opens so a change
						// made there is caught.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							watchOverlayPermission(context);
						}
						final Intent permitIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + context.getPackageName()));
						permitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(permitIntent);
					}
				});
				Preferences.overlayDialog = overlayPermissionDialog;
				overlayPermissionDialog.show();
			}
		}
	}

	/**
	 * Watches the overlay op for every package and reacts to the first change reported for this
	 * package, whatever the new mode: it stops watching, tells RemotePhone, and reopens
	 * Preferences if no activity is resumed.
	 */
	private static void watchOverlayPermission(final Context context) {
		final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		appOps.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, new AppOpsManager.OnOpChangedListener() {
			@Override
			public void onOpChanged(final String op, final String packageName) {
				if ((AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op))
						&& (context.getPackageName().equals(packageName))) {
					appOps.stopWatchingMode(this);
					RemotePhone.onOverlayPermissionGranted(context);
					if (instance == null) {
						final Intent intent = new Intent();
						intent.setClass(context.getApplicationContext(), Preferences.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.getApplicationContext().startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Brings both boxes in line with stored values, which setAutoStartWithDevice and
	 * setAutoStartWithBluetooth can change while the screen is away; onCreate removes one of the
	 * boxes, so null is expected.
	 */
	private void updateAutoStartPreferences(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final CheckBoxPreference bluetoothBox = (CheckBoxPreference) findPreference("autoStartServiceWithBluetooth");
		if (bluetoothBox != null) {
			bluetoothBox.setChecked(preferences.getBoolean("autoStartServiceWithBluetooth", true));
		}
		final CheckBoxPreference deviceBox = (CheckBoxPreference) findPreference("autoStartServiceWithDevice");
		if (deviceBox != null) {
			deviceBox.setChecked(preferences.getBoolean("autoStartServiceWithDevice", true));
		}
	}

	/**
	 * The SMS limit, count and reset entries follow the enableSMS switch.
	 */
	private void updateSmsPreferencesEnabled(final Context context) {
		findPreference("maximumSMSCount").setEnabled(isSmsEnabled(context));
		findPreference("actualSMSCount").setEnabled(isSmsEnabled(context));
		findPreference("dummyResetActualSMSCounter").setEnabled(isSmsEnabled(context));
	}

	/**
	 * Order matters: the handler and instance must exist before anything posts messages or checks
	 * instance, and addPreferencesFromResource must run before the refresh helpers call
	 * findPreference. updateTitle needs only resources, so it can run earlier.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		if (messageHandler == null) {
			messageHandler = new MessageHandler();
		}
		Log.d("RemotePhone", "Preferences.onCreate: " + System.currentTimeMillis());
		instance = this;
		notificationPermissionPending = false;
		super.onCreate(savedInstanceState);
		getWifiPhoneName(getApplicationContext());
		updateTitle(getApplicationContext());
		addPreferencesFromResource(R.xml.preferences);
		refreshServiceState(getApplication());
		updateWifiSummary(getApplication());
		updateSmsPreferencesEnabled(getApplication());
		updateSmsSummary(getApplication());
		// Only the first creation in a process syncs the service with the settings; recreated
		// activities skip it.
		if (firstCreate) {
			RemotePhone.startStopService(getApplicationContext());
		}
		final Preference statusPref = findPreference("dummyStartService");
		// Returning false keeps the checkbox from toggling itself; only refreshServiceState sets
		// it from the real service entry. Enabling starts the service only when every runtime
		// permission is already granted; otherwise the chain runs and startStopService is called
		// when it completes.
		statusPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final boolean enable = (Boolean) newValue;
				if (enable) {
					if (askForPermissions(getApplicationContext())) {
						RemotePhone.startRemoteService(getApplicationContext());
					} else {
						Log.d("RemotePhone", "statusPref.onPreferenceChange: askForPermissions returning false -> service is not started");
					}
				} else {
					Log.d("RemotePhone", "ST4");
					RemotePhone.stopRemoteService(getApplicationContext());
				}
				return false;
			}
		});
		final Preference installPref = findPreference("dummyClientInstallation");
		installPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				final Intent installIntent = new Intent(getBaseContext(), ClientInstallation.class);
				startActivity(installIntent);
				return true;
			}
		});
		final Preference licensePref = findPreference("dummyKeyLicence");
		licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				final Intent keyLicence = new Intent(getBaseContext(), ShowKeyLicenceState.class);
				startActivity(keyLicence);
				return true;
			}
		});
		final Preference upgradePref = findPreference("dummyGoToTheMarket");
		upgradePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				if (instance != null) {
					showGooglePlayDialog(R.string.preferencesFullDownloadTitle, R.string.preferencesFullDownload);
				}
				return true;
			}
		});
		final Preference signal = findPreference("signalOnConnect");
		final Preference dummyShowNotificationSettings = findPreference("dummyShowNotificationSettings");
		dummyShowNotificationSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				if (instance != null) {
					openNotificationSettings();
				}
				return true;
			}
		});
		final Preference infoPref = findPreference("dummyInfo");
		infoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				if (instance != null) {
					// About dialog: the installed versionName is appended to the app name, and
					// LinkMovementMethod makes the links in the layout clickable.
					final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
					builder.setPositiveButton("OK", null);
					final AlertDialog dialog = builder.create();
					final LayoutInflater inflater = (LayoutInflater) instance
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View layout = inflater.inflate(R.layout.about,
							null);
					String version = "";
					final TextView appNameView = (TextView) layout
							.findViewById(R.id.aboutAppNameWithVersionTextView);
					try {
						version = getPackageManager().getPackageInfo(
								getPackageName(), 0).versionName;
					} catch (final NameNotFoundException e) {
						e.printStackTrace();
					}
					appNameView.setText(appNameView.getText() + " " + version);
					final TextView homeTextView = (TextView) layout
							.findViewById(R.id.aboutHomeLink);
					homeTextView.setMovementMethod(LinkMovementMethod
							.getInstance());
					final TextView faqsTextView = (TextView) layout
							.findViewById(R.id.aboutFAQsLink);
					faqsTextView.setMovementMethod(LinkMovementMethod
							.getInstance());
					dialog.setView(layout);
					dialog.show();
				}
				return true;
			}
		});
		// The store-upgrade category stays only for T100 and the key-licence category only for
		// T200.
		if (!"T100".equals(getApplicationContext().getText(R.string.app_info))) {
			final Preference catGoTM = findPreference("categoryGoToTheMarket");
			if (catGoTM != null) {
				this.getPreferenceScreen().removePreference(catGoTM);
			}
		}
		if (!"T200".equals(getApplicationContext().getText(R.string.app_info))) {
			final Preference catKeyLicence = findPreference("categoryShowKeyLicence");
			if (catKeyLicence != null) {
				this.getPreferenceScreen().removePreference(catKeyLicence);
			}
		}
		final Preference wifiPwd = findPreference("dummyWifiPwd");
		wifiPwd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				// A tap generates a new password; the change listener then closes any password
				// dialog and refreshes the summary.
				generateWifiPwd(getBaseContext());
				return true;
			}
		});
		final Preference autoWithBluetooth = findPreference("autoStartServiceWithBluetooth");
		final Preference autoWithDevice = findPreference("autoStartServiceWithDevice");
		final PreferenceCategory serviceCat = (PreferenceCategory) findPreference("categoryService");
		// Below Android N the Bluetooth auto-start is offered, from N on the device auto-start,
		// matching isAutoStartWithBluetooth and isAutoStartWithDevice.
		if (!isLegacyAndroid()) {
			serviceCat.removePreference(autoWithBluetooth);
		} else {
			serviceCat.removePreference(autoWithDevice);
		}
		// From Android O the signalOnConnect option is replaced by the system notification
		// settings link; before O the link is removed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			serviceCat.removePreference(signal);
		} else {
			serviceCat.removePreference(dummyShowNotificationSettings);
		}
		final Preference resetSMS = findPreference("dummyResetActualSMSCounter");
		resetSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				resetActualSmsCount(getBaseContext());
				return true;
			}
		});
		final Preference actualSMSCountPref = findPreference("actualSMSCount");
		actualSMSCountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				handleLogTap();
				return true;
			}
		});
		// Disabled where the version does not support high-performance mode.
		final Preference highPerfPref = findPreference("useWifiHightPerformanceMode");
		highPerfPref.setEnabled(isHighPerformanceSupported());
		// Reopens a password dialog that onDestroy closed, with the client name and flag it had.
		if (wifiPwdRestore) {
			wifiPwdRestore = false;
			showWifiPwdDialog(getApplicationContext(), wifiClientName, wifiPwdWasWrong);
		}
		final Preference experimentalPref = findPreference("categoryExperimental");
		// The experimental category appears only when one of the two call APIs exists; its switch
		// is forced off and disabled when neither control path is usable, and its summary says
		// whether the extra permissions are held.
		if (!(TelephonyHelper.isLollipopExApiAvailable() || TelephonyHelper.isLegacyCallApiAvailable())) {
			getPreferenceScreen().removePreference(experimentalPref);
		} else {
			final CheckBoxPreference enablePref = (CheckBoxPreference) findPreference("enableAPIEx");
			if (!(TelephonyHelper.canControlInCallExperience(this) || TelephonyHelper.isNativeCallControlAvailable(this))) {
				enablePref.setEnabled(false);
				enablePref.setChecked(false);
			}
			final String summary = getString(R.string.preferencesAPIExSummary);
			if ((TelephonyHelper.hasApiExPermissions(this))) {
				final String summaryPermissions = summary.replace("{0}", getString(R.string.preferencesAPIExPermissionsAvailable));
				enablePref.setSummary(summaryPermissions);
			} else {
				final String summaryPermissions = summary.replace("{0}", getString(R.string.preferencesAPIExPermissionsNotAvailable));
				enablePref.setSummary(summaryPermissions);
			}
			final Preference apiExPref = findPreference("dummyGoToAPIExInfo");
			apiExPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(final Preference preference) {
					if (instance != null) {
						instance.openExtendedFeaturesInfo();
					}
					return true;
				}
			});
		}
		// Reopens the notification dialog closed by onDestroy if access is still missing; the
		// restore flag is cleared inside showNotificationListenerPermissionDialog.
		if (TelephonyHelper.isNotificationAccessRequired(this)) {
			if (bindListenerRestore) {
				if (!TelephonyHelper.isNotificationListenerEnabled(this)) {
					showNotificationListenerPermissionDialog(this);
				}
			}
		}
		if (permissionsSettingsNeeded) {
			showPermissionsSettingsDialog();
		}
		firstCreate = false;
		Log.d("RemotePhone", "Preferences.onCreate finished: " + System.currentTimeMillis());
	}

	@Override
	protected void onDestroy() {
		// Dialogs belong to this activity's window, so each one still showing is dismissed and
		// flagged for the next instance to reopen.
		super.onDestroy();
		if ((wifiPwdDialog != null) && (wifiPwdDialog.isShowing())) {
			dismissWifiPwdDialog();
			wifiPwdRestore = true;
		}
		if ((overlayDialog != null) && (overlayDialog.isShowing())) {
			dismissOverlayDialog();
			overlayRestore = true;
		}
		if ((bindListenerDialog != null) && (bindListenerDialog.isShowing())) {
			dismissBindNotificationDialog();
			bindListenerRestore = true;
		}
		if ((permissionsDialog != null) && (permissionsDialog.isShowing())) {
			dismissPermissionsDialog();
			permissionsSettingsNeeded = true;
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Replaces the stored intent so onResume reads the extras of the latest relaunch when the
		// existing activity is reused.
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		// Unregisters the listener and stops pinging while hidden; clearing instance makes the
		// static dialog methods relaunch the activity instead of drawing on a paused one.
		super.onPause();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
		stopWifiPing();
		instance = null;
	}

	/**
	 * Only the first result is checked, and an empty result does nothing. requestCode is already
	 * the next code in the chain, so a grant continues with the following group and syncs the
	 * service when the chain returns true. A denial reruns the whole chain while the system still
	 * allows a rationale, else sends the user to app settings.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		if (grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (askForNextPermissions(this, requestCode)) {
					Log.d("RemotePhone", "onRequestPermissionsResult: startStopService after permissions were granted!");
					RemotePhone.startStopService(this);
				}
			} else {
				Log.d("RemotePhone", "onRequestPermissionsResult: askForPermissions again after permission was not granted");
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
					Log.d("RemotePhone", "onRequestPermissionsResult: asking for permissions: " + permissions[0]);
					askForPermissions(this);
				} else {
					Log.d("RemotePhone", "onRequestPermissionsResult: asking for permissions not possible -> starting app settings screen to get permissions: " + permissions[0]);
					showPermissionsSettingsDialog();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers the listener, refreshes every summary and resets the ping display to not
		// available before a new ping reports.
		instance = this;
		notificationPermissionPending = false;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
		refreshServiceState(getApplication());
		showWifiResponseTime(-1);
		updateWifiSummary(getApplication());
		updateAutoStartPreferences(getApplication());
		updateSmsSummary(getApplication());
		// overlayRestore comes from onDestroy or a relaunch; the dialog is shown again only if the
		// permission is still missing.
		if ((TelephonyHelper.isAndroidQOrLater(this)) && (overlayRestore)) {
			if (!TelephonyHelper.isDrawOverlayPermissionEnabled(this)) {
				showOverlayPermissionDialog(this);
			}
		}
		// Relaunch extras from the static entry points; setIntent(null) before each call keeps a
		// later resume from repeating the dialog, and several extras in one intent are each
		// handled.
		final Intent intent = getIntent();
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("showWifiPwd")) {
					setIntent(null);
					showWifiPwdDialog(this, extras.getString("wifiClientName"), extras.getBoolean("wifiPwdWasWrong"));
				}
				if (extras.containsKey("showNeedBindNotificationListenerServicePermission")) {
					setIntent(null);
					showNotificationListenerPermissionDialog(this);
				}
				if (extras.containsKey("showNeedShowOverlayPermission")) {
					setIntent(null);
					showOverlayPermissionDialog(this);
				}
				if (extras.containsKey("askForPermissions")) {
					setIntent(null);
					askForPermissions(this);
				}
			}
		}
	}

	/**
	 * Stops the ping thread and shows not available; does nothing when no task runs.
	 */
	private void stopWifiPing() {
		if (wifiPingTask != null) {
			wifiPingTask.stop();
			wifiPingTask = null;
			showWifiResponseTime(-1);
		}
	}

	private static boolean isHighPerformanceSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isLegacyAndroid() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
	}

	public static boolean isActivityAlive() {
		return instance != null;
	}

	/**
	 * Entry to the permission chain. Below Android M runtime permissions count as granted. Only
	 * when all are granted do the overlay (Q and later) and notification-listener prompts follow.
	 * The result tells whether all runtime permissions are granted right now.
	 */
	public static boolean askForPermissions(final Context context) {
		boolean permissionsGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionsGranted = askForNextPermissions(context, 1000);
		}
		if (permissionsGranted) {
			if ((TelephonyHelper.isAndroidQOrLater(context)) && (!TelephonyHelper.isDrawOverlayPermissionEnabled(context))) {
				Preferences.showOverlayPermissionDialog(context);
			}
			if (TelephonyHelper.isNotificationAccessRequired(context)) {
				if (!TelephonyHelper.isNotificationListenerEnabled(context)) {
					Preferences.showNotificationListenerPermissionDialog(context);
				}
			}
		}
		return permissionsGranted;
	}

	/**
	 * One step of the chain: each case checks one group and passes requestCode + 1 for the next
	 * step. Example on Android S with Phone granted and Contacts missing: 1000 finds Phone
	 * complete and recurses to 1001, which requests Contacts with code 1002 and returns false;
	 * after a grant, onRequestPermissionsResult(1002) goes on to SMS, 1003 Bluetooth, and 1004
	 * reaches default and returns true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static boolean askForNextPermissions(final Context context, final int requestCode) {
		Log.d("RemotePhone", "askForNextPermissions: requestCode: " + requestCode);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			switch (requestCode) {
			// The Phone group grows with the version: READ_PHONE_NUMBERS from S on,
			// ANSWER_PHONE_CALLS from O on.
			case 1000:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					return askForPermissionGroup(context, "Phone",
							new String[]{
									Manifest.permission.READ_PHONE_NUMBERS,
									Manifest.permission.READ_PHONE_STATE,
									Manifest.permission.CALL_PHONE,
									Manifest.permission.ANSWER_PHONE_CALLS,
									Manifest.permission.READ_CALL_LOG
							},
							requestCode + 1);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					return askForPermissionGroup(context, "Phone",
							new String[]{
									Manifest.permission.READ_PHONE_STATE,
									Manifest.permission.CALL_PHONE,
									Manifest.permission.ANSWER_PHONE_CALLS,
									Manifest.permission.READ_CALL_LOG
							},
							requestCode + 1);
				} else {
					return askForPermissionGroup(context, "Phone",
							new String[]{
									Manifest.permission.READ_PHONE_STATE,
									Manifest.permission.CALL_PHONE,
									Manifest.permission.READ_CALL_LOG
							},
							requestCode + 1);
				}
			case 1001:
				return askForPermissionGroup(context, "Contacts",
						new String[]{
								Manifest.permission.READ_CONTACTS
						},
						requestCode + 1);
			case 1002:
				return askForPermissionGroup(context, "SMS",
						new String[]{
								Manifest.permission.SEND_SMS,
								Manifest.permission.RECEIVE_SMS,
								Manifest.permission.READ_SMS
						},
						requestCode + 1);
			case 1003:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					return askForPermissionGroup(context, "Bluetooth",
							new String[]{
									Manifest.permission.BLUETOOTH_CONNECT
							},
							requestCode + 1);
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Requests the whole group when any member is denied, through the first Preferences found (the
	 * caller, then instance), or relaunches Preferences with askForPermissions so onResume
	 * restarts the chain. Nothing is requested while the settings dialog shows. Returns false
	 * whenever a member is missing; when all are granted it moves on to the next group.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static boolean askForPermissionGroup(final Context context, final String permissionsGroup, final String[] permissions,
			final int nextRequestCode) {
		boolean requestPermissions = false;
		for (final String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
				Log.d("RemotePhone", "askForPermission: permission " + permission + " not granted for permissions: " + permissionsGroup);
				requestPermissions = true;
				break;
			}
		}
		if (requestPermissions) {
			if ((permissionsDialog != null) && (permissionsDialog.isShowing())) {
				Log.d("RemotePhone", "askForPermission: lastPermissionsSettingsNeededAlertDialog is still showing...");
			} else {
				Preferences settingsActivity = null;
				if (context instanceof Preferences) {
					settingsActivity = (Preferences) context;
				}
				if (settingsActivity == null) {
					settingsActivity = Preferences.instance;
				}
				if (settingsActivity == null) {
					final Intent intent = new Intent();
					intent.setClass(context.getApplicationContext(), Preferences.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("askForPermissions", true);
					context.getApplicationContext().startActivity(intent);

				} else {
					ActivityCompat.requestPermissions(settingsActivity, permissions, nextRequestCode);
				}
			}
			return false;
		}
		Log.d("RemotePhone", "askForPermission: all permissions for " + permissionsGroup + " are granted");
		return askForNextPermissions(context, nextRequestCode);
	}

	/**
	 * Device model, a space and three random digits, for example the model followed by 042; stored
	 * at once.
	 */
	private static String generateWifiPhoneName(final Context context) {
		String wifiPhoneName = Build.MODEL + " ";
		for (int i = 0; i < 3; i++) {
			wifiPhoneName = wifiPhoneName + Integer.toString(random.nextInt(10));
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final Editor editor = preferences.edit();
		editor.putString("wifiPhoneName", wifiPhoneName);
		editor.commit();
		return wifiPhoneName;
	}

	/**
	 * Resets the count when the stored date lies in another month or year than now, in local time.
	 * With no stored date the default 0 is the epoch, so the first read resets the count and
	 * stamps the current time.
	 */
	public static int getActualSmsCount(final Context context) {
		synchronized (smsLock) {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			final long smsDate = preferences.getLong("actualSMSCountDate", 0);
			final Date date = new Date(smsDate);
			final Date now = new Date(System.currentTimeMillis());
			if ((date.getYear() != now.getYear()) || (date.getMonth() != now.getMonth())) {
				resetActualSmsCount(context);
			}
			return PreferenceManager.getDefaultSharedPreferences(context).getInt("actualSMSCount", 0);
		}
	}

	public static boolean isWifiConnectionAllowed(final Context context) {
		if (wifiAllowedCached) {
			return wifiAllowedValue;
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("allowWifiConnections", true);
	}

	/**
	 * Set to null afterwards so later isShowing checks do not find a closed dialog; the same holds
	 * for the two dismiss helpers below.
	 */
	public static void dismissOverlayDialog() {
		if ((overlayDialog != null) && (overlayDialog.isShowing())) {
			overlayDialog.dismiss();
			overlayDialog = null;
		}
	}

	public static void dismissBindNotificationDialog() {
		if ((bindListenerDialog != null) && (bindListenerDialog.isShowing())) {
			bindListenerDialog.dismiss();
			bindListenerDialog = null;
		}
	}

	public static void dismissWifiPwdDialog() {
		if ((wifiPwdDialog != null) && (wifiPwdDialog.isShowing())) {
			wifiPwdDialog.dismiss();
			wifiPwdDialog = null;
		}
	}

	public static boolean isSmsEnabled(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("enableSMS", true);
	}

	/**
	 * Called by ShowKeyLicenceState when a licence request has settled: shows its outcome, and lets the
	 * service run as its settings say while a valid licence or the trial allows it, else stops it.
	 */
	static void applyLicenceState(final Context context, final boolean afterActivateOrDeactivate) {
		showLicenseDialog(context, afterActivateOrDeactivate);
		if ((licenseAllowedState == 2) || (System.currentTimeMillis() <= RemotePhone.trialEndTime)) {
			RemotePhone.startStopService(context);
		} else {
			RemotePhone.stopRemoteService(context);
		}
	}

	/**
	 * The first matching case picks the text: allowed state 1 (skipped when showTransfer is true),
	 * then a non-zero network state, then key states 1, 2 and 3, else a generic error.
	 * showTransfer only skips that first case; the Transfer button comes with key state 2 alone.
	 * Each message ends with the code, e.g. (Code 3) or (Code 3.17).
	 */
	static void showLicenseDialog(final Context context, final boolean showTransfer) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String message;
		boolean transfer = false;
		if ((!showTransfer) && (licenseAllowedState == 1)) {
			message = context.getString(R.string.preferencesLKActivatedButNotAllowed);
		} else if (licenseNetworkState != 0) {
			message = context.getString(R.string.preferencesLKNoNetwork);
		} else if (licenseKeyState == 1) {
			message = context.getString(R.string.preferencesLKKeyNotValid);
		} else if (licenseKeyState == 2) {
			message = context.getString(R.string.preferencesLKMaximumDevicesForKey);
			transfer = true;
		} else if (licenseKeyState == 3) {
			message = context.getString(R.string.preferencesLKLicenceTransferFailed);
		} else {
			message = context.getString(R.string.preferencesLKError);
		}
		final String code = Integer.toString(errorCode);
		String detailedCode = code;
		if (deviceNumber != -1) {
			detailedCode += "." + Long.toString(deviceNumber);
		}
		message = message + " (Code " + detailedCode + ")";
		builder.setMessage(message);
		builder.setCancelable(false);
		if (transfer == false) {
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
				}
			});
		} else {
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
				}
			});
			// Transfer asks for confirmation first; only Yes sends
			// ActivateWithAllowedAutoLicenceTransfer, while No and Ok just close.
			builder.setNegativeButton("Transfer", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string.preferencesLKLicenceTransferWarning);
					builder.setCancelable(false);
					builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
						}
					});
					builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							RemotePhone.requestLicenceAction(context, null, LicenseAction.ActivateWithAllowedAutoLicenceTransfer);
						}
					});
					final AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
		final AlertDialog alert = builder.create();
		alert.show();
	}

	public static boolean isBluetoothConnectionAllowed(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("allowBluetoothConnections", true);
	}


	/**
	 * Same dismiss-and-forget pattern as the static dismiss helpers.
	 */
	private void dismissPermissionsDialog() {
		if ((permissionsDialog != null) && (permissionsDialog.isShowing())) {
			permissionsDialog.dismiss();
			permissionsDialog = null;
		}
	}

	/**
	 * Counterpart of isAutoStartWithDevice: Bluetooth auto-start applies only below Android N,
	 * defaults to true and runs the same migration.
	 */
	public static boolean isAutoStartWithBluetooth(final Context context) {
		if (!isLegacyAndroid()) {
			return false;
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean autoStartWithBluetooth = preferences.getBoolean("autoStartServiceWithBluetooth", true);
		migrateAutoStartDefaults(context, autoStartWithBluetooth, preferences);
		return autoStartWithBluetooth;
	}

	/**
	 * The limit is stored as a string; a missing or non-numeric value falls back to 500. Example:
	 * null or abc gives 500, 250 gives 250.
	 */
	public static int getMaxSmsCount(final Context context) {
		synchronized (smsLock) {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			final String smsCount = preferences.getString("maximumSMSCount", null);
			int count = 500;
			try {
				count = Integer.parseInt(smsCount);
			} catch (final NumberFormatException e) {
				// ungültiger oder fehlender Wert: Standardwert bleibt
			}
			return count;
		}
	}

	public static void setAutoStartWithDevice(final Context context, final boolean autoStartWithDevice) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final Editor editor = preferences.edit();
		editor.putBoolean("autoStartServiceWithDevice", autoStartWithDevice);
		editor.commit();
	}

	static void saveRpData(final Context context, final String data) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final Editor editor = preferences.edit();
		editor.putString("RPDATA", data);
		editor.commit();
	}

	/**
	 * Adds amount only if the new total stays within the limit; otherwise nothing is stored.
	 * Example with limit 500 and 498 sent: amount 2 gives 500 and true, amount 3 gives 501 and
	 * false. Holding smsLock makes check and write one step; getActualSmsCount may reset the month
	 * first.
	 */
	public static boolean incrementSmsCount(final Context context, final int amount) {
		synchronized (smsLock) {
			final int actualSMSCount = getActualSmsCount(context) + amount;
			final int max = getMaxSmsCount(context);
			if (actualSMSCount > max) {
				return false;
			}
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			final Editor editor = preferences.edit();
			editor.putInt("actualSMSCount", actualSMSCount);
			editor.commit();
			return true;
		}
	}

	/**
	 * Four random digits from 0000 to 9999, leading zeros kept. The stored change reaches
	 * onPreferenceKeyChanged while the activity is resumed, which closes any password dialog and
	 * refreshes the summary.
	 */
	public static String generateWifiPwd(final Context context) {
		String wifiPwd = "";
		for (int i = 0; i < 4; i++) {
			wifiPwd = wifiPwd + Integer.toString(random.nextInt(10));
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final Editor editor = preferences.edit();
		editor.putString("wifiPwd", wifiPwd);
		editor.commit();
		return wifiPwd;
	}

	/**
	 * Shows a store dialog whose message contains a clickable phrase and whose button both open
	 * the store page. The span covers the first occurrence of that phrase in the message text.
	 */
	private void showGooglePlayDialog(final int titleId, final int messageId) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final float density = this.getResources().getDisplayMetrics().density;
		final TextView message = new TextView(this);
		message.setTextSize(17);
		message.setPadding(scaleToPixels(15, density), scaleToPixels(20, density),
				scaleToPixels(15, density), scaleToPixels(20, density));
		final CharSequence messageText = getText(messageId);
		message.setText(messageText, TextView.BufferType.SPANNABLE);
		message.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
		final Spannable str = (Spannable) message.getText();
		final int start = messageText.toString().indexOf("Goole Play app");
		final int end = start + "Goole Play app".length();
		str.setSpan(new ClickableSpan() {
			@Override
			public void onClick(final View widget) {
				Preferences.openMarketPage(Preferences.this);
			}
		}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(titleId);
		builder.setView(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Google Play app", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				openMarketPage(Preferences.this);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Converts a dp value to pixels, rounding half up: 15 at density 2.625 gives 39.375 + 0.5 =
	 * 39.875, cast to 39.
	 */
	private static int scaleToPixels(final double value, final double density) {
		final int pixels = (int) ((value * density) + 0.5);
		return pixels;
	}

	/**
	 * Handles a stored change on the main thread. The auto-start keys disable other auto-starts
	 * when switched on, and the Bluetooth keys also resync the service.
	 */
	private void onPreferenceKeyChanged(final String key) {
		if (key.equals("wifiPhoneName")) {
			updateWifiSummary(getApplicationContext());
			RemotePhone.onWifiPhoneNameChanged(getApplicationContext());
		} else if (key.equals("wifiPwd")) {
			dismissWifiPwdDialog();
			updateWifiSummary(getApplicationContext());
		} else if (key.equals("createWifiPwdForEachConnection")) {
			// Turning per-connection passwords on while the service entry is expanded replaces the
			// current password at once.
			final ListEntry wifiListEntry = RemotePhone
					.getServiceEntry(getApplicationContext());
			if ((wifiListEntry != null) && (wifiListEntry.expanded)) {
				if (isCreateWifiPwdForEachConnection(getApplicationContext())) {
					generateWifiPwd(getApplicationContext());
				}
			}
		} else if (key.equals("allowBluetoothConnections")) {
			RemotePhone.startStopService(getApplicationContext());

		} else if ((key.equals("allowWifiConnections")) || (key.equals("allowedWifiSIDS"))) {
			RemotePhone.updateWifiSettings(getApplicationContext(), true);
			RemotePhone.updateWifiConnections(getApplicationContext());
		} else if (key.equals("autoStartServiceWithBluetooth")) {
			if (isAutoStartWithBluetooth(getApplicationContext())) {
				RemotePhone.disableOtherAutoStarts(getApplicationContext());
			}
			RemotePhone.startStopService(getApplicationContext());

		} else if (key.equals("autoStartServiceWithDevice")) {
			if (isAutoStartWithDevice(getApplicationContext())) {
				RemotePhone.disableOtherAutoStarts(getApplicationContext());
			}
		} else if (key.equals("useWifiHightPerformanceMode")) {
			LockManager.refreshWifiLock(getApplicationContext());
		} else if (key.equals("enableSMS")) {
			updateSmsPreferencesEnabled(getApplicationContext());
			RemotePhone.setSmsEnabled(isSmsEnabled(getApplicationContext()));
		} else if (key.equals("enableAPIEx")) {
			RemotePhone.setApiExEnabled(isApiExEnabled(getApplicationContext()));
		} else if (key.equals("maximumSMSCount")) {
			updateSmsSummary(getApplicationContext());
		} else if (key.equals("actualSMSCount")) {
			updateSmsSummary(getApplicationContext());
		}
	}

	/**
	 * -1 stands for an unreachable gateway or no measurement and is shown as not available.
	 */
	private void showWifiResponseTime(final long ms) {
		String time;
		if (ms == -1) {
			time = "<not available>";
		} else {
			time = Long.toString(ms) + "ms";
		}
		if (instance != null) {
			final String summary = getString(R.string.preferencesWifiResponseTime).replace("{0}", time);
			instance.findPreference("dummyWifiResponseTime").setSummary(summary);
		}
	}

	/**
	 * Shows the current password for a connecting client. Off the main thread or with no resumed
	 * activity, the client name and flag travel as extras to onResume. An open password dialog is
	 * replaced, and the name and flag are kept so onDestroy and onCreate can restore it.
	 */
	public static void showWifiPwdDialog(final Context context, final String wifiClientName, final boolean wifiPwdWasWrong) {
		if ((Looper.getMainLooper() != Looper.myLooper()) || (instance == null)) {
			final Intent intent = new Intent();
			intent.setClass(context.getApplicationContext(), Preferences.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showWifiPwd", true);
			intent.putExtra("wifiClientName", wifiClientName);
			intent.putExtra("wifiPwdWasWrong", wifiPwdWasWrong);
			context.getApplicationContext().startActivity(intent);
		} else {
			LockManager.acquireScreenOnWakeLock(context, 10000);
			dismissWifiPwdDialog();
			final String wifiPwd = getWifiPwd(instance);
			final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
			final AlertDialog dialog = builder.create();
			dialog.setTitle(context.getString(R.string.preferencesWifiPwdTigle));
			final LayoutInflater inflater = (LayoutInflater) instance
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final String message = context.getString(R.string.preferencesWifiPwdMessage)
					.replace("{0}", wifiClientName);
			final View layout = inflater.inflate(R.layout.wifipwd,
					null);
			final TextView messageTextView = (TextView) layout.findViewById(R.id.wifiPwdText);
			final TextView pwdTextView = (TextView) layout.findViewById(R.id.wifiPwdPwd);
			messageTextView.setText(message);
			pwdTextView.setText(wifiPwd);
			dialog.setView(layout);
			dialog.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface d, final int id) {

				}
			});
			wifiPwdDialog = dialog;
			Preferences.wifiClientName = wifiClientName;
			Preferences.wifiPwdWasWrong = wifiPwdWasWrong;
			dialog.show();
		}
	}

	/**
	 * An entry of <any> allows every network, even a null name; otherwise the unquoted name must
	 * equal an entry exactly. No match, or an empty list, gives false.
	 */
	public static boolean isNetworkAllowed(final Context context, final String name) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String allowedNames = preferences.getString("allowedWifiSIDS", null);
		final String[] allowedNamesList = ListPreferenceWIFIMultiSelect.splitValues(allowedNames);
		final String trimmed = ListPreferenceWIFIMultiSelect.unquoteSsid(name);
		for (int i = 0; i < allowedNamesList.length; i++) {
			if ("<any>".equals(allowedNamesList[i])) {
				return true;
			}
			if ((trimmed != null) && (trimmed.equals(allowedNamesList[i]))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs once, guarded by the otherAutoStartsDisabledForNewAppDone marker: the first read of
	 * either auto-start flag writes the marker and, if that flag is on, disables the other
	 * auto-starts.
	 */
	private static void migrateAutoStartDefaults(final Context context, final boolean autoStartValue, final SharedPreferences preferences) {
		if (!preferences.contains("otherAutoStartsDisabledForNewAppDone")) {
			Log.d("RemotePhone", "do disable other autostarts for new app");
			final Editor editor = preferences.edit();
			editor.putBoolean("otherAutoStartsDisabledForNewAppDone", true);
			editor.commit();
			if (autoStartValue) {
				RemotePhone.disableOtherAutoStarts(context);
			}
		}
	}

	public static void setAutoStartWithBluetooth(final Context context, final boolean autoStartWithBluetooth) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final Editor editor = preferences.edit();
		editor.putBoolean("autoStartServiceWithBluetooth", autoStartWithBluetooth);
		editor.commit();
	}

	/**
	 * Pings the gateway on its own thread and posts each result as message 1 to the handler; each
	 * task is started once.
	 */
	private class WifiPingTask implements Runnable {

		private Thread thread = null;
		private boolean stopped = false;
		private Object lock = new Object();
		private InetAddress address;

		public WifiPingTask(final InetAddress address) {
			this.address = address;
		}

		/**
		 * stopped is set under the same lock as the checks in run, so no result is posted after
		 * stop returns; the interrupt cuts the sleep short.
		 */
		public void stop() {
			synchronized (lock) {
				stopped = true;
				if (thread != null) {
					thread.interrupt();
				}
			}
		}

		/**
		 * A second start on the same task throws; updateWifiSummary creates a new task instead.
		 */
		public void start() {
			if (thread == null) {
				thread = new Thread(this);
				thread.setName("PreferencesWifiPing");
				thread.start();
			} else {
				throw new RuntimeException("already running!");
			}
		}

		/**
		 * Holds a Wi-Fi lock for the thread's life, released in finally. Each round runs
		 * isReachable with a 2 s timeout, posts the duration (-1 when unreachable or on
		 * IOException), then pauses 2 s, so results arrive every 2 to 4 seconds. An interrupted
		 * sleep is caught, and the stopped check right after ends the loop.
		 */
		@Override
		public void run() {
			LockManager.acquireWifiLock(getApplicationContext(), "PreferencesWifiPing");
			try {
				while (true) {
					long ms = -1;
					try {
						final long start = System.currentTimeMillis();
						final boolean alive = address.isReachable(2000);
						final long end = System.currentTimeMillis();
						if (alive) {
							ms = end - start;
						}
					} catch (final IOException e) {
						e.printStackTrace();
					}
					synchronized (lock) {
						if (stopped) {
							return;
						}
						// ms is boxed to a Long in the message object; MessageHandler casts it
						// back.
						messageHandler.sendMessage(messageHandler.obtainMessage(1, ms));
					}
					try {
						Thread.sleep(2000);
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (lock) {
						if (stopped) {
							return;
						}
					}
				}
			} finally {
				LockManager.releaseWifiLock("PreferencesWifiPing");
			}
		}

	}

	/**
	 * Forwards each changed key as message 2, so onPreferenceKeyChanged runs later from the
	 * handler's queue instead of inside the commit that caused it.
	 */
	private OnSharedPreferenceChangeListener preferenceChangeListener = new OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
			if (messageHandler != null) {
				messageHandler.sendMessage(messageHandler.obtainMessage(2, key));
			}
		}
	};

	/**
	 * Message codes: 1 carries a ping time as Long, 2 a preference key, 3 polls
	 * notification-listener access, 4 reopens Preferences when no activity is resumed.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(final Message message) {
			super.handleMessage(message);
			if (message.what == 1) {
				final long ms = (Long) message.obj;
				if (instance != null) {
					instance.showWifiResponseTime(ms);
				}
			}
			if (message.what == 2) {
				final String key = (String) message.obj;
				onPreferenceKeyChanged(key);
			}

			if (message.what == 3) {
				// Polling goes on every 100 ms only while notificationPermissionPending holds;
				// once access is enabled it waits 200 ms and sends message 4.
				if (notificationPermissionPending) {
					final Context context = (Context) message.obj;
					if (TelephonyHelper.isNotificationListenerEnabled(context)) {
						notificationPermissionPending = false;
						sendMessageDelayed(obtainMessage(4, context), 200);
					} else {
						sendMessageDelayed(obtainMessage(3, context), 100);
					}
				}
			}
			// reopen the preferences if they are no longer shown
			if (message.what == 4) {
				if (instance == null) {
					final Context context = (Context) message.obj;
					final Intent intent = new Intent();
					intent.setClass(context.getApplicationContext(), Preferences.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent);
				}
			}
		}
	}

}
