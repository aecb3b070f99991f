/*
 * Performs a license check against a remote license server rather than through a binder.
 * checkLicense reads the app's version code and device identifiers, then hands them with the
 * LicenseStore to LicenseCheckThread, whose overridden start runs the whole exchange on the
 * calling thread. The request is built from the store's pending action and key, has fresh AES key
 * material appended, and is RSA-encrypted with a server certificate that must verify against the
 * app's public key. The AES-encrypted reply is decrypted, split on colons, rebuilt as a
 * pipe-separated response and passed with its signature to LicenseCallback.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import com.android.vending.licensing.Codecs;
import com.android.vending.licensing.exception.LicenseException;

public class LocalLicensingService implements ILicensingService {

    private Context context;
    private LicenseStore licenseStore;
    private PublicKey publicKey;

    public LocalLicensingService(Context context, PublicKey publicKey,
            LicenseStore licenseStore) {
        this.context = context;
        this.publicKey = publicKey;
        this.licenseStore = licenseStore;
    }

    /**
     * Returns the installed versionCode of packageName as a decimal string, or an empty string
     * when the package is not installed, so the request still has a value in that position.
     */
    static String getVersionCode(Context context, String packageName) {
        String versionCode;
        try {
            versionCode = String.valueOf(context.getPackageManager()
                    .getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Package not found.
            versionCode = "";
            Log.e("KeyLicensingLocalService", "Package not found. could not get version code.");
        }
        return versionCode;
    }

    @Override
    public void checkLicense(long nonce, String packageName, LicenseCallback callback) {
    	// All device details are read up front and passed as plain values, so LicenseCheckThread
    	// needs no Context.
    	String versionCode = getVersionCode(context, packageName);
 	    // Get device info.
    	DeviceInfo.DeviceIdentity devId = DeviceInfo.getIdentity(context);
        String deviceBrand = DeviceInfo.getBrand(context);
        String deviceSerial = DeviceInfo.getSerial(context);
        String deviceName = DeviceInfo.getName(context);
        String deviceProduct = DeviceInfo.getProduct(context);
        String deviceAttr = DeviceInfo.getAttr(context);
        String deviceExtra = DeviceInfo.getExtra(context);
        
        // LicenseCheckThread overrides start without calling super.start, so no new thread is
        // created and the callback fires before checkLicense returns.
        new LicenseCheckThread(nonce, packageName, versionCode, publicKey, devId, deviceBrand, deviceSerial,
        		deviceName, deviceProduct, deviceAttr, deviceExtra, licenseStore, callback).start();
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * Holds one license request's inputs and performs the server exchange; although it extends
     * Thread, all of its work happens in start, not run.
     */
    private static class LicenseCheckThread extends Thread {
    	private long nonce;
    	private String packageName;
    	private String versionCode;
    	private PublicKey publicKey;
    	private DeviceInfo.DeviceIdentity deviceInfo;
    	private String deviceBrand;
    	private String deviceSerial;
    	private String deviceName;
    	private String deviceProduct;
    	private String deviceAttr;
    	private String deviceExtra;
    	private String sdkVersion=Integer.toString(android.os.Build.VERSION.SDK_INT);
    	private LicenseStore.LicenseAction action;
    	private String licenseKey;
    	private LicenseCallback callback;
    	private LicenseStore store;

    	public LicenseCheckThread(long nonce, String packageName,
                String versionCode, PublicKey publicKey, DeviceInfo.DeviceIdentity deviceInfo, String deviceBrand,
                String deviceSerial, String deviceName, String deviceProduct,
                String deviceAttr, String deviceExtra, LicenseStore licenseStore,
                LicenseCallback callback) {
            super();
            this.nonce = nonce;
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.publicKey = publicKey;
            this.deviceBrand = deviceBrand;
            this.deviceInfo = deviceInfo;
            this.deviceSerial = deviceSerial;
            this.deviceName = deviceName;
            this.deviceProduct = deviceProduct;
            this.deviceAttr = deviceAttr;
            this.deviceExtra = deviceExtra;
            // The action is read once here, so later changes to the store do not affect this
            // request.
            action = licenseStore.getAction();
            // Activation requests send the raw key from the store, while Deactivate and Verify
            // send the stored license data in the same request field.
            if (action == LicenseStore.LicenseAction.Activate || action == LicenseStore.LicenseAction.ActivateWithAllowedAutoLicenceTransfer)
                licenseKey = licenseStore.getKey();
            else
                licenseKey = licenseStore.getLicenseData();
            this.callback = callback;
            store = licenseStore;
        }

		/**
		 * Returns url with an r parameter carrying the RSA-encrypted request, or null if
		 * certificate does not verify against pk or any encryption step fails.
		 */
		private static String buildSignedUrl(String url, X509Certificate certificate, PublicKey pk, String request) {

			String result;
			try {
				// Checks that the certificate was signed with the app's key before its public key
				// is used for encryption.
				certificate.verify(pk);
			} catch (InvalidKeyException e) {
				return null;
			} catch (CertificateException e) {
				return null;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
				return null;
			} catch (SignatureException e) {
				return null;
			}

	    	PublicKey publicKey = certificate.getPublicKey();

			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
				byte[] raw;

			    ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
			    // RSA with PKCS1 padding encrypts a limited amount per call, so the request is cut
			    // into chunks of the block size. Each chunk is encrypted with its own doFinal and
			    // the results are concatenated; with a block size of 100, a 250-byte request
			    // becomes chunks of 100, 100 and 50.
			    int blockSize = cipher.getBlockSize();
			    int read=0;
			    byte[] source = request.getBytes("UTF-8");
			    while (read<source.length){
			    	int length = Math.min(blockSize, source.length-read);
			    	baoStream.write(cipher.doFinal(source, read, length));
			    	read+=length;
			    }
			    raw = baoStream.toByteArray();
			    // The concatenated ciphertext is encoded by Codecs and then URL-encoded so it can
			    // travel as a query value.
			    result = url + "?r=" + URLEncoder.encode(Codecs.encode(raw));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				return null;
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return null;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			return result;
		}

        // Runs the license request synchronously on the calling thread.
        @Override
		public synchronized void start() {
            try {
                String requestType;
                switch (action) {
                case Activate:
                    requestType = "1";
                    break;
                case Deactivate:
                    requestType = "2";
                    break;
                case ActivateWithAllowedAutoLicenceTransfer:
                	requestType = "3";
                    break;
                case Verify:
                default:
                    requestType = "0";
                }

                // Fields are joined with '|' in a fixed order that the receiver reads by position.
                // For Verify with nonce 42 the string starts "0|42|", followed by the package name
                // and version code. An empty version code still leaves its separator in place.
                String request = requestType + "|" + String.valueOf(nonce) + "|" + packageName + "|"
                		+ versionCode + "|" + licenseKey + "|" + deviceInfo.primaryId + "|"
                		+ deviceInfo.secondaryId + "|" + "Android" + "|" + sdkVersion + "|" + deviceSerial + "|"
                		+ deviceName + "|" + deviceProduct + "|" + deviceBrand + "|" + deviceAttr + "|"
                		+ deviceExtra;

	    		// API 28 and later use https for both requests; earlier levels use http.
	    		String baseUrl = Build.VERSION.SDK_INT>=Build.VERSION_CODES.P ? "https" : "http";
	            String certificateUrl = baseUrl+"://www.license-server.example/sales/lic.crt";
	            String url = baseUrl+"://www.license-server.example/sales/rlic.php";
	            // The Codecs encoding of the bytes of "-1" fills the license data slot of the
	            // response passed to the callback.
	            String licenseData = Codecs.encode("-1".getBytes());

	    		BasicHttpParams parameters = new BasicHttpParams();
	    		// Connecting may take up to 3000 ms and each read up to 5000 ms before an
	    		// IOException ends the check.
	    		HttpConnectionParams.setConnectionTimeout(parameters, 3000);
	    		HttpConnectionParams.setSoTimeout(parameters, 5000);
	    	    HttpClient httpclient = new DefaultHttpClient(parameters);
	    	    ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    	    String response = null;
	    	    // 257 is the result reported whenever the exchange fails before a result code is
	    	    // parsed, paired with a null response and signature.
	    	    int result = 257;
	    	    String signatureString = null;;
	    	    try {
	    			SecureRandom random = new SecureRandom();
	    			// A fresh 256-bit AES key and random IV are made for every check and sent
	    			// inside the encrypted request, and the reply is decrypted with that same key
	    			// and IV.
	    			KeyGenerator generator = KeyGenerator.getInstance("AES");
	    			generator.init(random);
	    			generator.init(256);
	    			SecretKey key = generator.generateKey();
	    			byte[] encodedKey = key.getEncoded();

	    			// generate a random IV
	    			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    			byte[] iv = new byte[cipher.getBlockSize()];
	    			random.nextBytes(iv);
	    			// The cipher is set up for decryption only; it is used on the server's reply
	    			// and never on the outgoing request.
	    			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

	    			// Appending the IV and key after the existing fields keeps the positional
	    			// layout of the request unchanged.
	    			String signedRequest = request + "|" + Codecs.encode(iv) + "|" + Codecs.encode(encodedKey);

	    			String licenseResponse = null;
	    			// A certificate cached in the store is tried first, so it is downloaded only
	    			// when needed.
	    			X509Certificate certificate = store.getCertificate();
	    			if (certificate!=null){
	    				String signedUrl = buildSignedUrl(url, certificate, publicKey, signedRequest);
	    				if (signedUrl!=null){
	    					HttpGet get = new HttpGet(signedUrl);
	    			    	licenseResponse = httpclient.execute(get, responseHandler);
	    			    	// A reply of "WRONGCERT" is not decrypted; it clears licenseResponse
	    			    	// so the download path below runs.
	    			    	if (!"WRONGCERT".equals(licenseResponse)){
	        					byte[] raw = Codecs.decode(licenseResponse);
	    		    			raw = cipher.doFinal(raw);
	    		    			licenseResponse = new String(raw, "UTF8");
	    	    			}
	    			    	else
	    			    		licenseResponse = null;
	    				}
	    			}

	    			// Reached when there is no cached certificate, when it fails verification, or
	    			// when the server answered WRONGCERT. The certificate is then fetched from
	    			// certificateUrl, parsed as X.509 and stored for later checks, and the request
	    			// is encrypted with it and sent again.
	    			if (licenseResponse == null){
	    		    	HttpGet get = new HttpGet(certificateUrl);
	    		        String result_str = httpclient.execute(get, responseHandler);
	    		    	try {
	    		    	    CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    		    	    InputStream certstream = new ByteArrayInputStream(result_str.getBytes());
	    		    	    certificate = (X509Certificate) cf.generateCertificate(certstream);
	    	    		} catch (CertificateException  e){
	    	    			callback.onLicenseResult(257, null, null);
	    	    		}
	    		    	store.setCertificate(certificate);
	    		    	String signedUrl = buildSignedUrl(url, certificate, publicKey, signedRequest);
	    		    	if (signedUrl!=null){
	    		    		HttpGet rlic = new HttpGet(signedUrl);
	    		    		String result_rlic = httpclient.execute(rlic, responseHandler);
	    		    		byte[] raw = Codecs.decode(result_rlic);
	    		    		raw = cipher.doFinal(raw);
	    		    		licenseResponse = new String(raw, "UTF8");
	    		    	}
	    		    	else
	    		    		callback.onLicenseResult(257, null, null);
	    		    }

	    			// The decrypted reply is expected as four colon-separated parts: result code,
	    			// response data, extra data and signature.
	    			TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
	    			splitter.setString(licenseResponse);
	    			Iterator<String> it = splitter.iterator();

	    			if (!it.hasNext())
	    				callback.onLicenseResult(257, null, null);
	    			String resultCode = it.next();
	    			// A non-numeric result code throws NumberFormatException, which is reported
	    			// below with result 257.
	    			result = Integer.parseInt(resultCode);

	    			if (!it.hasNext())
	    				callback.onLicenseResult(257, null, null);
	    			String responseData = it.next();

	    			if (!it.hasNext())
	    				callback.onLicenseResult(257, null, null);
	    			String responseExtra = it.next();

	    			if (!it.hasNext())
	    				callback.onLicenseResult(257, null, null);
	    			signatureString = it.next();

	    		    // Rebuilds the pipe-separated form for the callback from the request's nonce,
	    		    // package and version plus the server's data. For nonce 42, a reply
	    		    // "0:abc:def:sig" yields "0|42|<package>|<version>|<licenseData>|abc:def" with
	    		    // signature "sig".
	    		    response = resultCode + "|" + String.valueOf(nonce) + "|" + packageName + "|"
	                		+ versionCode + "|" + licenseData + "|" + responseData + ":" + responseExtra;

	    		} catch (ClientProtocolException e){
	    			callback.onLicenseResult(257, null, null);
				} catch (IOException e) {
					callback.onLicenseResult(257, null, null);
				} catch (NumberFormatException e){
					callback.onLicenseResult(257, null, null);
				} catch (NoSuchPaddingException e) {
					callback.onLicenseResult(257, null, null);
				} catch (InvalidKeyException e) {
					callback.onLicenseResult(257, null, null);
				} catch (InvalidAlgorithmParameterException e) {
					callback.onLicenseResult(257, null, null);
				} catch (LicenseException e) {
					callback.onLicenseResult(257, null, null);
				} catch (IllegalBlockSizeException e) {
					callback.onLicenseResult(257, null, null);
				} catch (BadPaddingException e) {
					callback.onLicenseResult(257, null, null);
				} catch (NoSuchAlgorithmException e) {
					callback.onLicenseResult(257, null, null);
				}
	    		// The client is shut down after both success and caught failures. The callback
	    		// then receives the parsed result, or the initial 257 with a null response and
	    		// signature.
	    		httpclient.getConnectionManager().shutdown();
	        	callback.onLicenseResult(result, response, signatureString);
    		} catch (RemoteException e) {
    			e.printStackTrace();
    			throw new RuntimeException(e);
    		}
	    }
	}
}
