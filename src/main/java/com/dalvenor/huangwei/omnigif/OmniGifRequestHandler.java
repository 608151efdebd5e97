package com.dalvenor.huangwei.omnigif;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.a.a.t;
import com.a.a.w;
import com.a.a.y;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class OmniGifRequestHandler extends y {

    private static final String TAG = "OmniPicassoHandler";
    private Context mContext;
    public OmniGifRequestHandler(Context context){
        mContext = context;
    }

    @Override
    public boolean canHandleRequest(w data) {
        final String scheme = data.d.getScheme();
        return scheme == null || "omnigif".equals(scheme);
    }

    @Override
    public y.a load(w data, int networkPolicy) throws FileNotFoundException {
        Uri pictureUri = data.d;
        final String scheme = pictureUri.getScheme();

        String path = pictureUri.toString();
        boolean isVideo = false;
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
            long picturesContentID = getImageContentIDFromPath(path, mContext.getContentResolver());
            if(picturesContentID < 0) {
                FileInputStream fs = new FileInputStream(path);
                return new y.a(fs, t.d.DISK);
            } else{
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), picturesContentID, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
        }

        return new y.a(bitmap, t.d.DISK);
    }

    public Bitmap getThumbnailForVideoFile(String path){

        Bitmap bitmap = null;
        long videoContentID = getVideoContentIDFromPath(path, mContext.getContentResolver());

        if(videoContentID < 0){
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        } else {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                    mContext.getContentResolver(), videoContentID, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
        return bitmap;
    }

    public static long getVideoContentIDFromPath(String path, ContentResolver contentResolver){
        final String[] projection = {MediaStore.Video.Media._ID};
        final String selection = MediaStore.Video.Media.DATA + " = ?";
        final String[] selectionArgs = { path };

        long id = -1;
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if(cursor != null && cursor.moveToFirst()){
            id = cursor.getLong(0);
        }
        if(cursor != null){
            cursor.close();
        }

        return id;
    }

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
