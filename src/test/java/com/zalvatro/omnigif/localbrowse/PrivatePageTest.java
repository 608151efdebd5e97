/*
 * Drives the private gallery through its password prompt in a Robolectric activity. The setup
 * saves a password and one private file on disk, and the page is then opened from the navigation
 * menu. A wrong password and then the right one are typed into the same dialog. After each click,
 * idle pumps the main looper until the page's contentLoaded flag turns true, so the assertions
 * that follow see the result of any background loading.
 */
package com.zalvatro.omnigif.localbrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.zalvatro.android.widget.SectionGridView;
import com.zalvatro.omnigif.GifMainActivity;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.data.GifLocalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** With a password set, the private page loads nothing until the right password is entered. */
@RunWith(RobolectricTestRunner.class)
public class PrivatePageTest {

    /**
     * Depth-first search of a view tree that returns the first EditText it meets, or null if there
     * is none; searching the whole decor view means the test does not rely on the dialog's layout
     * ids.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Stops after at most 300 rounds of 10 ms (about three seconds) so an unloaded page cannot
     * hang the test; the sleep gives other threads time between looper runs.
     */
    private static void idle(GifLocalBaseFragment page) throws InterruptedException {
        for (int i = 0; i < 300 && !page.contentLoaded; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void privatePageOpensOnlyWithTheRightPassword() throws Exception {
        // Both storage permissions are granted before the activity is built, so its permission
        // checks already pass at start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Creates the folder for the password file before setPrivatePassword is called.
        new File(MediaConstants.passwordFilePath).getParentFile().mkdirs();
        OmniApp.setPrivatePassword("1234");
        // The private copy is stored under the encoded form of /Pictures/cat.gif, giving the page
        // one folder holding one file.
        File stored = new File(MediaConstants.privateDirPath + app.download.FileUtils.encodePathSegments("/Pictures/cat.gif"));
        stored.getParentFile().mkdirs();
        stored.createNewFile();
        // Marks the local data for reload so the file created above is seen.
        GifLocalData.instance().markAllNeedReload();
        OmniApp.setNavigationSource(1);
        GifMainActivity activity = Robolectric.buildActivity(GifMainActivity.class).setup().get();

        ((NavigationView) activity.findViewById(ViewIds.nav_view)).getMenu().performIdentifierAction(ViewIds.nav_private, 0);
        // Runs the pending fragment change so that the page and its password dialog exist before
        // they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        GifPrivateGalleryFragment page = (GifPrivateGalleryFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = findEditText(dialog.getWindow().getDecorView());
        password.setText("0000");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With a wrong password, contentLoaded stays false, so this wait runs its full three
        // seconds.
        idle(page);

        assertTrue(dialog.isShowing());
        assertFalse(page.contentLoaded);

        // The dialog stayed open, so the same field and button are used again for the right
        // password.
        password.setText("1234");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(page);

        assertTrue(page.contentLoaded);
        SectionGridView grid = activity.findViewById(ViewIds.gridview_gifs);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The folder "Pictures" and its one item.
        assertEquals(2, grid.getAdapter().getItemCount());
    }
}
