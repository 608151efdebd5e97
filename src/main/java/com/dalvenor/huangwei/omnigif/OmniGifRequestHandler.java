/*
 * Supplies bitmaps or file streams to the image loader for plain file paths and for the app's own
 * omnigif URIs. For videos and images it first looks the path up in the MediaStore so an existing
 * system thumbnail can be used. When the path is not indexed it falls back to generating a video
 * thumbnail or streaming the raw image file from disk.
 */
package com.dalvenor.huangwei.omnigif;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Registered in OmniApp.initPicasso, so it sees every request the loader is given.
 */
public class OmniGifRequestHandler extends RequestHandler {

    private static final String TAG = "OmniPicassoHandler";
    /**
     * OmniApp passes in the application context, so keeping it here does not hold on to an
     * activity.
     */
    private Context mContext;
    public OmniGifRequestHandler(Context context){
        mContext = context;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // A null scheme means a bare file path such as /sdcard/a.gif; every other scheme is left
        // to the loader's other handlers.
        final String scheme = data.uri.getScheme();
        return scheme == null || "omnigif".equals(scheme);
    }

    @Override
    public RequestHandler.Result load(Request data, int networkPolicy) throws FileNotFoundException {
        Uri pictureUri = data.uri;
        final String scheme = pictureUri.getScheme();

        String path = pictureUri.toString();
        boolean isVideo = false;
        // For omnigif URIs only the v prefix marks a video; for bare paths the choice goes by the
        // extension, so only .mp4 and .webm count as videos.
        if("omnigif".equals(scheme)){
            isVideo = path.startsWith("omnigif://v/");
            // strip the app protocol prefix, whose length is shared by all app URIs
            path = path.substring("omnigif://v/".length());
        } else {
            isVideo = path.endsWith(".mp4") || path.endsWith(".webm");
        }

        Bitmap bitmap = null;
        Log.d(TAG, "Try to load " + pictureUri);

        if (isVideo){
            bitmap = getThumbnailForVideoFile(path);
        } else{
            // An exact path match against the MediaStore's image index; -1 means the file is not
            // indexed.
            long picturesContentID = getImageContentIDFromPath(path, mContext.getContentResolver());
            // Files that are not indexed are streamed whole, and a missing file throws
            // FileNotFoundException to the loader.
            if(picturesContentID < 0) {
                FileInputStream fs = new FileInputStream(path);
                return new RequestHandler.Result(fs, Picasso.LoadedFrom.DISK);
            } else{
                // Indexed images use the MediaStore's small MINI_KIND thumbnail instead of
                // decoding the full file.
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), picturesContentID, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
        }

        return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
    }

    public Bitmap getThumbnailForVideoFile(String path){

        Bitmap bitmap = null;
        long videoContentID = getVideoContentIDFromPath(path, mContext.getContentResolver());

        // A path the MediaStore does not know gets a thumbnail made from the file itself, which is
        // slower than using the cached one.
        if(videoContentID < 0){
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        } else {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                    mContext.getContentResolver(), videoContentID, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
        return bitmap;
    }

    /**
     * Returns the MediaStore _ID of the first video row whose data path exactly equals path, or -1
     * when there is none or the query gives no cursor.
     */
    public static long getVideoContentIDFromPath(String path, ContentResolver contentResolver){
        final String[] projection = {MediaStore.Video.Media._ID};
        final String selection = MediaStore.Video.Media.DATA + " = ?";
        final String[] selectionArgs = { path };

        long id = -1;
        // Only the external content volume is searched, so files indexed on other volumes return
        // -1.
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if(cursor != null && cursor.moveToFirst()){
            id = cursor.getLong(0);
        }
        if(cursor != null){
            cursor.close();
        }

        return id;
    }

    /**
     * Same lookup as the video one but against the images table; the cursor is always closed
     * before returning.
     */
    public static long getImageContentIDFromPath(String path, ContentResolver contentResolver){
        final String[] projection = {MediaStore.Images.Media._ID};
        final String selection = MediaStore.Images.Media.DATA + " = ?";
        final String[] selectionArgs = { path };

        long id = -1;
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if(cursor != null && cursor.moveToFirst()){
            id = cursor.getLong(0);
        }
        if(cursor != null){
            cursor.close();
        }

        return id;
    }
}
