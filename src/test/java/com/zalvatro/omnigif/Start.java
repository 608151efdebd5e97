/*
 * Drives the app's first launch under Robolectric with native drawing and saves two screenshots of
 * it. start() hooks the media store provider over the storage folder, launches GifMainActivity
 * with a launcher intent, then alternates run() and screen(). run() advances the main looper in
 * 100 ms steps, draws the window each step and grants any new permission request. screen() draws
 * the activity window and every showing dialog into one bitmap, prints the visible texts and
 * writes a PNG. The static field answered is shared by all run() calls so each permission request
 * is granted only once.
 */
package com.zalvatro.omnigif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvatro.omnigif.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start: Robolectric stands in for the phone, and this class does the phone's part only. It starts the
 * manifest's application (OmniAppPro) and GifMainActivity as the launcher does, taps Allow when the app asks for
 * storage, lets the app run, and saves what the screen shows as PNGs under target/, printing the texts on it.
 * The licence check refuses, so the app's alert comes first; the start closes it as a user would.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws IOException {
        // The phone's media store (stubs/), over the storage folder the app took at its start.
        ShadowEnvironment.setExternalStorageDirectory(new File(MediaConstants.externalStorageDir).toPath());
        // The authority "media" is the one MediaStore content URIs use, so the app's MediaStore
        // queries reach the stub provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        // The explicit class gives buildActivity a component to start, while the action, category
        // and flag match what a launcher sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, GifMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out and has the nonzero size that the bitmaps in run() and screen() need.
        Activity activity = Robolectric.buildActivity(GifMainActivity.class, launch).setup().get();
        // One second in, the app shows its drawer (it closes it after 1.5 s) under the licence alert.
        run(activity, Duration.ofSeconds(1));
        screen(activity, "start-1-licence-alert");

        // The cast assumes the newest dialog is the licence AlertDialog; any other dialog type
        // makes it throw.
        View close = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // Polls at most 100 steps of 100 ms, which is 10 s of looper time, for Close to become
        // enabled; after that limit the click is made anyway.
        for (int i = 0; i < 100 && !close.isEnabled(); i++) {
            run(activity, Duration.ofMillis(100));
        }
        close.performClick();
        // One more step lets the work posted by the click, such as the dismissal, run before the
        // capture.
        run(activity, Duration.ofMillis(100));
        screen(activity, "start-2-main");
    }

    /**
     * Compared by identity, so the same request object is never granted twice, even though
     * getLastRequestedPermission keeps returning it.
     */
    private static ShadowActivity.PermissionsRequest answered;

    /**
     * Lets the app run for the given time, drawing its window as the screen does (the drawer slides in draw), and
     * tapping Allow whenever it asks for permissions.
     */
    private static void run(Activity activity, Duration time) {
        View decor = activity.getWindow().getDecorView();
        // This bitmap is thrown away; drawing into it only drives the animations that advance in
        // draw.
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Time goes in whole 100 ms steps and is rounded up: 150 ms gives steps at 0 and 100, so
        // 200 ms pass, and one second gives 10 steps.
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            decor.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only the latest request is visible, so if two requests come within one step, only
            // the second is answered.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                // Granting on the application makes later permission checks pass; the result
                // callback is then called directly, because nothing else delivers it here.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                System.out.println("Allow: " + Arrays.toString(request.requestedPermissions));
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
        }
    }

    /** Draws the activity's window and every dialog window on top (dimmed behind, centred) into target/name.png. */
    private static void screen(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Dialogs are drawn into this same bitmap, so the PNG has the activity window's size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        System.out.println("Screen " + name + ":");
        printTexts(decor);
        // getShownDialogs also lists dialogs that were shown and later dismissed, hence the
        // isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            View dialogDecor = dialog.getWindow().getDecorView();
            // Black at alpha 153 of 255 (60%) dims everything drawn so far; with several dialogs,
            // each later one dims the ones below it.
            canvas.drawColor(Color.argb(153, 0, 0, 0));
            canvas.save();
            // Centres the dialog: on a 720 px-wide window (360 dp at xhdpi), a 600 px-wide dialog
            // would start at x = (720 − 600) / 2 = 60.
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            // Restoring undoes the translation, so offsets do not add up from one dialog to the
            // next.
            canvas.restore();
            System.out.println(" dialog:");
            printTexts(dialogDecor);
        }
        // The path is relative to the working directory, so "target" must already exist or the
        // stream throws IOException.
        File png = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Walks depth-first in child order. A view that is not shown, itself or through a hidden
     * ancestor, is skipped with its whole subtree. Button labels print too, since buttons are
     * TextViews.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
