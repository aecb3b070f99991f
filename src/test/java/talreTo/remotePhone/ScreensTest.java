/*
 * Drives the app's three screens under Robolectric with the real manifest and resources, clicks
 * each one's main button, and checks what the click causes. Before each test, setUp calls
 * PhoneHost.setUp, keeps the application, and keeps its ShadowApplication. That shadow records
 * every service start, service stop and activity start as an intent, and each test takes these
 * intents off its queues in the order the screen sent them. Robolectric starts no real service and
 * no real target activity, so each test asserts on the captured intents and drives the service by
 * hand.
 */
package talreTo.remotePhone;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens from the real manifest and resources, each pressing its main control. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Application app;
	/**
	 * Each getNextStartedService, getNextStoppedService or getNextStartedActivity call removes one
	 * intent from the shadow's queue, so the order of the asserts must follow the order of the
	 * clicks.
	 */
	private ShadowApplication host;

	@Before
	public void setUp() {
		PhoneHost.setUp();
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(app);
		// Robolectric's pipe is a file: the provider's writer must finish before the stream is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * A share goes out wrapped in a chooser. Asserting the chooser action first makes a direct
	 * intent fail the test here, rather than surface later as a missing extra.
	 */
	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
	}

	@Test
	public void controllerStartsAndStopsTheServiceAndOpensSettings() {
		// setup() runs the activity through create, start and resume, so its views are inflated
		// and its click listeners are set before any performClick.
		RemotePhoneController screen = Robolectric.buildActivity(RemotePhoneController.class).setup().get();
		screen.findViewById(R.id.startRemoteTelephone).performClick();
		Intent started = host.getNextStartedService();
		assertEquals(new ComponentName(app, RemotePhone.class), started.getComponent());
		// The click only records the start intent, so the test builds the service from that same
		// intent and calls onStartCommand with flags 0 and startId 1. After that the service's
		// entry must report selected.
		ServiceController<RemotePhone> service = Robolectric.buildService(RemotePhone.class, started).create().startCommand(0, 1);
		assertTrue(RemotePhone.getServiceEntry(app).selected);

		screen.findViewById(R.id.stopRemoteTelephone).performClick();
		assertEquals(new ComponentName(app, RemotePhone.class), host.getNextStoppedService().getComponent());
		// Stopping is also only recorded, so destroy() runs onDestroy. That call is what must
		// clear the selected flag.
		service.destroy();
		assertFalse(RemotePhone.getServiceEntry(app).selected);

		screen.findViewById(R.id.buttonActivateKey).performClick();
		// On this screen the buttonActivateKey id leads to Preferences, which is checked by class
		// name.
		assertEquals(Preferences.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sendLogWritesTheLogAndSharesItThroughTheProvider() throws Exception {
		// The line is logged before the screen exists, so the written log must include earlier log
		// output, in the "D/tag: message" form.
		Log.d("RemotePhone", "line before the log is sent");
		SendLog screen = Robolectric.buildActivity(SendLog.class).setup().get();
		screen.findViewById(R.id.buttonSendLog).performClick();

		// log.txt is read straight from the app's files directory to get the bytes that the shared
		// URI must reproduce.
		byte[] written = Files.readAllBytes(new File(app.getFilesDir(), "log.txt").toPath());
		assertTrue(new String(written, StandardCharsets.UTF_8).contains("D/RemotePhone: line before the log is sent"));
		Intent mail = chosen(host.getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		// The shared content URI must resolve through the content resolver to exactly the bytes of
		// log.txt.
		assertArrayEquals(written, app.getContentResolver().openInputStream(log).readAllBytes());
	}

	@Test
	public void clientInstallationSharesTheInstallerZip() {
		ActivityController<ClientInstallation> controller = Robolectric.buildActivity(ClientInstallation.class).setup();
		controller.get().findViewById(R.id.buttonActivateKey).performClick();
		controller.pause(); // stops the setup server that the shown screen runs

		Intent share = chosen(host.getNextStartedActivity());
		Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		assertEquals("content://" + app.getString(R.string.app_contentProviderAuthorities) + "/CallCenter.msi.zip", zip.toString());
		// The read grant lets the app picked in the chooser open the content URI.
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// the manifest's provider serves it
		assertTrue(app.getContentResolver().query(zip, null, null, null, null).moveToFirst());
	}
}
