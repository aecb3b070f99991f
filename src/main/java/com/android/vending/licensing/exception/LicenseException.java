/*
 * Checked failure that keeps the underlying error as its cause, such as a Base64 error from
 * Codecs.
 */
package com.android.vending.licensing.exception;

/**
 * Thrown when licence data cannot be read.
 */
public class LicenseException extends Exception {

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
