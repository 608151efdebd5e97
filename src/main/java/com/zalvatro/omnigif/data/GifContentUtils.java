/*
 * Builds comparators over GifContent by name, date or size from a numeric sort code, and applies
 * them to folder lists and the items inside folders. Codes map as follows: 0 is name ascending, 1
 * name descending, 2 date ascending, 4 size ascending, 5 size descending, and any other code,
 * including 3, is date descending. sortFoldersAndItemsInside first sorts each folder's items, then
 * refreshes the folder's date and average size from them, so the same comparator can then order
 * the folders.
 */
package com.zalvatro.omnigif.data;

import android.util.Log;

import com.zalvatro.omnigif.OmniApp;

import app.download.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GifContentUtils {
	private static class GifContentDateComparator implements Comparator<GifContent>
	{
		/**
		 * Multiplier of 1 or -1 that keeps or reverses the natural order.
		 */
		private int sc=1;
		public GifContentDateComparator(int sortCode)
		{
			sc = sortCode;
		}
		
		@Override
		public int compare(GifContent lhs, GifContent rhs) {
			return (sc * Long.compare(lhs.date, rhs.date));
		}		
	}
	
	private static class GifContentSizeComparator implements Comparator<GifContent>
	{
		private int sc=1;
		public GifContentSizeComparator(int sortCode)
		{
			sc = sortCode;
		}
		@Override
		public int compare(GifContent lhs, GifContent rhs) {
			return (sc * Integer.compare(lhs.size, rhs.size));
		}
		
	}
	
	private static class GifContentNameComparator implements Comparator<GifContent>
	{
		private int sc = 1;
		public GifContentNameComparator(int sortCode)
		{
			sc = sortCode;			
		}
		
		/**
		 * sort content (Item/folder) by name (displayname)
		 */
		@Override
		public int compare(GifContent lhs, GifContent rhs) {
			
			// A null displayName on either side throws; a folder gets its displayName only when
			// its first item is added.
			return sc * lhs.displayName.compareToIgnoreCase(rhs.displayName);
		}
	}
	
	static Comparator<GifContent> getItemComparator(int sortCode)
	{
		Comparator<GifContent> comparator;
		switch (sortCode)
		{
		case 0:
			comparator = new GifContentNameComparator(1);
			break;
		case 1:
			comparator = new GifContentNameComparator(-1);
			break;
		case 2:
			comparator = new GifContentDateComparator(1);
			break;
		case 4:
			comparator = new GifContentSizeComparator(1);
			break;
		case 5:
			comparator = new GifContentSizeComparator(-1);
			break;
		// Catches code 3 and any other value not listed.
		default:
			comparator = new GifContentDateComparator(-1);
			break;
		}
		return comparator;
	}

    /**
     * Sort GifContentFolder list by the sort method set in the settings
     *
     * @param folders Folder content
     */
    public static void sortFolders(ArrayList<GifContentFolder> folders) {
        // Orders folders by their current date and size without refreshing them from their items.
        Comparator<GifContent> comparator = getItemComparator(OmniApp.getLocalItemSortMethod());
        Collections.sort(folders, comparator);
    }

    public static void sortFoldersAndItemsInside(ArrayList<GifContentFolder> folders) {
        sortFoldersAndItemsInside(folders, OmniApp.getLocalItemSortMethod());
    }

    /**
     * Sort GifContentFolders and Files inside it
     *
     * @param folders        List of folders
     * @param localSortStyle Sort method for folders
     */
    public static void sortFoldersAndItemsInside(ArrayList<GifContentFolder> folders, int localSortStyle) {
        try {
            Comparator<GifContent> comparator = getItemComparator(localSortStyle);
            for (GifContentFolder folder : folders) {
                // A failure while sorting one folder's items is caught here, so the loop goes on
                // to the remaining folders.
                try {
                    Collections.sort(folder.items, comparator);
                } catch (Exception ex) {
                    String msg = "Sort file int folder " + folder.getDisplayPath() + " error: " + ex.getMessage()
                            + ", current sort method is " + localSortStyle;
                }
                // Runs after the sort, so under date-descending order the folder takes its newest
                // item's date. An empty folder throws here, and the outer catch then ends the
                // whole pass.
                folder.date = folder.items.get(0).date;

                // Integer average: totalSize 1000 over 3 items gives 333.
                folder.size = folder.totalSize / folder.getItemCount();  //Folder size is the average of files inside folder
            }

            // Runs only after every folder's date and size have been refreshed, so folders are
            // ordered by those derived values.
            Collections.sort(folders, comparator);
        } catch (Exception e) {
            String msg = "Sort folder list error: " + e.getMessage() + ", current sort method is " + localSortStyle;
            Log.w("OmniGIF", msg);

            Analytics.logMessage(msg, false);
        }
    }

    public static void sortItemsInFolder(GifContentFolder folder) {
        Comparator<GifContent> comparator = getItemComparator(OmniApp.getLocalItemSortMethod());
        Collections.sort(folder.items, comparator);
    }


}
