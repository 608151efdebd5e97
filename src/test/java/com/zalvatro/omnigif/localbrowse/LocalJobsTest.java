package com.zalvatro.omnigif.localbrowse;

import static com.zalvatro.omnigif.LocalJobs.SD;
import static com.zalvatro.omnigif.LocalJobs.file;
import static com.zalvatro.omnigif.LocalJobs.launch;
import static com.zalvatro.omnigif.LocalJobs.page;
import static com.zalvatro.omnigif.LocalJobs.played;
import static com.zalvatro.omnigif.LocalJobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvatro.omnigif.GifMainActivity;
import com.zalvatro.omnigif.LocalJobs;
import com.zalvatro.omnigif.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local browsing jobs J6-J15, each run from the start as a user runs it, on files made in external storage. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {
    private static final long T = 1_600_000_000_000L;

    @Before
    public void setUp() throws IOException {
        LocalJobs.registerMediaStore();
    }

    private static List<String> listed(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void click(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void menu(GifMainActivity activity, int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(id));
        run(500);
    }

    /** Whether a view on screen shows the text (snackbars, headers). */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void browseOpensFoldersGoesBackSortsAndPlaysAFileAmongItsSortedSiblings() throws IOException {
        file("Browse/sub/x.gif", T);
        file("Browse/a.gif", T + 3000);
        file("Browse/b.mp4", T + 1000);
        file("Browse/c.gif", T + 2000);
        GifMainActivity activity = launch(ViewIds.nav_files);
        ListView list = page(activity).getView().findViewById(ViewIds.listview_files);
        click(list, "Browse");
        click(list, "sub");
        assertEquals(Arrays.asList("x.gif"), listed(list));
        activity.onBackPressed();
        assertEquals(Arrays.asList("sub", "a.gif", "b.mp4", "c.gif"), listed(list));

        menu(activity, ViewIds.menu_item_sort_date_a2z);
        assertEquals(Arrays.asList("sub", "b.mp4", "c.gif", "a.gif"), listed(list));
        menu(activity, ViewIds.menu_item_sort_name_z2a);
        assertEquals(Arrays.asList("sub", "c.gif", "b.mp4", "a.gif"), listed(list));
        menu(activity, ViewIds.menu_item_info);
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(com.zalvatro.omnigif.StringResourceIds.gif_directory_statistics, 1, 3)));

        click(list, "b.mp4");
        assertEquals(Arrays.asList("c.gif", ">b.mp4", "a.gif"), played(activity));
    }
}
