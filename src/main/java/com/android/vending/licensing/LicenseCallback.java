/*
 * Single callback through which one licence check hands back its response code, its signed data
 * and the signature over that data.
 */
package com.android.vending.licensing;

import android.os.RemoteException;

/**
 * Receives the licence server's result: its response code, the signed response and its signature.
 */
public interface LicenseCallback {

	void onLicenseResult(int responseCode, String signedData, String signature) throws RemoteException;
}
