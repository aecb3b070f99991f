/*
 * Runs one licence check on its own thread and applies the result on the main thread. run passes
 * the store, the public key and a fresh random nonce to LocalLicensingService, which answers
 * through onLicenseResult. Only the first answer is kept, and it is posted to the main looper.
 * There applyResult checks the signed response against the store's certificate and this request's
 * nonce and package, then records either a verified answer or a failed check in the store and
 * copies the outcome into Preferences' static licence fields before refreshing the screens.
 */
package talreTo.remotePhone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.licensing.Codecs;
import com.android.vending.licensing.LicenseCallback;
import com.android.vending.licensing.LicenseStore;
import com.android.vending.licensing.LocalLicensingService;
import com.android.vending.licensing.exception.LicenseException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

/**
 * One check of the licence server for the action and key recorded in the store. The check runs on
 * this thread; its result becomes Preferences' licence fields on the main thread.
 */
class LicenceRequest extends Thread implements LicenseCallback {

	/*
	 * PLACEHOLDER for the licence vendor's public key (X.509, Base64), which the licence server's
	 * certificate must be signed with. This key was generated for this build and its private key
	 * was discarded, so no certificate verifies against it and no licence check can pass. The
	 * vendor's own public key goes here.
	 */
	private static final PublicKey PUBLIC_KEY = decodePublicKey(
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo5V0Kr6wiXS9VqDNzPawQWkmm6mchI/CHztdkNdf3G6SN8nEps10gd2ZP2XqIiPyXoS+vL1ivgYzopJWFNubFQi/Q2RyyuPOsfWrDoz3JBK9AAsu4YgzaXHAjznBMOLcGoKFUWyVg3SZqaIA+tqKlKzkVivEeMjZEP21JIQi3PUgHWq/xkh8yRCjbXezvc3OAziPnCM9teCUnPrVhpGkR99IXmj4A9TNxTh2JqbPjG4IApWFOe45beM4tLznOyHPfjuC4MKGo7nSHSt2koVJAyvDascRH36ZjbwdrNq+P5yVXniVlyX3F/aima2qgu4OIJBj3zgaCoOJcR1w/xnviwIDAQAB");

	private final Context context;
	private final PreferenceLicenseStore store;
	private final LicenseStore.LicenseAction action;
	/**
	 * A new nonce for each request; verifiedResponse accepts only a response that repeats it, so
	 * an answer to an older request is refused.
	 */
	private final long nonce = new SecureRandom().nextLong();
	/**
	 * Guarded by the synchronized onLicenseResult; it is set once and never cleared, so one
	 * LicenceRequest applies at most one result.
	 */
	private boolean reported;

	LicenceRequest(Context context, PreferenceLicenseStore store, LicenseStore.LicenseAction action) {
		this.context = context;
		this.store = store;
		this.action = action;
	}

	private static PublicKey decodePublicKey(String key) {
		try {
			// The text is Base64-decoded and read as an X.509 SubjectPublicKeyInfo RSA key. A
			// failure here is thrown during class initialisation, so the class cannot be used at
			// all.
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Codecs.decode(key)));
		} catch (GeneralSecurityException | LicenseException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void run() {
		// checkLicense runs on this thread, so a slow server blocks only this thread and not the
		// caller of start.
		new LocalLicensingService(context, PUBLIC_KEY, store).checkLicense(nonce, context.getPackageName(), this);
	}

	// LocalLicensingService reports a failed check twice (in its catch and after it); the first report counts.
	@Override
	public synchronized void onLicenseResult(final int responseCode, final String signedData, final String signature) {
		if (reported)
			return;
		reported = true;
		// Preferences' static fields and the screen refresh are touched only on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				applyResult(responseCode, signedData, signature);
			}
		});
	}

	private void applyResult(int responseCode, String signedData, String signature) {
		String[] response = verifiedResponse(signedData, signature);
		if (response == null) {
			// No verified answer from the licence server: the network error 257.
			store.setFailedCheck(257);
			Preferences.licenseNetworkState = 1;
			Preferences.licenseKeyState = -1;
			Preferences.errorCode = 257;
		} else {
			// Code 0 means the action took effect; 1 (key not valid), 2 (maximum devices for the key)
			// and 3 (licence transfer failed) leave the device without a licence.
			boolean activated = responseCode == 0 && action != LicenseStore.LicenseAction.Deactivate;
			// Verify sends the licence data the server activated before, while the other actions
			// use the key that was just entered.
			String licensedKey = action == LicenseStore.LicenseAction.Verify ? store.getLicenseData() : store.getKey();
			// Example: "0|123|pkg|5|data|2:9000" splits into seven fields, so the device number is
			// 2 and validUntil is 9000. A successful Deactivate stores activated false and null
			// licence data.
			store.setResponse(responseCode, activated ? licensedKey : null, Long.parseLong(response[6]), activated);
			Preferences.deviceNumber = Long.parseLong(response[5]);
			Preferences.licenseNetworkState = 0;
			Preferences.licenseKeyState = responseCode;
			Preferences.errorCode = responseCode;
		}
		// 2 means activated and still valid, 1 means activated but past validUntil, and 3 means
		// not activated. After a failed check the activation is unchanged, so this reflects the
		// last verified answer.
		Preferences.licenseAllowedState = store.isActivated() ? (store.isValid() ? 2 : 1) : 3;
		Preferences.licenseData = store.getKey();
		ShowKeyLicenceState.requestRefresh();
		Preferences.refreshServiceState(context);
	}

	/**
	 * The fields of "code|nonce|package|version|data|deviceNumber:validUntil", or null unless the
	 * signature verifies with the server certificate that PUBLIC_KEY signed and the response answers
	 * this request.
	 */
	private String[] verifiedResponse(String signedData, String signature) {
		if (signedData == null)
			return null;
		X509Certificate certificate = store.getCertificate();
		try {
			// The stored certificate must be signed by PUBLIC_KEY, and then its own key must
			// verify the signature over the UTF-8 bytes of signedData; any failure along the way
			// returns null.
			certificate.verify(PUBLIC_KEY);
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(certificate.getPublicKey());
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (!verifier.verify(Codecs.decode(signature)))
				return null;
		} catch (GeneralSecurityException | LicenseException e) {
			return null;
		}
		// Splitting on both '|' and ':' yields seven fields, so a field that itself contains
		// either character changes the count and rejects the response.
		String[] fields = signedData.split("[|:]");
		if (fields.length != 7 || !fields[1].equals(Long.toString(nonce)) || !fields[2].equals(context.getPackageName()))
			return null;
		return fields;
	}
}
