/*
 * Picks a comparator from a numeric sort method and uses it to order folders and the items inside
 * them. The name, date and size comparators all read fields that GifContent shares, so one
 * comparator serves both folders and items. The full sort also refreshes each folder's date and
 * average size from its sorted items before sorting the folder list. Any failure there is logged
 * and reported rather than thrown.
 */
package com.dalvenor.huangwei.omnigif.data;

import android.util.Log;

import com.dalvenor.huangwei.a.d;
import com.dalvenor.huangwei.omnigif.m;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GifContentUtils {
    static Comparator<GifContent> getItemComparator(int sortMethod) {

        final Comparator c;

        // Values 0, 1, 2, 4 and 5 reach their own cases. 3 and any other value fall to default,
        // which sorts by date descending.
        switch (sortMethod) {
            case 0: // sort by name ascending
                c = new GifContentNameComparator(1);
                break;
            case 1: // sort by name descending
                c = new GifContentNameComparator(-1);
                break;
            case 2: // sort by date ascending
                c = new GifContentDateComparator(1);
                break;
            default: // sort by date descending
                c = new GifContentDateComparator(-1);
                break;
            case 4: // sort by size ascending
                c = new GifContentSizeComparator(1);
                break;
            case 5: // sort by size descending
                c = new GifContentSizeComparator(-1);
                break;
        }
        return c;
    }

    public static void sortFolders(ArrayList<GifContentFolder> folders) {
        // m.G() supplies the sort method. Only the folder order changes here, not the order of
        // items inside each folder.
        Collections.sort(folders, getItemComparator(m.G()));
    }

    public static void sortFoldersAndItemsInside(ArrayList<GifContentFolder> folders) {
        sortFoldersAndItemsInside(folders, m.G());
    }

    // sort sub-items with the given method then sort folders, and update folder dates
    public static void sortFoldersAndItemsInside(ArrayList<GifContentFolder> folders, int sortMethod) {
        try {
            final Comparator c = getItemComparator(sortMethod);
            for (GifContentFolder folder : folders) {
                Collections.sort(folder.items, c);
                // This runs after sorting, so the folder takes the date of its first item in the
                // chosen order. An empty folder throws here, and the catch logs it, leaving later
                // folders and the folder-list sort undone.
                folder.date = folder.items.get(0).date;
                // Integer average: totalSize 3000 over 4 items gives 750, and size sorting of
                // folders uses this value.
                folder.size = folder.totalSize / folder.getItemCount();
            }
            Collections.sort(folders, c);
        } catch (Exception e) {
            String crashMsg = "Sort file list error: " + e.getMessage() + ", current sort method is " + sortMethod;
            Log.w("OmniGIF", crashMsg);
            d.a(crashMsg, false);
        }

    }

    public static void sortItemsInFolder(GifContentFolder folder) {
        final Comparator c = getItemComparator(m.G());
        Collections.sort(folder.items, c);
    }

    private static class GifContentNameComparator implements Comparator<GifContent> {
        // 1 means ascending, -1 means descending
        private int direction = 1;

        public GifContentNameComparator(int d) {
            direction = d;
        }

        @Override
        public int compare(GifContent t0, GifContent t1) {
            // Multiplying by -1 reverses the order. A null displayName on either side throws.
            return direction * t0.displayName.compareToIgnoreCase(t1.displayName);
        }
    }

    private static class GifContentSizeComparator implements Comparator<GifContent> {
        // 1 means ascending, -1 means descending
        private int direction = 1;

        public GifContentSizeComparator(int direction) {
            this.direction = direction;
        }

        @Override
        public int compare(GifContent t0, GifContent t1) {
            return direction * Integer.compare(t0.size, t1.size);
        }
    }

    private static class GifContentDateComparator implements Comparator<GifContent> {
        // 1 means ascending, -1 means descending
        private int direction = 1;

        public GifContentDateComparator(int direction) {
            this.direction = direction;
        }

        @Override
        public int compare(GifContent t0, GifContent t1) {
            return direction * Long.compare(t0.date, t1.date);
        }
    }
}
