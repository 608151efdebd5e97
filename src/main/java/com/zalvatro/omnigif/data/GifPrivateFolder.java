/*
 * Groups private items into a folder whose path and display name are taken from its first item;
 * each added item is linked back to the folder and its size added to the total.
 */
package com.zalvatro.omnigif.data;

import com.zalvatro.omnigif.MediaConstants;

import app.download.FileUtils;

public class GifPrivateFolder extends GifContentFolder {
    public GifPrivateFolder(String bulketId) {
        super(bulketId);
    }

    /**
     * Returns the empty string for the private root itself. For a path under the root, it decodes
     * the part after the root and its separator, so `<root>/x/y` yields the decoded form of `x/y`.
     * Any other path is returned unchanged.
     */
    public static String calculateDisplayName(String folderPath) {
        if (folderPath.equals(MediaConstants.privateDirPath))
            return ""; // default directory has empty display name;
        else if (folderPath.startsWith(MediaConstants.privateDirPath))
            return FileUtils.decodePathSegments(folderPath.substring(MediaConstants.privateDirPath.length()+1));
        else
            return folderPath;
    }

    @Override
    public void addGifItem(GifContentItem item) {
        items.add(item);
        // Only the first item sets `folderPath` and `displayName`, so all items are assumed to
        // share one directory.
        if (items.size() == 1) {
            folderPath = item.folderPath;
            displayName = calculateDisplayName(folderPath);
        }
        item.containingFolder = this;
        totalSize += item.size;
    }

    public long getID() { return ID; }

}
