/*
 * Collects media constants that the rest of the app shares: which extensions count as animated,
 * the supported extensions with their MIME types, and storage paths under the external storage
 * root. Two enums turn stored integer settings back into modes. All of the paths are computed
 * once, when the class is first loaded.
 */
package com.zalvatro.omnigif;

import android.os.Environment;
import android.util.Base64;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared media file constants and paths.
 */
public class MediaConstants {
    /**
     * The entries are lower-case, and HashSet lookups are case-sensitive, so an extension must be
     * lower-cased before checking; "GIF", for example, is not found.
     */
    public static final Set<String> animatedExtensions = new HashSet<>(Arrays.asList("gif", "mp4", "webm", "webp"));
    public static final String[] mediaExtensions = new String[]{
            "gif",
            "png",
            "jpg",
            "webp",
            "mp4",
            "webm"
    };

    /**
     * This array lines up by index with mediaExtensions; index 2, for example, pairs "jpg" with
     * "image/jpeg". Both arrays must therefore change together.
     */
    public static final String[] mediaMimeTypes = new String[]{
            "image/gif",
            "image/png",
            "image/jpeg",
            "image/webp",
            "video/mp4",
            "video/webm"
    };
    /**
     * Absolute path of the external storage directory.
     */
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();


    /**
     * Location in external storage of the cached video file.
     */
    public static final String cachedVideoPath = externalStorageDir + "/omnigif/" + ".cachedvideo.mp4";

    public static final String privateDirPath = externalStorageDir + "/omnigif/.private";
    /**
     * The file name is a dot followed by the URL-safe, unwrapped, unpadded Base64 form of the
     * word's bytes in the platform's default charset.
     */
    public static final String passwordFilePath = externalStorageDir + "/omnigif/." + Base64.encodeToString("password".getBytes(),Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

    /**
     * Scale modes for displaying an image, mapped from their stored int values.
     */
    public enum ScaleMode {
        Undefined(-1),
        FitScreen(0),
        NoScale(1);
        private int value;

        ScaleMode(int value) {
            this.value = value;
        }

        /**
         * Scans values() in order. An int with no matching mode, such as 5, falls back to
         * Undefined, just as -1 does.
         */
        public static ScaleMode fromValue(int value) {
            for (ScaleMode scaleMode : ScaleMode.values()) {
                if (scaleMode.value == value) {
                    return scaleMode;
                }
            }
            return Undefined;
        }
    }

    /**
     * Downsampling policies for decoding images, mapped from their stored int values.
     */
    public enum DownsampleMode {
        Undefined(-1),
        NeverDownsample(0),
        DownsampleOnly(1),
        DownsampleAndReload(2);
        private int value;

        DownsampleMode(int value) {
            this.value = value;
        }

        /**
         * Uses the same lookup as ScaleMode.fromValue: 2 gives DownsampleAndReload, and any
         * unknown int gives Undefined.
         */
        public static DownsampleMode fromValue(int value) {
            for (DownsampleMode mode : DownsampleMode.values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return Undefined;
        }
    }
}
