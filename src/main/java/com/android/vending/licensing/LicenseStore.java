/*
 * Declares the persisted licensing state a check reads and updates: the key, license data, server
 * certificate, validity and check times, and the pending action chosen from LicenseAction.
 */
package com.android.vending.licensing;

import java.security.cert.X509Certificate;

public interface LicenseStore extends ServiceInterface{

	void setKey(String key);

	void setCertificate(X509Certificate certificate);

	boolean isValid();

	X509Certificate getCertificate();

	long getValidUntil();

	boolean isActivated();

	long getLastChecked();

	public LicenseAction getAction();

	String getKey();

	int getRetryCount();

	int getResponseCode();

	String getLicenseData();

	public enum LicenseAction
    {
        Activate,
        Deactivate,
        Verify,
        ActivateWithAllowedAutoLicenceTransfer
    }

}
