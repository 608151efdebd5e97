package com.dalvenor.huangwei.omnigif.data;

public class GifContent {
    protected static final long GIF_CONTENT_FOLDER_ID_BASE_NUMBER = 70000000000000000L;
    /**
     * Private item IDs start at 80 peta, so they never collide with media store IDs or folder IDs.
     */
    protected static final long GIF_PRIVATE_ITEM_ID_BASE_NUMBER = 80000000000000000L;// order is similar to GIF_CONTENT_FOLDER_ID_BASE_NUMBER, but above 80 Peta
    // number
    int size;
    long ID = -1L;
    String bucketID = null;
    String displayName = null;
    long date = -1L;//in millis, from epoch
}
