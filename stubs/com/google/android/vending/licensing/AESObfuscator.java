/*
 * The library's constructor derives an AES key from these three values; this one only keeps them.
 */
package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licensing library (not served): the obfuscator that a policy's cached
 * answers are kept with; it holds the salt, application id and device id it is made with.
 */
public class AESObfuscator {
    final byte[] salt;
    final String applicationId;
    final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt.clone();
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
