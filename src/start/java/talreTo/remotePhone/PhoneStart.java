/*
 * Runs the app under Robolectric as a long-lived JUnit test launched from main. Arguments travel
 * in system properties, which run reads before setting up the host, loading data rows and pressing
 * Start. It then polls every 50 ms: each pass creates or destroys the RemotePhone service as the
 * app asks and inserts lines typed on standard input. It also reports sent SMS through radio,
 * turns the main looper and prints the status when it changes. A reader thread feeds typed lines
 * through a queue, so only the loop thread touches the app.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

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
import org.robolectric.shadows.ShadowSmsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the app under Robolectric as a phone does, presses Start on the
 * launcher screen and does the host's part, creating the RemotePhone service that the app starts
 * and destroying it when the app stops it, with the main looper turning. Runs until Ctrl-C, or for
 * the number of seconds given. No test: its name is outside surefire's default includes.
 * The phone's data: the rows of the file given (one per line, see insertRow) go into the phone's
 * providers before Start is pressed, and each line typed on standard input while it runs.
 * The radio is a stand-in (see radio): every SMS part that the app hands to SmsManager is reported
 * sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

	public static void main(String[] args) {
		// JUnitCore builds the class itself, so arguments reach run only through system
		// properties. The first is the seconds to run (0 for no limit), the second a data file
		// path (empty for none).
		System.setProperty("start.seconds", args.length > 0 ? args[0] : "0");
		System.setProperty("start.data", args.length > 1 ? args[1] : "");
		Result result = JUnitCore.runClasses(PhoneStart.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// Exits with status 1 on any failure, including an exception thrown inside run.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		PhoneHost.setUp();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		String data = System.getProperty("start.data");
		// An empty start.data means no file. With a path, a missing file makes readAllLines throw,
		// and run fails before Start is pressed.
		if (!data.isEmpty()) {
			for (String line : Files.readAllLines(Paths.get(data)))
				insertRow(app, line);
		}
		// Hands lines from the input thread to the loop, so rows are inserted on the loop's thread
		// between looper turns.
		final BlockingQueue<String> typed = new LinkedBlockingQueue<>();
		Thread input = new Thread(() -> {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					typed.add(line);
			} catch (IOException e) {
				System.err.println("Standard input: " + e);
			}
		}, "PhoneStart input");
		// A daemon thread, so a readLine blocked on the terminal does not keep the JVM alive after
		// run returns.
		input.setDaemon(true);
		input.start();
		// setup() takes the activity through create, start and resume before the click, so its
		// views exist and the click reaches a resumed activity.
		RemotePhoneController screen = Robolectric.buildActivity(RemotePhoneController.class).setup().get();
		screen.findViewById(R.id.startRemoteTelephone).performClick();

		long seconds = Long.parseLong(System.getProperty("start.seconds"));
		// For example, 30 seconds gives an end 30,000 ms from now. A value of 0 or less gives
		// Long.MAX_VALUE, so the loop then only ends when the process is stopped.
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		ServiceController<RemotePhone> service = null;
		String shown = null;
		while (System.currentTimeMillis() < end) {
			// Each pass consumes one recorded start. A RemotePhone start becomes a service only
			// when none is running; any other intent, or a second start of a running service, is
			// consumed and dropped.
			Intent started = host.getNextStartedService();
			if (started != null && service == null
					&& RemotePhone.class.getName().equals(started.getComponent().getClassName())) {
				// create runs onCreate, then startCommand delivers onStartCommand with flags 0 and
				// start id 1.
				service = Robolectric.buildService(RemotePhone.class, started).create().startCommand(0, 1);
				System.out.println("RemotePhone started: control connection on TCP port 12330 (127.0.0.1);"
						+ " data connection on port 12331 once a client has said hello");
			}
			// Either stop path counts: a recorded stopService call (any recorded stop is taken as
			// this one) or the service's own stopSelf. Clearing service lets a later start build a
			// fresh instance.
			if (service != null && (host.getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
				service.destroy();
				service = null;
				System.out.println("RemotePhone stopped");
			}
			for (String line = typed.poll(); line != null; line = typed.poll())
				insertRow(app, line);
			// Fires the sent PendingIntents before idle, so whatever they post is handled by the
			// idle just below in the same pass.
			radio();
			// idle runs every task already due on the paused main looper; callbacks, broadcasts
			// and service work the app posts only run here.
			shadowOf(Looper.getMainLooper()).idle();
			String now = "Status: " + RemotePhone.getServiceEntry(app).summary
					+ " | Wi-Fi password: " + Preferences.getWifiPwd(app);
			// Prints only on change, so a status that stays the same over many 50 ms passes
			// appears once.
			if (!now.equals(shown)) {
				shown = now;
				System.out.println(now);
			}
			// About 20 passes a second, which also bounds how fast typed rows and SMS reports are
			// handled.
			Thread.sleep(50);
		}
		// Destroys a service still running at the time limit, so its onDestroy runs before main
		// exits.
		if (service != null)
			service.destroy();
	}

	/**
	 * Inserts one row through the app's ContentResolver. The line is a content URI and then
	 * column=value pairs, separated by spaces; "\ " is a space inside a value. Each value is given
	 * as text. Blank lines and lines that start with # are passed over.
	 */
	static void insertRow(Context context, String line) {
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#"))
			return;
		try {
			// The lookbehind splits on runs of spaces not preceded by a backslash. A line "URI
			// address=5551 body=hi\ there" gives three words, and the replace below turns the body
			// into "hi there".
			String[] words = line.split("(?<!\\\\) +");
			ContentValues values = new ContentValues();
			for (int i = 1; i < words.length; i++) {
				// A word without = gives -1, and substring(0, -1) throws
				// StringIndexOutOfBoundsException, which the catch reports as Not inserted. In
				// a=b=c only the first = splits, so the value is b=c.
				int equals = words[i].indexOf('=');
				values.put(words[i].substring(0, equals), words[i].substring(equals + 1).replace("\\ ", " "));
			}
			System.out.println("Inserted " + context.getContentResolver().insert(Uri.parse(words[0]), values));
		} catch (RuntimeException e) {
			System.out.println("Not inserted: " + line + ": " + e);
		}
	}

	/**
	 * Stand-in for the phone's radio, which reports each SMS part as sent: fires the sent
	 * PendingIntents of the message that the app last gave each SmsManager (as Robolectric records
	 * it) with Activity.RESULT_OK, once.
	 */
	private static void radio() throws PendingIntent.CanceledException {
		// Checks both the default manager and the one for subscription 5, whichever the app sent
		// through.
		for (SmsManager manager : new SmsManager[] { SmsManager.getDefault(), SmsManager.getSmsManagerForSubscriptionId(5) }) {
			ShadowSmsManager sms = shadowOf(manager);
			ShadowSmsManager.TextMultipartParams message = sms.getLastSentMultipartTextMessageParams();
			if (message != null) {
				for (PendingIntent sent : message.getSentIntents())
					sent.send(Activity.RESULT_OK);
				// Clearing the record keeps the next pass from firing the same intents a second
				// time.
				sms.clearLastSentMultipartTextMessageParams();
			}
		}
	}
}
