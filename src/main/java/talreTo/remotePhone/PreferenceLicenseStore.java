/*
 * Keeps the licence state in the app's default shared preferences, under keys that begin with
 * "licence". setKey and setAction record what the user asked for. setResponse records a verified
 * server answer and resets the retry count, while setFailedCheck records a code and counts one
 * more retry. The getters give defaults when nothing is stored: null key and data, action Verify,
 * not activated, 0 for times and retries, and -1 for the response code.
 */
package talreTo.remotePhone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.vending.licensing.Codecs;
import com.android.vending.licensing.LicenseStore;
import com.android.vending.licensing.exception.LicenseException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The licence state kept in the app's preferences: the entered key, the licence server's
 * certificate, the requested action and the outcome of the last check.
 */
class PreferenceLicenseStore implements LicenseStore {

	/**
	 * The default preferences are shared with the rest of the app; RemotePhone keeps its UPnP uuid
	 * in the same file.
	 */
	private final SharedPreferences preferences;

	PreferenceLicenseStore(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setKey(String key) {
		// commit writes synchronously, so a LicenceRequest started right after this call reads the
		// new value.
		preferences.edit().putString("licenceKey", key).commit();
	}

	public String getKey() {
		return preferences.getString("licenceKey", null);
	}

	public void setCertificate(X509Certificate certificate) {
		try {
			// The certificate is stored as its DER encoding in Base64 text.
			preferences.edit().putString("licenceCertificate", Codecs.encode(certificate.getEncoded())).commit();
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The stored certificate, or null when none is stored yet, so that a new one is fetched. */
	public X509Certificate getCertificate() {
		String certificate = preferences.getString("licenceCertificate", null);
		if (certificate == null)
			return null;
		try {
			// Text that fails to decode or parse returns null, exactly as if nothing were stored.
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Codecs.decode(certificate)));
		} catch (CertificateException | LicenseException e) {
			return null;
		}
	}

	void setAction(LicenseAction action) {
		preferences.edit().putString("licenceAction", action.name()).commit();
	}

	public LicenseAction getAction() {
		// With nothing stored the action is Verify; a stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		return LicenseAction.valueOf(preferences.getString("licenceAction", LicenseAction.Verify.name()));
	}

	/** Activated, and the time the server last gave as its validity has not passed. */
	public boolean isValid() {
		// validUntil defaults to 0, so a licence is never valid before the first verified answer.
		return isActivated() && System.currentTimeMillis() < getValidUntil();
	}

	public long getValidUntil() {
		return preferences.getLong("licenceValidUntil", 0L);
	}

	public boolean isActivated() {
		return preferences.getBoolean("licenceActivated", false);
	}

	public long getLastChecked() {
		return preferences.getLong("licenceLastChecked", 0L);
	}

	/** Checks that failed to reach the licence server since its last answer. */
	public int getRetryCount() {
		return preferences.getInt("licenceRetryCount", 0);
	}

	public int getResponseCode() {
		return preferences.getInt("licenceResponseCode", -1);
	}

	/** The key the server activated for this device, sent with Verify and Deactivate. */
	public String getLicenseData() {
		return preferences.getString("licenceData", null);
	}

	/** Records a verified answer of the licence server. */
	void setResponse(int responseCode, String licenseData, long validUntil, boolean activated) {
		// All six values go into one commit so they change together; the check time is the time of
		// recording, not a time sent by the server.
		preferences.edit().putInt("licenceResponseCode", responseCode).putString("licenceData", licenseData)
				.putLong("licenceValidUntil", validUntil).putBoolean("licenceActivated", activated)
				.putLong("licenceLastChecked", System.currentTimeMillis()).putInt("licenceRetryCount", 0).commit();
	}

	/** Records a check that got no verified answer; the licence state stays as it was. */
	void setFailedCheck(int responseCode) {
		// The count is read and then written back, so a retry count of 2 becomes 3; validUntil and
		// activation are untouched.
		preferences.edit().putInt("licenceResponseCode", responseCode)
				.putInt("licenceRetryCount", getRetryCount() + 1).commit();
	}
}
