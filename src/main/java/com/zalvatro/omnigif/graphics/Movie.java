/*
 * Gives the graphics package a start-up hook that has no work to do and a licensing-key accessor
 * that always returns null, in a class with only static members.
 */
package com.zalvatro.omnigif.graphics;

import android.content.Context;

/**
 * Start-up hook of the graphics classes and holder of the licensing key that OmniAppPro hands to
 * the licence checker.
 */
public class Movie {
    private Movie() {
    }

    public static void init(Context context) {
        // The graphics classes (GifDecoder, GifDecoderFactory) decode in Java with Glide's GIF
        // decoder and the platform's BitmapFactory: they load no native library and need nothing
        // at start.
    }

    /**
     * The project makes no licensing key, so none is handed on: the licence check cannot pass.
     */
    public static String getProPubKey() {
        return null;
    }
}
