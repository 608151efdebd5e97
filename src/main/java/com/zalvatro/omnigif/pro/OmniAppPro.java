package com.zalvatro.omnigif.pro;

import android.util.Log;

import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.graphics.Movie;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class OmniAppPro extends OmniApp {
    private static final String TAG = "OmniAppPro";

    // Salt for the license data obfuscator.
    private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    public void disableAds(final Runnable callback) {
        String deviceId = getDeviceUuid();

        LicenseCallback licenseCallback = new LicenseCallback(callback);
        LicenseChecker checker = new LicenseChecker(
                this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)),
                Movie.getProPubKey() // Your public licensing key.
        );
        checker.checkAccess(licenseCallback);
    }

    // Stores the license check result and then runs the callback.
    private class LicenseCallback implements LicenseCheckerCallback {
        /**
         * The callback may be null, and each outcome checks for that before running it.
         */
        private Runnable callback;

        public LicenseCallback(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public void allow(int reason) {
            Log.d(TAG, "License check OK : " + reason);

            OmniApp.adsEnabled = Boolean.TRUE;
            if (null != callback)
                callback.run();
        }

        @Override
        public void dontAllow(int reason) {
            Log.d(TAG, "License check failed : " + reason);
            OmniApp.adsEnabled = Boolean.FALSE;
            if (null != callback)
                callback.run();
        }

        @Override
        public void applicationError(int reason) {
            // An application error is handled like a refusal: the flag gets FALSE, and the
            // callback still runs.
            Log.d(TAG, "Application error when performing license checking : " + reason);
            OmniApp.adsEnabled = Boolean.FALSE;
            if (null != callback)
                callback.run();
        }

    }
}
