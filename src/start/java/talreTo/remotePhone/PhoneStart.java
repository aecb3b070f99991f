package talreTo.remotePhone;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the app under Robolectric as a phone does, presses Start on the
 * launcher screen and does the host's part, creating the RemotePhone service that the app starts
 * and destroying it when the app stops it, with the main looper turning. Runs until Ctrl-C, or for
 * the number of seconds given. No test: its name is outside surefire's default includes.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

	public static void main(String[] args) {
		System.setProperty("start.seconds", args.length > 0 ? args[0] : "0");
		Result result = JUnitCore.runClasses(PhoneStart.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		PhoneHost.setUp();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		RemotePhoneController screen = Robolectric.buildActivity(RemotePhoneController.class).setup().get();
		screen.findViewById(R.id.startRemoteTelephone).performClick();

		long seconds = Long.parseLong(System.getProperty("start.seconds"));
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		ServiceController<RemotePhone> service = null;
		String shown = null;
		while (System.currentTimeMillis() < end) {
			Intent started = host.getNextStartedService();
			if (started != null && service == null
					&& RemotePhone.class.getName().equals(started.getComponent().getClassName())) {
				service = Robolectric.buildService(RemotePhone.class, started).create().startCommand(0, 1);
				System.out.println("RemotePhone started: control connection on TCP port 12330 (127.0.0.1);"
						+ " data connection on port 12331 once a client has said hello");
			}
			if (service != null && (host.getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
				service.destroy();
				service = null;
				System.out.println("RemotePhone stopped");
			}
			shadowOf(Looper.getMainLooper()).idle();
			String now = "Status: " + RemotePhone.getServiceEntry(app).summary
					+ " | Wi-Fi password: " + Preferences.getWifiPwd(app);
			if (!now.equals(shown)) {
				shown = now;
				System.out.println(now);
			}
			Thread.sleep(50);
		}
		if (service != null)
			service.destroy();
	}
}
