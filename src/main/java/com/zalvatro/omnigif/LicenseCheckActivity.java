/*
 * Base activity that applies the stored theme and night mode, logs lifecycle steps, and checks
 * OmniApp.isAdsEnabled when it is created. If that check returns false in onCreate, it creates a
 * main-thread Handler and shows a non-cancelable warning dialog. Closing the dialog schedules a
 * recheck after a random delay. "Check again" shows a progress dialog, runs OmniApp.disableAds,
 * and shows the warning again if the check still fails. The Handler exists only when the check
 * failed at creation, so the dialog methods depend on that order, and onDestroy removes all
 * pending callbacks.
 */
package com.zalvatro.omnigif;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.download.DialogUtils;
import app.download.ViewUtils;

import java.util.Random;

public class LicenseCheckActivity extends AppCompatActivity {

    /**
     * Counts instances not yet finalized, in the same way as the fragment counter.
     */
    public static int instanceCount = 0;

    protected boolean created = false;
    private Handler handler;

    public LicenseCheckActivity() {
        super();
        instanceCount++;

        // theme 0 uses night mode
        int appTheme = OmniApp.getAppTheme();
        // Night mode is set in the constructor, before onCreate, so it is already in place when
        // the theme is applied.
        if (appTheme == 0)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Runs after the random delay and shows the warning again if isAdsEnabled is still false.
     */
    private Runnable recheckTask = () -> {
        if (!OmniApp.isAdsEnabled()) {
            showTamperedAlert();
        } else {
            Log.i("OmniGIF", "Check license returned OK, not showing alert any more.");
        }
    };

    private void scheduleRecheck() {
        // The seed is elapsed milliseconds modulo 1000, so there are only 1000 possible seeds.
        // nextInt(30000) gives a delay from 0 to 29999 ms.
        Random rand = new Random(SystemClock.elapsedRealtime() % 1000 );
        int nextCheckTime = rand.nextInt( 30000 );
        handler.postDelayed( recheckTask, nextCheckTime );
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void checkLicenseResult( AlertDialog dialog ) {
        // Dismissal and the follow-up alert are posted to the main-thread handler, so they run on
        // the UI thread whichever thread calls this method.
        handler.post( () -> dialog.dismiss() );
        if (OmniApp.isAdsEnabled()) {
            Log.i("OmniGIF", "Check license OK");
        } else {
            Log.i("OmniGIF", "Check license failed");
            handler.post( () -> showTamperedAlert() );
        }
    }

    public void runLicenseCheck( AlertDialog dialog ) {
        OmniApp.getInstance().disableAds( () -> checkLicenseResult( dialog ) );
    }

    public void onRecheckClicked( AlertDialog dialog, View v ) {
        // The progress dialog appears at once, the check starts one second later, and the warning
        // is dismissed straight away.
        AlertDialog recheckDlg = DialogUtils.showProgress( LicenseCheckActivity.this, StringResourceIds.loading );
        handler.postDelayed( () -> runLicenseCheck( recheckDlg ), 1000 );
        dialog.dismiss();
    }

    public void onTamperedAlertShown( AlertDialog dialog, DialogInterface dlgInterface ) {
        View posBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Close stays disabled for three seconds after the dialog appears, and then the handler
        // enables it again.
        posBtn.setEnabled( false );
        handler.postDelayed( () -> posBtn.setEnabled( true ), 3000 );
        // Setting the listener on the shown button replaces the default click handler, which would
        // close the dialog by itself. This handler schedules the recheck first and then dismisses
        // the dialog.
        posBtn.setOnClickListener( (View v) -> {
            scheduleRecheck();
            dialog.dismiss();
        });

        Button neutralBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralBtn.setOnClickListener( (View v) -> onRecheckClicked(dialog, v) );
    }

    /**
     * Empty hook that subclasses override to show loading state; BaseGifFragment.setLoading calls
     * it.
     */
    public void setLoadingState(boolean loading) {
    }

    public void showTamperedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LicenseCheckActivity.this);
        // Non-cancelable, so the back key and outside touches do not close the warning.
        builder.setCancelable(false);
        builder.setTitle(StringResourceIds.warning);
        builder.setMessage(StringResourceIds.apk_tampered_msg);
        builder.setNeutralButton(StringResourceIds.check_again, null);
        builder.setPositiveButton(StringResourceIds.close, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener( (DialogInterface dlgInterface) -> onTamperedAlertShown(dialog, dlgInterface) );
        dialog.show();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        instanceCount--;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views created afterwards use it.
        ViewUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        OmniApp.crashlyticsLog(String.format( "%s(%X).onCreate", this.getClass().getSimpleName(), this.hashCode()));
        created = true;
        if (!OmniApp.isAdsEnabled()) {
            handler = new Handler( getMainLooper() );
            showTamperedAlert();
        }
        // State is refreshed on both creation and destruction, after created is updated.
        OmniApp.refreshState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OmniApp.crashlyticsLog(String.format( "%s(%X).onDestroy", this.getClass().getSimpleName(), this.hashCode()));
        created = false;
        if (handler != null) {
            // Drops pending rechecks, button re-enables and dialog posts so that none of them run
            // after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        System.gc();
        OmniApp.refreshState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        OmniApp.crashlyticsLog(String.format( "%s(%X).onPause", this.getClass().getSimpleName(), this.hashCode()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        OmniApp.crashlyticsLog(String.format( "%s(%X).onResume", this.getClass().getSimpleName(), this.hashCode()));
    }
}
