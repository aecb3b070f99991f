/*
 * Converts licence data between bytes and Base64 text. Encoding gives one unwrapped line, and
 * decoding turns malformed text into a checked LicenseException.
 */
package com.android.vending.licensing;

import android.util.Base64;

import com.android.vending.licensing.exception.LicenseException;

/**
 * Base64 coding of the licence request and response.
 */
public class Codecs {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) throws LicenseException {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new LicenseException("bad base64 text", e);
		}
	}
}
