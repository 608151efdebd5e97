/*
 * The library's policy stores the server's answers in shared preferences; this one only keeps its
 * two arguments.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play licensing library (not served): the policy that a checker asks about the
 * licence server's answer.
 */
public class ServerManagedPolicy {
    final Context context;
    final AESObfuscator obfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
