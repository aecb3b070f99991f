/*
 * Shows ClientInstallation while the service is stopped and checks the two servers the screen
 * runs: an HTTP setup server on the port in the displayed URL, and UPnP discovery on UDP port
 * 1900. It uses the get and search helpers from remotephone.upnp.UpnpDeviceTest to make the
 * requests. Pausing the screen must stop both servers and free their ports, and a fresh screen
 * then shows the Wi-Fi label.
 */
package talreTo.remotePhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static remotephone.upnp.UpnpDeviceTest.get;
import static remotephone.upnp.UpnpDeviceTest.search;

import android.content.Context;
import android.widget.TextView;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpnpPhoneDeviceTest {

	Context app;

	@Before
	public void setUp() {
		PhoneHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * SetupView holds either the setup URL or the Wi-Fi label in angle brackets.
	 */
	static String text(ClientInstallation screen) {
		return ((TextView) screen.findViewById(R.id.SetupView)).getText().toString();
	}

	@Test
	public void clientInstallationServesSetupPageAndDiscoveryWhileShown() throws Exception {
		ActivityController<ClientInstallation> screen = Robolectric.buildActivity(ClientInstallation.class).setup();
		String url = text(screen.get());
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/setup"));
		int port = URI.create(url).getPort();

		// The expected installer is the first entry of the raw callcenter_msi zip.
		ZipInputStream zip = new ZipInputStream(app.getResources().openRawResource(R.raw.callcenter_msi));
		zip.getNextEntry();
		// ISO-8859-1 maps each byte to exactly one char, so the binary body can be compared as a
		// string.
		String msi = new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1);
		String setup = get(port, "/setup");
		assertTrue(setup.contains("\r\nContent-Disposition: attachment; filename=CallCenter.msi\r\n"));
		assertTrue(setup.endsWith("\r\n\r\n" + msi));
		String page = new String(app.getResources().openRawResource(R.raw.remotephone).readAllBytes(), StandardCharsets.ISO_8859_1);
		assertTrue(get(port, "/RemotePhoneCall.html").endsWith("\r\n\r\n" + page));
		// The installer is served only under /setup, with an attachment name, and not under its
		// own file name.
		assertTrue(get(port, "/CallCenter.msi").startsWith("HTTP/1.1 404 "));

		// discovery finds the device's description
		List<String> replies = search(1900, "urn:schemas-upnp-org:device:JustRemotePhoneServer:1");
		assertEquals(1, replies.size());
		// The (?s) flag lets .* span line breaks, so the replacement keeps only the LOCATION
		// header's value.
		URI location = URI.create(replies.get(0).replaceAll("(?s).*\r\nLOCATION: (\\S+)\r\n.*", "$1"));
		assertEquals("127.0.0.1", location.getHost());
		assertTrue(get(location.getPort(), location.getPath()).startsWith("HTTP/1.1 200 "));

		// with the service stopped, leaving the screen stops the device and frees both ports
		screen.pause();
		// Once paused, the service reports no setup URL.
		assertNull(RemotePhone.getSetupUrl(app));
		// Binding each port again throws if the port is still in use, so these lines check that
		// both were released.
		new ServerSocket(port).close();
		new DatagramSocket(1900).close();
		// a screen opened now shows the Wi-Fi label in place of the URL
		ClientInstallation again = Robolectric.buildActivity(ClientInstallation.class).create().get();
		// The new screen is created but not resumed.
		assertEquals("<" + RemotePhone.getWifiState(app).text + ">", text(again));
	}
}
