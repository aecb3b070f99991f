/*
 * Collects the values that identify this device to the licence server. The primary id comes from
 * the secure settings' ANDROID_ID and every other value from a Build constant, so the Context
 * argument is read only by getIdentity; getAttr returns the model and getExtra the manufacturer.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The device's own values that identify it to the licence server.
 */
public class DeviceInfo {

	/**
	 * Both ids are fixed when getIdentity builds the pair and never change afterwards.
	 */
	public static class DeviceIdentity {
		public final String primaryId;
		public final String secondaryId;

		DeviceIdentity(String primaryId, String secondaryId) {
			this.primaryId = primaryId;
			this.secondaryId = secondaryId;
		}
	}

	public static DeviceIdentity getIdentity(Context context) {
		return new DeviceIdentity(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
				Build.FINGERPRINT);
	}

	public static String getBrand(Context context) {
		return Build.BRAND;
	}

	public static String getSerial(Context context) {
		return Build.SERIAL;
	}

	public static String getName(Context context) {
		return Build.DEVICE;
	}

	public static String getProduct(Context context) {
		return Build.PRODUCT;
	}

	public static String getAttr(Context context) {
		return Build.MODEL;
	}

	public static String getExtra(Context context) {
		return Build.MANUFACTURER;
	}
}
