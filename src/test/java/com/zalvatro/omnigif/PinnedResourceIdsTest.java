package com.zalvatro.omnigif;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The numbers in the code's constant classes name the resources they are meant to (res/values/public.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourceIdsTest {

    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    private void assertNames(String type, String name, int id) {
        assertEquals(type + "/" + name, resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
    }

    @Test
    public void libraryResourcesKeepTheCodesNumbers() {
        assertNames("string", "abc_action_bar_home_description", StringResourceIds.abc_action_bar_home_description);
        assertEquals("Navigate home", resources.getString(StringResourceIds.abc_action_bar_home_description));
        assertNames("integer", "abc_config_activityDefaultDur", IntegerIds.abc_config_activityDefaultDur);
        assertNames("id", "title", ViewIds.title);
        assertNames("id", "action_bar", ViewIds.action_bar);
        assertNames("animator", "design_fab_show_motion_spec", app.resources.ResourceIds.design_fab_show_motion_spec);
        assertNames("anim", "abc_fade_in", AnimResources.abc_fade_in);
    }
}
