/*
 * Holds the ordered items a viewer steps through, a current position that wraps at both ends, a
 * requested start position, and flags for web origin and slideshow. One of the `initWith…` methods
 * fills the list; the viewer then moves with `increaseCurrentIndex`, `decreaseCurrentIndex` or
 * `setCurrentIndex` and reads items by index. `getShuffledClone` derives a randomized copy of the
 * playlist.
 */
package com.zalvatro.omnigif.data;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class GifPlayList {
    private ArrayList<GifContentItem> mGifs = new ArrayList<GifContentItem>();
    private int mStartIndex = 0;
    private int mCurrentIndex = 0;
    private boolean mIsFromInternet; //Opposite to local
    private String mWebGifSiteName;
    private boolean mStartSlideSshow;


    /**
     * Wraps from the first item to the last; on an empty list the result is -1.
     */
    public int decreaseCurrentIndex() {
        mCurrentIndex--;
        if (mCurrentIndex < 0) {
            mCurrentIndex = getListSize() - 1;
        }

        return mCurrentIndex;
    }

    /**
     * Deleting the last item steps the index back so it stays valid; otherwise the next item
     * slides into the current position. Deleting the only item leaves the index at -1.
     */
    public void deleteCurrentItem() {
        int currentIndex = mCurrentIndex;
        if (currentIndex == mGifs.size() - 1) {
            mCurrentIndex--;
        }

        mGifs.remove(currentIndex);
    }

    public Uri getContentUri(int index) {
        GifContentItem item = mGifs.get(index);
        return item.getContentUri();
    }

    public GifContentItem getCurrentGifItem() {
        return mGifs.get(mCurrentIndex);
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public String getGifPath(int index) {
        GifContentItem item = mGifs.get(index);
        return item.filePath;
    }

    public GifContentItem getItem(int index) {
        return mGifs.get(index);
    }

    public long getItemId(int index) {
        GifContentItem item = mGifs.get(index);
        return item.ID;
    }

    public int getItemPosition(long ID) {
        for (int i = 0; i < mGifs.size(); i++) {
            GifContentItem item = mGifs.get(i);
            if (item.ID == ID) {
                return i;
            }
        }

        return -1;
    }

    public String getItemTitle(int index) {
        GifContentItem item = mGifs.get(index);
        return item.getDisplayName();
    }

    public int getListSize() {
        return mGifs.size();
    }

    /**
     * Shallow copy: the item objects are shared with this list. Start index, current index and the
     * slideshow flag are not copied and keep their defaults.
     */
    public GifPlayList getShuffledClone() {
        GifPlayList out = new GifPlayList();
        out.mGifs = (ArrayList<GifContentItem>)mGifs.clone();
        out.mIsFromInternet = this.mIsFromInternet;
        out.mWebGifSiteName = this.mWebGifSiteName;
        Collections.shuffle(out.mGifs, new Random());
        return out;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public String getWebGifSiteName() {
        return mWebGifSiteName;
    }

    /**
     * Reads the first item only, as set up by `initWithSingleWebItem`.
     */
    public String getWebGifThumbnailUrl() {
        GifContentItem item = mGifs.get(0);
        return item.thumbnailUrl;
    }

    /**
     * Wraps from the last item to 0; for example, with 3 items, index 2 becomes 0.
     */
    public int increaseCurrentIndex() {
        mCurrentIndex++;
        if (mCurrentIndex > getListSize() - 1) {
            mCurrentIndex = 0;
        }

        return mCurrentIndex;
    }

    /**
     * Like the other `initWith…` methods, this appends to any items already present instead of
     * replacing them.
     */
    public void initWithFilePaths(String filePaths[]) {
        for (String file : filePaths) {
            GifContentItem item = new GifContentItem(file);
            mGifs.add(item);
        }
    }

    /**
     * Initialize a play list with a GIF array
     * @param gifs the initial GIF array
     * @param startIndex where play starts with
     * @param startSlideShow slide show should start or not
     */
    public void initWithGifContents(ArrayList<GifContentItem> gifs, int startIndex, boolean startSlideShow) {
        for (GifContentItem gif : gifs) {
            mGifs.add(gif);
        }
        // Stored as given, without the clamping that `setStartIndex` applies.
        mStartIndex = startIndex;
        mStartSlideSshow = startSlideShow;
    }

    public void initWithSingleItem(Uri uri) {
        GifContentItem item = new GifContentItem(uri);
        mGifs.add(item);
    }

    public void initWithSingleItem(String filePath) {
        GifContentItem item = new GifContentItem(filePath);
        mGifs.add(item);
    }

    public void initWithSingleWebItem(String gifURL, String thumbnailUrl, String title, String siteName) {
        // The URL is passed to the same string constructor used for file paths.
        GifContentItem item = new GifContentItem(gifURL);
        item.thumbnailUrl = thumbnailUrl;
        item.displayName = title;
        mGifs.add(item);

        mIsFromInternet = true;
        mWebGifSiteName = siteName;
    }

    public boolean isItemVideo(int index) {
        GifContentItem item = mGifs.get(index);
        return item.isVideo();
    }

    public boolean isFromInternet() {
        return mIsFromInternet;
    }

    /**
     * Clamps into range; on an empty list, 0 exceeds -1, so the index becomes -1.
     */
    public void setCurrentIndex(int currentIndex) {
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        else if (currentIndex > getListSize()-1) {
            currentIndex = getListSize()-1;
        }

        mCurrentIndex = currentIndex;
    }

    public void setGifPath(int index, String filePath) {
        GifContentItem item = mGifs.get(index);
        item.filePath = filePath;
    }

    public void setStartIndex(int startIndex) {
        if (startIndex < 0) {
            startIndex = 0;
        }
        else if (startIndex > getListSize() - 1) {
            startIndex = getListSize() - 1;
        }

        mStartIndex = startIndex;
    }

    public boolean shouldStartSlideShow() {
        return mStartSlideSshow;
    }

}
