/*
 * One call asks for a package's licence under a caller-chosen nonce and answers through the
 * callback rather than a return value.
 */
package com.android.vending.licensing;

import android.os.IInterface;

/**
 * Checks the licence of a package and reports the result to the callback.
 */
public interface ILicensingService extends IInterface {

	void checkLicense(long nonce, String packageName, LicenseCallback callback);
}
