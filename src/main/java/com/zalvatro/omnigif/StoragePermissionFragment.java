/*
 * Gives fragments a way to check for and request read and write access to external storage, and to
 * react to the user's answer. A subclass calls ensureStoragePermission. If that makes a request,
 * onRequestPermissionsResult later calls onPermissionGranted when every permission was granted,
 * and onPermissionDenied otherwise. OmniApp.refreshState is called both when the fragment is
 * created and when it is destroyed.
 */
package com.zalvatro.omnigif;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.download.Analytics;

import androidx.core.content.ContextCompat;

/**
 * A base-fragment which checks whether the app has permission to read and write storage, and can request
 * the permission from the system.
 * To effectively use this Fragment within your Activity, override onPermissionGranted, and invoke
 * ensureStoragePermission when necessary.
 */
public class StoragePermissionFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app state is refreshed here at creation and again at destruction, around this
        // fragment's lifetime.
        OmniApp.refreshState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OmniApp.refreshState();
    }

    /**
     * Empty by default; subclasses put the work that needs storage here.
     */
    protected void onPermissionGranted() {
    }

    /**
     * Callback from the OS which tells us if the user granted a permission request or not.
     * @param requestCode The requestCode passed into requestPermissions(String[], int).
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions; all of them must be
     *                     granted for onPermissionGranted to be called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty result array counts as a denial.
        if (grantResults.length == 0) {
            onPermissionDenied();
            return;
        }
        // requestCode is not checked, so every permission result delivered to this fragment goes
        // through the same all-granted test; a single denial is enough to fail.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                onPermissionDenied();
                return;
            }
        }
        onPermissionGranted();
    }

    /**
     * Request external storage permission if not already granted.
     * @return true if a permission request was made.
     */
    protected boolean ensureStoragePermission() {
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Both permissions are requested, with request code 1, whenever either one is missing.
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return true;
        }
        // When both permissions are already held, this returns false without calling
        // onPermissionGranted, so in that case the caller must carry on by itself.
        return false;
    }

    /**
     * Check if the given permission has been granted.
     * @return true if the permission is granted, false otherwise.
     */
    public boolean hasPermission(String permission) {
        // Relies on getActivity, so the fragment must be attached when this is called.
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Log the denial and show a dialog explaining that external storage cannot be accessed.
     */
    protected void onPermissionDenied() {
        Analytics.logMessage("User denied our request for accessing external storage", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled; the only way out is the OK button, which just closes it.
        builder.setCancelable(false);
        builder.setMessage(StringResourceIds.cannot_access_external_storage_dialog_message);
        builder.setPositiveButton(StringResourceIds.ok, null);
        builder.create().show();
    }
}
