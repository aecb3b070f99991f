/*
 * Drives the settings activity the way a user does: it taps list entries, types into edit dialogs
 * and clicks through the Wi-Fi network picker, then checks the stored preferences, the summaries,
 * and the intents and socket behaviour that result. setUp builds a fresh resumed screen for each
 * test. Tests that need the running service start RemotePhone from the intent the switch queued,
 * and then talk to it as a PC client through WireClient on port 12330. Almost every helper ends by
 * idling the main looper, so work the screen or service posted has run before the next assertion.
 * tearDown takes things down in a set order: client, static dialogs, service, then activity.
 */
package talreTo.remotePhone;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen from the real xml/preferences, each entry tapped as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private Application app;
	private ShadowApplication host;
	private SharedPreferences prefs;
	/**
	 * Tests replace this when they rebuild the screen, and tearDown destroys whichever controller
	 * is current at the end.
	 */
	private ActivityController<Preferences> controller;
	private Preferences screen;
	/**
	 * Stays null until a test starts the service; tearDown destroys the service only when this is
	 * set, so a test that destroys it itself must null it.
	 */
	private ServiceController<RemotePhone> service;
	/**
	 * Closed first in tearDown, so the service sees its client leave before the service is
	 * destroyed.
	 */
	private WireClient client;

	@Before
	public void setUp() {
		PhoneHost.setUp();
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(app);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// setup() takes the activity through create, start and resume, so the preference list and
		// its adapter exist before any tap.
		controller = Robolectric.buildActivity(Preferences.class).setup();
		screen = controller.get();
		// Runs what the screen posted while starting, so any service start it causes is already
		// queued when the loop below empties the queue. Each getNextStartedService call removes
		// one intent, so later checks in a test see only the intents that test caused.
		idle();
		// the first screen of the process may already have started the service for its auto start
		while (host.getNextStartedService() != null) {
		}
	}

	@After
	public void tearDown() throws Exception {
		if (client != null)
			client.close();
		// These dismiss calls are static, so a dialog one test left open would otherwise still be
		// showing in the next test.
		Preferences.dismissWifiPwdDialog();
		Preferences.dismissOverlayDialog();
		Preferences.dismissBindNotificationDialog();
		if (service != null)
			service.destroy();
		// the service lets its client go on the client's thread
		for (int i = 0; i < 200 && RemotePhone.getServiceEntry(app).expanded; i++)
			Thread.sleep(10);
		// Runs only after the wait above, which lasts at most 200 × 10 ms = 2 s. This keeps the
		// activity from being destroyed while the service is still letting its client go.
		controller.pause().stop().destroy();
		idle();
	}

	private static void idle() {
		// Runs the tasks already due on the paused main looper, which includes preference
		// listeners, receivers and summary updates posted by the code under test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the entry in the screen's list, as a user does. */
	private void tap(String key) {
		// Matches by identity among the root adapter's items and clicks that position on the list
		// view, so the activity's own click handling runs as it would for a real tap. A key that
		// is hidden or has been removed finds no item and fails the test with its name.
		Preference preference = screen.findPreference(key);
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				screen.getListView().performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail(key + " is not on the screen");
	}

	private String summary(String key) {
		return screen.findPreference(key).getSummary().toString();
	}

	private void enterText(String key, String text) {
		tap(key);
		// The tap above opened the edit dialog. Setting the text and pressing the positive button
		// saves the value through the preference's normal path, so its change listeners fire.
		EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps the switch and runs the service from the intent it sends. */
	private void switchServiceOn() {
		tap("dummyStartService");
		startSentService();
	}

	private void startSentService() {
		// Builds the service from the exact intent the screen queued, so its extras reach
		// onStartCommand. The start is made with flags 0 and start id 1.
		service = Robolectric.buildService(RemotePhone.class, host.getNextStartedService()).create().startCommand(0, 1);
		idle();
	}

	/** A PC client's hello; returns the accepted flag. */
	private int hello(String password) throws IOException {
		// Kept in the field so tearDown closes it. The tests read 1 as an accepted hello and 0 as
		// a refused one.
		client = new WireClient(12330);
		return client.hello(password);
	}

	/** Reads the next settings event (109) and returns its SMS flag. */
	private int nextSmsSetting() throws IOException {
		// An event the service pushes unasked carries message id 0. Event 109 is followed by the
		// SMS flag and one more byte; that byte is read and dropped so the stream stays aligned
		// for the next read.
		client.expect(0, 109);
		int sms = client.read();
		client.read();
		return sms;
	}

	private static boolean wifiClientConnects() throws IOException {
		// Only a refused connection counts as "no listener". Any other IOException propagates, and
		// the socket is closed as soon as the try block ends.
		try (Socket socket = new Socket("127.0.0.1", 12330)) {
			return true;
		} catch (ConnectException e) {
			return false;
		}
	}

	/** Taps the allowed networks, lets the scan find the given networks and returns the list dialog. */
	private AlertDialog openNetworks(String... scanned) {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : scanned)
			results.add(ShadowScanResult.newInstance(ssid, "00:00:00:00:00:0" + results.size(), "", -50, 2412));
		shadowOf(wifi).setScanResults(results);
		// The picker is opened before the scan broadcast, and the looper is idled after it. This
		// way the open dialog's list is built with the scan results set on the shadow.
		tap("allowedWifiSIDS");
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		return (AlertDialog) ((ListPreferenceWIFIMultiSelect) screen.findPreference("allowedWifiSIDS")).getDialog();
	}

	private static void click(AlertDialog dialog, String entry) {
		ListView list = dialog.getListView();
		// The entry is looked up by its shown text, and its position also serves as the item id. A
		// text that is not in the list gives position -1.
		int i = entries(dialog).indexOf(entry);
		list.performItemClick(null, i, i);
	}

	private static List<Object> entries(AlertDialog dialog) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		Object[] entries = new Object[adapter.getCount()];
		for (int i = 0; i < entries.length; i++)
			entries[i] = adapter.getItem(i).toString();
		return Arrays.asList(entries);
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void serviceSwitchWalksThePermissionsAndFollowsTheService() {
		host.denyPermissions(Manifest.permission.READ_CONTACTS);
		tap("dummyStartService");
		PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS }, asked.requestedPermissions);
		assertNull(host.getNextStartedService());

		host.grantPermissions(Manifest.permission.READ_CONTACTS);
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		startSentService();
		CheckBoxPreference box = (CheckBoxPreference) screen.findPreference("dummyStartService");
		assertTrue(box.isChecked());
		assertEquals(RemotePhone.getServiceEntry(app).summary, box.getSummary());

		tap("dummyStartService");
		// A second tap asks the system to stop the service. Robolectric only records that request,
		// so the test destroys the service itself and idles before the checkbox follows.
		assertEquals(RemotePhone.class.getName(), host.getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// Nulled so tearDown does not destroy the service a second time.
		service = null;
		idle();
		assertFalse(box.isChecked());
		assertEquals(RemotePhone.getServiceEntry(app).summary, box.getSummary());
	}

	@Test
	public void wifiAccessDataPasswordPhoneNameAndResponseTime() throws Exception {
		switchServiceOn();
		assertTrue(summary("dummyWifiInfo").contains("127.0.0.1"));
		assertTrue(summary("dummyWifiInfo").contains(Preferences.getWifiPwd(app)));
		// Tapping the entry sets a password. It is read only after the tap, then must be four
		// digits and appear in the Wi-Fi info summary.
		tap("dummyWifiPwd");
		String password = Preferences.getWifiPwd(app);
		assertTrue(password.matches("[0-9]{4}"));
		assertTrue(summary("dummyWifiInfo").contains(password));

		enterText("wifiPhoneName", "Desk <1>");
		assertEquals("Desk <1>", summary("wifiPhoneName"));
		// the UPnP device now answers under the new name, escaped
		String description = new String(new URL("http://127.0.0.1:12332/description.xml").openStream().readAllBytes(),
				StandardCharsets.UTF_8);
		// The name is typed with angle brackets, so the UPnP description on port 12332 must show
		// it XML-escaped, and the device's UDN must use the uuid stored in the preferences.
		assertTrue(description, description.contains("<friendlyName>Desk &lt;1&gt;</friendlyName>"));
		assertTrue(description, description.contains("<UDN>uuid:" + prefs.getString("upnpUuid", null) + "</UDN>"));

		// The response time appears only after a measurement, so the loop polls for up to 5 s,
		// idling every 20 ms so the posted summary update can run.
		long end = System.currentTimeMillis() + 5000;
		while (summary("dummyWifiResponseTime").contains("<not available>") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(summary("dummyWifiResponseTime").matches(".*[0-9]+ms"));
	}

	@Test
	public void allowedNetworksAndSwitchesDecideWhetherAWifiClientConnects() throws Exception {
		// Bluetooth is enabled before the start, so the status line later lists Bluetooth as a
		// running listener.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		switchServiceOn();
		assertEquals(1, hello(Preferences.getWifiPwd(app)));

		// Allowing only "Cafe" while the phone is on "loopback" must end the session. readAllBytes
		// drains the stream until the service closes it, and then read returns -1.
		AlertDialog dialog = openNetworks("Cafe", "loopback");
		click(dialog, "Cafe");
		ok(dialog);
		assertEquals("Cafe", prefs.getString("allowedWifiSIDS", null));
		// the connected client is dropped and no other can connect
		client.in.readAllBytes();
		assertEquals(-1, client.read());
		assertFalse(wifiClientConnects());
		assertFalse(RemotePhone.getWifiState(app).enabled);

		dialog = openNetworks("Cafe", "loopback");
		click(dialog, "loopback");
		ok(dialog);
		// The stored names are given without quotes, but isNetworkAllowed is asked with the quoted
		// SSID form and must still match.
		assertTrue(Preferences.isNetworkAllowed(app, "\"loopback\""));
		assertTrue(wifiClientConnects());

		// Switching Wi-Fi connections off must close the listener, and switching them on must open
		// it again, with no restart of the service.
		tap("allowWifiConnections");
		assertFalse(wifiClientConnects());
		tap("allowWifiConnections");
		assertTrue(wifiClientConnects());
		// the service's status line names the listeners that run
		assertTrue(summary("dummyStartService").contains("Bluetooth"));
		tap("allowBluetoothConnections");
		assertFalse(summary("dummyStartService").contains("Bluetooth"));
	}

	@Test
	public void smsEntriesReachTheServiceCountResetAndOpenTheLog() throws Exception {
		switchServiceOn();
		assertEquals(1, hello(Preferences.getWifiPwd(app)));
		assertEquals(1, nextSmsSetting());
		tap("enableSMS");
		assertFalse(screen.findPreference("maximumSMSCount").isEnabled());
		assertFalse(screen.findPreference("dummyResetActualSMSCounter").isEnabled());
		assertEquals(0, nextSmsSetting());
		tap("enableSMS");
		assertEquals(1, nextSmsSetting());

		enterText("maximumSMSCount", "3");
		assertTrue(summary("maximumSMSCount").endsWith(": 3"));
		// With a maximum of 3, adding 2 to a zero count stays within the limit, so the call
		// returns true. The idle lets the summary show 2.
		assertTrue(Preferences.incrementSmsCount(app, 2));
		idle();
		assertTrue(summary("actualSMSCount").endsWith(": 2"));
		tap("dummyResetActualSMSCounter");
		assertTrue(summary("actualSMSCount").endsWith(": 0"));

		// The log opens only on the third tap: the first two start no activity.
		tap("actualSMSCount");
		tap("actualSMSCount");
		assertNull(host.getNextStartedActivity());
		tap("actualSMSCount");
		assertEquals(SendLog.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void autoStartWithDeviceAndHighPerformanceMode() {
		// The Bluetooth auto start entry is not on this screen at all.
		assertNull(screen.findPreference("autoStartServiceWithBluetooth"));
		tap("autoStartServiceWithDevice");
		// Only broadcasts sent after the first tap are counted. The second tap must send exactly
		// one: the disableOtherAutoStart action, carrying this package as its sender.
		int broadcasts = host.getBroadcastIntents().size();
		tap("autoStartServiceWithDevice");
		List<Intent> sent = host.getBroadcastIntents();
		assertEquals(broadcasts + 1, sent.size());
		assertEquals("talreTo.remotePhone.disableOtherAutoStart", sent.get(broadcasts).getAction());
		assertEquals(app.getPackageName(), sent.get(broadcasts).getStringExtra("senderPackageName"));

		// The mode is checked through the lock manager's log output, since the test has no other
		// view of the new lock.
		tap("useWifiHightPerformanceMode");
		// the Wi-Fi lock is made again in the new mode
		assertTrue(ShadowLog.getLogsForTag("Remote_PhoneLockManager").stream()
				.anyMatch(log -> log.msg.contains("WIFI_MODE_FULL_HIGH_PERF")));
	}

	@Test
	public void aboutInstallationLicenceAndNotificationEntries() throws Exception {
		tap("dummyInfo");
		TextView name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.aboutAppNameWithVersionTextView);
		// The about dialog shows the app name followed by the installed versionName, taken from
		// the package manager.
		assertEquals(app.getString(R.string.app_name) + " "
				+ app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, name.getText().toString());
		tap("dummyClientInstallation");
		assertEquals(ClientInstallation.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
		tap("dummyKeyLicence");
		assertEquals(ShowKeyLicenceState.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
		tap("dummyShowNotificationSettings");
		Intent settings = host.getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		// T200 without the API Ex
		assertNotNull(screen.findPreference("categoryShowKeyLicence"));
		assertNull(screen.findPreference("categoryGoToTheMarket"));
		assertNull(screen.findPreference("categoryExperimental"));
	}

	@Test
	public void dialogsOpenFromTheIntentsTheServiceSends() throws Exception {
		switchServiceOn();
		Preferences.dismissOverlayDialog();
		controller.pause();
		// A fifth digit makes the password wrong, so the hello is refused. Idling lets the service
		// queue the Preferences intent with the password dialog extras.
		assertEquals(0, hello(Preferences.getWifiPwd(app) + "9"));
		idle();
		// The screen is rebuilt from that intent. Its dialog must name the client ("Desk", from
		// WireClient's hello) and show the current password.
		controller = Robolectric.buildActivity(Preferences.class, host.getNextStartedActivity()).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.wifiPwdText)).getText().toString().contains("Desk"));
		assertEquals(Preferences.getWifiPwd(app), ((TextView) dialog.findViewById(R.id.wifiPwdPwd)).getText().toString());

		controller.pause();
		// A call request is expected to bring up the overlay permission dialog in a new screen.
		// The notification listener request that follows does the same with its own dialog title.
		RemotePhone.requestCallPermission(app, "5551234");
		controller = Robolectric.buildActivity(Preferences.class, host.getNextStartedActivity()).setup();
		assertEquals(app.getString(R.string.preferencesShowOverlayPermissionTitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		controller.pause();
		Preferences.showNotificationListenerPermissionDialog(app);
		controller = Robolectric.buildActivity(Preferences.class, host.getNextStartedActivity()).setup();
		assertEquals(app.getString(R.string.preferencesBindNotificationListenerPermissionTitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void networkListBuildsItsEntriesAndKeepsAnyExclusive() {
		// A configured network, a stored choice and scanned names all feed the list. The activity
		// is rebuilt so the new screen reads the configured network and the stored value when it
		// starts.
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(home);
		// "_-_" separates stored names, so this value holds "Old" and "Cafe". Both come back
		// checked at positions 3 and 1.
		prefs.edit().putString("allowedWifiSIDS", "Old_-_Cafe").commit();
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Preferences.class).setup();
		screen = controller.get();

		// configured, scanned and stored names, once each, sorted, "<any>" first
		AlertDialog dialog = openNetworks("Cafe", "Home", "", "a_-_b");
		// The empty SSID is dropped, and "Cafe" and "Home" appear once even though each comes from
		// two sources. The separator inside the scanned name "a_-_b" is shown as "a___b", so it
		// cannot be read back as two names.
		assertEquals(Arrays.asList("<any>", "Cafe", "Home", "Old", "a___b"), entries(dialog));
		ListView list = dialog.getListView();
		assertTrue(list.isItemChecked(1) && list.isItemChecked(3) && !list.isItemChecked(0));

		// "<any>" is exclusive. Checking it clears every name, clicking it again leaves it
		// checked, checking a name clears it, and unchecking the last name checks it again.
		click(dialog, "<any>");
		assertTrue(list.isItemChecked(0) && !list.isItemChecked(1) && !list.isItemChecked(3));
		click(dialog, "<any>");
		assertTrue(list.isItemChecked(0));
		click(dialog, "Home");
		assertTrue(list.isItemChecked(2) && !list.isItemChecked(0));
		click(dialog, "Home");
		assertTrue(list.isItemChecked(0));
		ok(dialog);
		// Saving "<any>" stores an empty string.
		assertEquals("", prefs.getString("allowedWifiSIDS", null));

		// a turn of the device keeps the choice that is not saved yet
		dialog = openNetworks("Cafe");
		click(dialog, "Cafe");
		ok(dialog);
		dialog = openNetworks("Cafe");
		// "<any>" is chosen but not saved before the activity is recreated. The recreated picker
		// must keep that choice, so pressing OK stores the empty string and not "Cafe".
		click(dialog, "<any>");
		controller.recreate();
		screen = controller.get();
		ok((AlertDialog) ((ListPreferenceWIFIMultiSelect) screen.findPreference("allowedWifiSIDS")).getDialog());
		assertEquals("", prefs.getString("allowedWifiSIDS", null));
	}
}
