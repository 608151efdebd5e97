package com.zalvatro.omnigif.data;

public class GifContent {
	
	
	/**
	 * Item IDs from MediaStore are far below these bases, so a folder ID built on one base cannot
	 * equal an item ID built on the other.
	 */
	protected static final long GIF_PRIVATE_ITEM_ID_BASE_NUMBER = 80000000000000000L;  //Base of private item IDs
	protected static final long GIF_CONTENT_FOLDER_ID_BASE_NUMBER = 70000000000000000L; //Base of content folder numbers
	
	
	long ID = -1;
	String bucketID = null;
	String displayName = null; //Display Name (name of file or folder)
	long date = -1;   //Date of last modification, milliseconds
	public static int INSTANCE_COUNT=0;
	
	int size; //Bytes.
	public GifContent()
	{
		// Counts live instances: raised here and lowered only when the object is finalized, so it
		// lags behind actual collection.
		INSTANCE_COUNT++;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		INSTANCE_COUNT--;

	}
}
