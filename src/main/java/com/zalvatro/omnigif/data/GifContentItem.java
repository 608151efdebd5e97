/*
 * Holds one media file's metadata (ID, bucket, path, date, size) and classifies it as video or GIF
 * from its MIME type, or from the file name when no MIME type is given. The full constructor
 * derives displayName and folderPath from the path. The path-only and URI constructors and
 * createPrematureItem make items with ID -1 for content outside the MediaStore. getContentUri
 * picks a MediaStore URI, a stored URI, or a file or http URI based on the ID and the private
 * flag. getMimeType maps the file extension and falls back to the type flags.
 */
package com.zalvatro.omnigif.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import app.download.FileUtils;

import java.io.File;
import java.io.IOException;

public class GifContentItem extends GifContent {

	boolean isFavorite = false;
	boolean isPrivate = false;
	boolean isPhoto = false;
	
	String filePath  = null;
	String folderPath = null;
	/**
	 * Stored and returned as given; nothing here computes it.
	 */
	private int moreItemsInFolder = 0;
	
	String thumbnailUrl;
	Uri uri; //Used as content uri when set
	
	boolean isVideoContent=false;
	boolean isGifContent=false;
	
	GifContentFolder containingFolder = null;
	GifFavouriteFolder favouriteFolder = null;
	
	public void changeFileName(String newFilePath, String newDisplayName){
	    filePath = newFilePath;
	    displayName = newDisplayName;
	}
	
	public GifContentItem(long ID,boolean isFavorite,String mediaBucketID, String filePath, long mediaDate, String mimeType, int fileSize)
	{
		this.ID = ID;
		this.isFavorite = isFavorite;
		// A null bucket becomes a fixed string, so folder lookups that call bucketID.equals do not
		// fail on this item.
		bucketID = mediaBucketID != null? mediaBucketID:"INVALID_NULL_BUCKET_ID" ;
		this.filePath = filePath;
		this.date = mediaDate;
		this.size = fileSize;
		if (mimeType != null && !mimeType.isEmpty())
		{
			// Only these three types count as video and only image/gif counts as GIF; any other
			// MIME type leaves both flags false.
			isVideoContent = 
					"video/mp4".equals(mimeType) |
					"video/mpeg".equals(mimeType) |
					"video/webm".equals(mimeType);
			
			isGifContent = "image/gif".equals(mimeType);
		}
		else
		{
			isVideoContent = FileUtils.isVideoName(this.filePath);
			isGifContent  = FileUtils.isGif(this.filePath);
		}

        if (this.filePath != null) {
            File f = (new File(this.filePath)).getAbsoluteFile();
            this.displayName = f.getName();
            File pf = f.getParentFile();
            // If the parent directory is missing or does not exist on disk, folderPath becomes
            // "/".
            this.folderPath = pf != null && pf.exists() ? pf.getAbsolutePath() : "/";
        }
	}
	
	GifContentItem(String filePath)
	{
		// ID -1 makes getContentUri build a URI from the file path instead of from the MediaStore.
		this(-1,false,null, filePath, -1, null, 0);
	}
	
	GifContentItem(Uri uri) {
		// filePath is null here, so getContentUri must return the stored uri before it reaches the
		// filePath checks.
		this(-1,false,null, null, -1, null, 0);
		this.uri = uri;
	}

	public static GifContentItem createPrematureItem(File file)
	{
		try {
			// The canonical path resolves "." and ".." and links, so two File objects for one file
			// give the same path. The method returns null if resolving fails.
			String canonicalPath = file.getCanonicalPath();
			return new GifContentItem(canonicalPath);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	static GifContentItem fromCursor(Cursor c)
	{
		long ID = c.getLong(0);
		// Column indexes follow MediaStoreQueryProjection: 0 _id, 1 bucket_id, 2 _data, 3
		// date_modified in seconds (times 1000 gives milliseconds), 5 mime_type, 6 _size. Column 4
		// is not read.
		return new GifContentItem(ID,GifLocalData.instance.isGifMarkedAsFavorite(ID),c.getString(1),c.getString(2),c.getLong(3) * 1000,c.getString(5),c.getInt(6)); 
	}
	
	public String getBuketID(){
		return bucketID;
	}
	
	public String getDisplayName(){
		return displayName;
	}
	
	public long getID(){
		return ID;
	}
	
	public String getFilePath()
	{
		return filePath;
	}
	
	/**
	 * Unlike getContentUri, this always builds a MediaStore URI from the ID, whatever the ID or
	 * private flag holds.
	 */
	public Uri contentUri(){
		return Uri.withAppendedPath(
				isVideoContent?MediaStore.Video.Media.EXTERNAL_CONTENT_URI:MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				String.valueOf(ID));
	}
	
	public Uri getContentUri(){
		if (ID < 0 || isPrivate)
		{
			if (uri != null) return uri;
			if (filePath.startsWith("http://"))
				return Uri.parse(filePath);
			else
				return Uri.parse(String.format("file://%s", filePath)); //For content not in local MediaStore			
		}
		return Uri.parse(
				(isVideoContent?MediaStore.Video.Media.EXTERNAL_CONTENT_URI:MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
				 + "/" + this.ID);
	}

	/**
	 * Copies only the identity fields; size, type flags, displayName and folderPath keep their old
	 * values.
	 */
	void copyContent(GifContentItem nitem)
	{
		this.ID = nitem.ID;
		this.isFavorite = nitem.isFavorite;
		this.bucketID = nitem.bucketID;
		this.filePath = nitem.filePath;
		this.date = nitem.date;
		
	}
    /**
     * Get parent dir of file
     *
     * @return Path to parent dir
     */
    public String getParentDirPath() {
        return this.folderPath;
    }
	
	public boolean isVideo()
	{
		return isVideoContent;
	}
	
	public boolean isGif()
	{		
		return isGifContent;
	}
	
	public boolean isPhoto()
	{
		return isPhoto;
	}
	
	public boolean isPrivate(){
		return isPrivate;
	}
	
	public void setAsFavorite(boolean value){
		this.isFavorite = value;
	}
	
	public boolean isFavorite()
	{
		return isFavorite;
	}
	
	public GifContentFolder getContainingFolder(){
		return containingFolder;
	}
	
	
	/**
	 * Can only set a flag to true and never clears one. Unlike the constructor, it counts mp4 and
	 * webm as video but not mpeg.
	 */
	public void retryDeterminFileTypeByReadSignature() {
		String mimeType = FileUtils.detectMimeType(filePath);
		if (mimeType.equals("image/gif"))
		{
			isGifContent = true;    
		}				
		else if (mimeType.equals("video/mp4") || mimeType.equals("video/webm"))
		{
			isVideoContent = true;				
		}
	}

	/**
	 * get mime type from the file extension, falling back to the content type
	 * @return mime type
	 */
	public String getMimeType()
	{
		String extension;	
		
		
		// Private items take the extension from displayName, other items from filePath.
		if (isPrivate)
		{
			extension = MimeTypeMap.getFileExtensionFromUrl(displayName);
		}
		else
		{
			extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
		}
		
		String mime = null;
		if (extension != null)
		{
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);				
		}
		if (mime == null || mime.isEmpty())
		{
			if (isVideo()) mime = "video/*";
			else if (isGif() || isPhoto()) mime = "image/*";
			else mime = "*/*";
		}
		return mime;
	}

    /**
     * Set how many items in the folder it belonged to
     *
     * @param itemCount Item count
     */
	public void setMoreItemsInFolder(int itemCount){
		moreItemsInFolder = itemCount;
	}

    /**
     * Get how many items in the folder it belonged to
     *
     * @return Item count
     */
	public int getMoreItemsInFolder(){
		return moreItemsInFolder;
	}


}
