/*
 * Holds app settings that persist across launches: blocked folder paths, favourite item IDs,
 * user-added web sites and shortcut speeds, plus app and file version counters. The state lives in
 * one process-wide instance cached by `loadOrCreate`, which deserializes it from a private app
 * file or creates a fresh one when reading fails for any reason. Callers change the public lists
 * directly or through the helpers and then call `writeIntoFile`, which overwrites the whole file
 * with Java object serialization.
 */
package com.zalvatro.omnigif.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class GifLocalSavedInfo implements Serializable {
    /**
     * Changing this makes existing saved files fail to deserialize, so `loadOrCreate` would
     * silently start from an empty instance.
     */
    private static final long serialVersionUID = 2L;
    private int appVersion;
    /**
     * Unlike the other lists, this has no initializer and stays null until the first blocked path
     * is added.
     */
    public ArrayList<String> blockedFolders;
    public ArrayList<Long> favoriteGifIDs = new ArrayList<>();
    public ArrayList<GifWebSiteInfo> userAddedGifWebSites = new ArrayList<>();  // user selected web gif sites;
    private int fileVersion;
    ArrayList<Float> shortcutSpeeds = new ArrayList<>();

    private static transient GifLocalSavedInfo mSavedInfo = null;
    private static final transient String LOCAL_DATA_FILE_NAME = "GifLocalData.json";
    private GifLocalSavedInfo() {
    }

    /**
     * Once cached, later calls return the same instance without rereading the file.
     */
    public static GifLocalSavedInfo loadOrCreate(Context ctx) {
        if (mSavedInfo != null) {
            return mSavedInfo;
        }

        try {
            mSavedInfo = readFromFile(LOCAL_DATA_FILE_NAME, ctx);
        } catch (Exception e) {
            Log.w("GifLocalSaveInfo", "Cannot read local saved infomation, create new one.");
            mSavedInfo = new GifLocalSavedInfo();
            PackageManager packageManager = ctx.getPackageManager();
            try {
                PackageInfo packinfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                mSavedInfo.appVersion = packinfo.versionCode;
            } catch (PackageManager.NameNotFoundException ex) {

            }
            mSavedInfo.fileVersion = 0;
        }

        return mSavedInfo;
    }

    private static GifLocalSavedInfo readFromFile(String fileName, Context ctx) throws IOException, ClassNotFoundException {
        FileInputStream fis = ctx.openFileInput(fileName);
        ObjectInputStream ois = new ObjectInputStream(fis);
        return (GifLocalSavedInfo) (ois.readObject());
    }

    public void addBlockedFolderPath(String path) {
        if (blockedFolders == null) {
            blockedFolders = new ArrayList<>();
        }

        for (String folder : blockedFolders) {
            if (folder.equals(path)) return;
        }

        blockedFolders.add(path);
    }

    /**
     * If a site with the same `baseUrl` already exists, the existing entry is kept and the
     * argument is dropped. New sites are inserted at the front.
     */
    public void addOrUpdateGifWebSite(GifWebSiteInfo gifSiteInfo) {
        for (GifWebSiteInfo site: userAddedGifWebSites) {
            if (site.baseUrl.equals(gifSiteInfo.baseUrl)) {
                return;
            }
        }

        userAddedGifWebSites.add(0, gifSiteInfo);
    }

    public void deleteBlockedFolderPath(String path) {
        if (blockedFolders != null) {
            blockedFolders.remove(path);
        }
    }

    /**
     * Only the first match is removed; `addOrUpdateGifWebSite` keeps `baseUrl` values unique.
     */
    public void deleteGifWebSite(String baseUrl) {
        for (int i = 0; i < userAddedGifWebSites.size(); i++) {
            GifWebSiteInfo remove = userAddedGifWebSites.get(i);
            if (remove.baseUrl.equals(baseUrl)) {
                userAddedGifWebSites.remove(i);
                break;
            }
        }
    }


    /**
     * Blocked folders, web sites and shortcut speeds are not included in the output.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GifLocalSavedInfo { \n");
        sb.append("appVersion : " + appVersion + "\n");
        sb.append("fileVersion : " + fileVersion + "\n");
        sb.append("favoriteGifIDs : [");
        for (int i = 0; i < favoriteGifIDs.size(); i++) {
            sb.append(String.valueOf(favoriteGifIDs.get(i)) + ", ");
        }
        sb.append("]\n");
        sb.append("}\n");
        return sb.toString();
    }

    public void writeIntoFile(Context ctx) {
        try {
            // The counter is bumped before the write, so it advances in memory even if saving then
            // fails. Failures are only logged.
            ++fileVersion;
            FileOutputStream fos = ctx.openFileOutput(LOCAL_DATA_FILE_NAME, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
            oos.flush();
            oos.close();
        }
        catch (Exception E) {
            Log.e("GifLocalSavedInfo", "Failed to save local info: " + E.getMessage());
        }
    }
}
