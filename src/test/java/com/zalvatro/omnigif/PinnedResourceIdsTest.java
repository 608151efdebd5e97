/*
 * Checks that the numeric resource ids in the code's constant classes resolve to the intended
 * resource types and names, for library resources and for the app's own. Each check compares one
 * "type/name" string, so a failure shows both parts. A few checks also read the value or inflate
 * the drawer menu to confirm the id leads to the expected content.
 */
package com.zalvatro.omnigif;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The numbers in the code's constant classes name the resources they are meant to (res/values/public.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourceIdsTest {

    /**
     * Comes from the plain Application set by the class's Config, so the app's own application
     * class is not created for these checks.
     */
    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    private void assertNames(String type, String name, int id) {
        // The type and entry name are both looked up from the id alone.
        assertEquals(type + "/" + name, resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
    }

    @Test
    public void libraryResourcesKeepTheCodesNumbers() {
        assertNames("string", "abc_action_bar_home_description", StringResourceIds.abc_action_bar_home_description);
        // Reading the string confirms the id resolves to text and not only to a name.
        assertEquals("Navigate home", resources.getString(StringResourceIds.abc_action_bar_home_description));
        assertNames("integer", "abc_config_activityDefaultDur", IntegerIds.abc_config_activityDefaultDur);
        assertNames("id", "title", ViewIds.title);
        assertNames("id", "action_bar", ViewIds.action_bar);
        assertNames("animator", "design_fab_show_motion_spec", app.resources.ResourceIds.design_fab_show_motion_spec);
        assertNames("anim", "abc_fade_in", AnimResources.abc_fade_in);
    }

    @Test
    public void appResourcesKeepTheCodesNumbers() {
        assertNames("string", "saved_at", StringResourceIds.saved_at);
        // The argument is substituted into the saved_at text, proving the id reaches the formatted
        // string.
        assertEquals("Saved at SDCARD/a.gif", resources.getString(StringResourceIds.saved_at, "SDCARD/a.gif"));
        assertNames("array", "gif_pager_transform_vals", ArrayResources.gif_pager_transform_vals);
        assertEquals("[0, 1, 2]", Arrays.toString(resources.getStringArray(ArrayResources.gif_pager_transform_vals)));
        assertNames("raw", "about_gif_site", RawResourceIds.about_gif_site);
        assertNames("menu", "activity_main_drawer", MenuIds.activity_main_drawer);
        // GifMainActivity picks the drawer item by the stored navigation source 0-3.
        PopupMenu popup = new PopupMenu(RuntimeEnvironment.getApplication(), new TextView(RuntimeEnvironment.getApplication()));
        // Inflating through a PopupMenu needs no activity; the item order fixes which item each
        // source number picks: 0 web explore, 1 files, 2 gallery, 3 photo gallery.
        popup.inflate(MenuIds.activity_main_drawer);
        Menu menu = popup.getMenu();
        assertEquals(ViewIds.nav_internet_explore, menu.getItem(0).getItemId());
        assertEquals(ViewIds.nav_files, menu.getItem(1).getItemId());
        assertEquals(ViewIds.nav_gallery, menu.getItem(2).getItemId());
        assertEquals(ViewIds.nav_photo_gallery, menu.getItem(3).getItemId());
    }
}
