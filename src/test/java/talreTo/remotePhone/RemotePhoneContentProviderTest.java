/*
 * Reads the app's content provider through the ContentResolver. It checks that the installer zip
 * is served byte-for-byte from the raw resource, with its display name, size and MIME type. It
 * also checks that the log file is served, and queried, only under a path token that was allowed
 * first; any other token gets null for both.
 */
package talreTo.remotePhone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RemotePhoneContentProviderTest {
	private Context context;
	private ContentResolver resolver;
	private String base;

	@Before
	public void setUp() {
		PhoneHost.setUp();
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		// Robolectric's pipe is a file: the provider's writer must finish before the stream is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Built from the authority string resource with a trailing slash, so file names and token
		// paths can be appended.
		base = "content://" + context.getString(R.string.app_contentProviderAuthorities) + "/";
	}

	@Test
	public void servesTheInstallerZipWithNameAndSize() throws Exception {
		Uri zip = Uri.parse(base + "CallCenter.msi.zip");
		byte[] served = resolver.openInputStream(zip).readAllBytes();
		byte[] raw;
		try (InputStream in = context.getResources().openRawResource(R.raw.callcenter_msi)) {
			raw = in.readAllBytes();
		}
		assertArrayEquals(raw, served);
		// The size column must equal the number of bytes actually served, not a separately
		// computed length.
		Cursor c = resolver.query(zip, null, null, null, null);
		c.moveToFirst();
		assertEquals("CallCenter.msi.zip", c.getString(c.getColumnIndexOrThrow("_display_name")));
		assertEquals(served.length, c.getLong(c.getColumnIndexOrThrow("_size")));
		assertEquals("application/zip", resolver.getType(zip));
		// Unzipping the served stream must give CallCenter.msi as its first entry.
		assertEquals("CallCenter.msi", new ZipInputStream(resolver.openInputStream(zip)).getNextEntry().getName());
	}

	@Test
	public void servesTheLogOnlyWithAnAllowedToken() throws Exception {
		byte[] log = "D/RemotePhone: a line\n".getBytes(StandardCharsets.UTF_8);
		// Mode 0 is MODE_PRIVATE, which replaces any earlier log.txt in the app's files directory.
		try (FileOutputStream out = context.openFileOutput("log.txt", 0)) {
			out.write(log);
		}
		RemotePhoneContentProvider.allowToken("allowed");
		Uri allowed = Uri.parse(base + "allowed/log.txt");
		assertArrayEquals(log, resolver.openInputStream(allowed).readAllBytes());
		// With "_size" as the only column asked for, the size is read at index 0.
		Cursor c = resolver.query(allowed, new String[] {"_size"}, null, null, null);
		c.moveToFirst();
		assertEquals(log.length, c.getLong(0));

		Uri other = Uri.parse(base + "other/log.txt");
		assertNull(resolver.query(other, null, null, null, null));
		assertNull(resolver.openInputStream(other));
	}
}
