package com.zalvatro.omnigif.pro;

import android.util.Log;

import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.graphics.Movie;

import g.b.a.b.a.c;
import g.b.a.b.a.d;
import g.b.a.b.a.k_2;

public class OmniAppPro extends OmniApp {
    private static final String TAG = "OmniAppPro";

    // Salt for the license data obfuscator.
    private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Builds a license checker and starts the check; the callback runs once the check reports back
     * through LicenseCallback.
     */
    @Override
    public void disableAds(final Runnable callback) {
        String deviceId = getDeviceUuid();

        // The caller's Runnable is wrapped so it runs after the result is stored, whichever way
        // the check ends.
        LicenseCallback licenseCallback = new LicenseCallback(callback);
        c checker = new c(
                this, new k_2(this,
                new g.b.a.b.a.a(SALT, getPackageName(), deviceId)),
                Movie.getProPubKey() // Your public licensing key.
        );
        checker.f(licenseCallback);
    }

    // Stores the license check result and then runs the callback.
    private class LicenseCallback implements d {
        /**
         * May be null; every result path checks for null before running it.
         */
        private Runnable callback;

        public LicenseCallback(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public void a(int reason) {
            Log.d(TAG, "License check OK : " + reason);

            OmniApp.adsEnabled = Boolean.TRUE;
            if (null != callback)
                callback.run();
        }

        /**
         * A failed check sets the flag to FALSE and still runs the callback.
         */
        @Override
        public void c(int reason) {
            Log.d(TAG, "License check failed : " + reason);
            OmniApp.adsEnabled = Boolean.FALSE;
            if (null != callback)
                callback.run();
        }

        /**
         * An error in the check itself is handled like a failed check: the flag is FALSE and the
         * callback still runs.
         */
        @Override
        public void b(int reason) {
            Log.d(TAG, "Application error when performing license checking : " + reason);
            OmniApp.adsEnabled = Boolean.FALSE;
            if (null != callback)
                callback.run();
        }

    }
}
