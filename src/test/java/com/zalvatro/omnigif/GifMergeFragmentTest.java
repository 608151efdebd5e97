/*
 * Drives the merge page of the main activity: a selection containing a non-GIF must be refused
 * with an error dialog and must never reach its completion callback. Two GIFs are checked, even
 * while the activity is stopped, and then listed on the merge page. Pressing the floating button
 * merges them at the typed size, and the decoded output must hold the first GIF's frames followed
 * by the second's.
 */
package com.zalvatro.omnigif;

import static com.zalvatro.omnigif.GifEditActivityTest.OUTPUT;
import static com.zalvatro.omnigif.GifEditActivityTest.closeLicenceAlert;
import static com.zalvatro.omnigif.GifEditActivityTest.makeGif;
import static com.zalvatro.omnigif.GifEditActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** GIFs selected on the main page are merged in order at the chosen size; a non-GIF is refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifMergeFragmentTest {

    @Test
    public void selectedGifsAreMergedInOrderAtTheChosenSize() throws Exception {
        // File a has two frames, red then green, each 200 ms long; file b has one blue frame
        // lasting 300 ms.
        File[] files = {makeGif("a.gif", 40, 200, Color.RED, Color.GREEN), makeGif("b.gif", 80, 300, Color.BLUE)};
        File text = new File(files[0].getParentFile(), "notes.txt");
        Files.write(text.toPath(), "no GIF".getBytes());
        ActivityController<GifMainActivity> controller = Robolectric.buildActivity(GifMainActivity.class).setup();
        GifMainActivity activity = controller.get();
        closeLicenceAlert();
        NavigationView nav = activity.findViewById(ViewIds.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.nav_merge));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main) instanceof GifMergeFragment);
        // The hint to add more GIFs is showing while the merge list is still empty.
        assertTrue(activity.findViewById(ViewIds.txt_add_more_gif_to_merge).isShown());
        // Files are selected on the file browser page.
        activity.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.nav_files));
        shadowOf(Looper.getMainLooper()).idle();

        // The callback throws, so the test fails if the merge goes ahead despite the text file.
        activity.mergeGifFiles(new File[]{files[0], text}, () -> { throw new AssertionError("merged a non-GIF"); });
        waitFor(() -> GifEditActivityTest.dialogSaying(activity.getString(StringResourceIds.error_only_support_gif)) != null);

        boolean[] done = {false};
        activity.mergeGifFiles(files, () -> done[0] = true);
        // The user leaves the app while the files are checked, and comes back to the merge page.
        controller.pause().stop();
        waitFor(() -> done[0]);
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(ViewIds.merge_list);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) activity.findViewById(ViewIds.merge_output_width)).setText("60");
        ((EditText) activity.findViewById(ViewIds.merge_output_height)).setText("30");

        OUTPUT.mkdirs();
        GifEditActivityTest.clear(OUTPUT);
        // The output directory is emptied so that assertOutput sees only the file this merge
        // writes.
        activity.findViewById(ViewIds.primary_fab).performClick();
        // The merge ends with its progress dialog replaced by the preview of the result.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing() && ShadowDialog.getLatestDialog() != progress);
        // Expected timestamps 0, 200, 400: a's frames start at 0 and 200, b's frame at 200 + 200 =
        // 400, and b's own 300 ms is the last frame's length, adding no further timestamp.
        GifEditActivityTest.assertOutput(OUTPUT, 60, 30, new int[]{0, 200, 400}, Color.RED, Color.GREEN, Color.BLUE);
    }
}
