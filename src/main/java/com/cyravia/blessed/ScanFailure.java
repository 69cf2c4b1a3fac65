/*
 * Turns a scan error code into a constant by position: code 2 gives
 * APPLICATION_REGISTRATION_FAILED, while 0 or 7 fall back to INTERNAL_ERROR.
 */
package com.cyravia.blessed;

/** ScanCallback error codes 1 to 6, in order. */
public enum ScanFailure {
    ALREADY_STARTED, APPLICATION_REGISTRATION_FAILED, INTERNAL_ERROR, FEATURE_UNSUPPORTED, OUT_OF_HARDWARE_RESOURCES, SCANNING_TOO_FREQUENTLY;

    static ScanFailure of(int code) {
        return code >= 1 && code <= values().length ? values()[code - 1] : INTERNAL_ERROR;
    }
}
