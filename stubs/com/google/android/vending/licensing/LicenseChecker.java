/*
 * The library's check consults the policy's cached answer and then the Play licensing service;
 * this one does neither.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Play licensing library and its licence server, which are not served here: the
 * check always refuses. checkAccess answers dontAllow(NOT_LICENSED) on the calling thread, so
 * the refusal is stored before the caller goes on. Nothing (key, setting or call) makes it allow.
 */
public class LicenseChecker {
    /** The reason code of the stand-in's refusal. */
    public static final int NOT_LICENSED = 1;

    private static final String TAG = "LicenseChecker";

    private final Context context;
    private final ServerManagedPolicy policy;
    private final String publicKey;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        Log.i(TAG, "Licence check for " + context.getPackageName() + " (key " + (publicKey == null ? "none" : "given")
                + ", device " + policy.obfuscator.deviceId + "): not licensed");
        callback.dontAllow(NOT_LICENSED);
    }
}
