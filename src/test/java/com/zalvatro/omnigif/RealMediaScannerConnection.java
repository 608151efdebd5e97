package com.zalvatro.omnigif;

import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow of MediaScannerConnection records the paths of scanFile and drops the scan. This empty
 * shadow, registered in robolectric.properties, takes its place, so the framework's code runs as on a phone: it asks
 * the media provider (stubs' MediaStoreProvider) to scan and calls the app back with the file's uri.
 */
@Implements(MediaScannerConnection.class)
public class RealMediaScannerConnection {
}
