package com.android.vending.licensing;

/**
 * Common type of the licensing service's parts; LicenseStore extends it.
 */
public interface ServiceInterface {
}
