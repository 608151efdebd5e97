package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licensing library (not served): the callback that a licence check
 * reports to, with the reason code of its answer.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
