/*
 * Wraps a file from the private directory as a content item with a process-unique ID, a display
 * name taken from its decoded file name, and video and GIF flags inferred from that name.
 */
package com.zalvatro.omnigif.data;

import com.zalvatro.omnigif.MediaConstants;

import app.download.FileUtils;

import java.io.File;

public class GifPrivateItem extends GifContentItem {
    private static long numOfInstanceCreated = 0;
    public GifPrivateItem(File f, String bucketID) {
        // The ID is a fixed offset plus a static counter incremented per instance, so IDs are
        // distinct within one process but are reassigned after a restart.
        super(80000000000000000L + (++numOfInstanceCreated),
                false,
                bucketID,
                f.getAbsolutePath(),
                f.lastModified(),
                null,
                (int)(f.length()) );
        isPrivate = true;
        displayName = calculateDisplayName();
        isVideoContent = FileUtils.isVideoName(displayName);
        isGifContent = FileUtils.isGif(displayName);

    }

    /**
     * Returns the last segment of the decoded path relative to the private root, or the full path
     * for files outside that root.
     */
    private String calculateDisplayName() {
        if (filePath.startsWith(MediaConstants.privateDirPath)) {
            String rel_name = FileUtils.decodePathSegments(filePath.substring(MediaConstants.privateDirPath.length()+1));
            int lastDirSeperator = rel_name.lastIndexOf('/');
            if (lastDirSeperator >= 0)
                return rel_name.substring(lastDirSeperator + 1);
            else
                return rel_name;
        }
        else
            return filePath;
    }


}
