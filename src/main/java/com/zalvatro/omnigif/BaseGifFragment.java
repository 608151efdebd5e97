/*
 * Base for the app's page fragments. It forwards page-level UI requests to the hosting activity:
 * floating-button icons and visibility, the action-bar title and the loading state. The
 * floating-button methods need a GifMainActivity host, and setLoading needs a LicenseCheckActivity
 * host. On every resume it hides both floating buttons, so a subclass that wants them must show
 * them again after calling super.onResume. A static counter goes up in the constructor and down in
 * finalize.
 */
package com.zalvatro.omnigif;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class BaseGifFragment extends StoragePermissionFragment {
    /**
     * Counts instances that have not yet been garbage-collected. It is not synchronized.
     */
    public static int instanceCount = 0;
    private boolean currentPage;

    public BaseGifFragment() {
        super();
        instanceCount++;
    }

    /**
     * Does nothing while detached, when getActivity is null. The cast throws ClassCastException if
     * the host is not a LicenseCheckActivity.
     */
    protected void setLoading(boolean loading) {
        LicenseCheckActivity act = (LicenseCheckActivity)getActivity();
        if (act != null)
            act.setLoadingState(loading);
    }

    /**
     * getMainActivity returns null while detached, so this method and the three like it throw
     * NullPointerException if called then.
     */
    public void setTabIndex( int index ) {
        getMainActivity().setPrimaryFabIcon(index);
    }

    public void setShowMenu( boolean show ) {
        getMainActivity().setPrimaryFabShown(show);
    }

    public void setPageIndex( int index ) {
        getMainActivity().setSecondaryFabIcon(index);
    }

    public void setShowSearch( boolean show ) {
        getMainActivity().setSecondaryFabShown(show);
    }

    public void onPageShown() {
    }

    public void onPageHidden() {
    }

    /**
     * Resolves the string resource and sends it through setTitle. It does nothing while detached.
     */
    protected void setTitleRes( int resId ) {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            setTitle(activity.getString(resId));
        }
    }

    /**
     * Both a missing activity and a missing support action bar leave the title unchanged.
     */
    protected void setTitle( String title ) {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
        instanceCount--;
    }

    @Override public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both floating buttons start hidden on each resume; a subclass turns them on again after
        // super.onResume if it needs them.
        setShowMenu(false);
        setShowSearch(false);
        // Logs the class simple name with the hash code in hex, for example
        // "GifPage(1A2B3C).onResume".
        OmniApp.crashlyticsLog(String.format( "%s(%X).onResume", this.getClass().getSimpleName(), this.hashCode()));
    }

    /**
     * Returns false, meaning the page has no internal back step of its own. Subclasses with nested
     * navigation override it.
     */
    public boolean canGoBack() {
        return false;
    }

    protected GifMainActivity getMainActivity() {
        return (GifMainActivity)getActivity();
    }

    /**
     * Only stores the flag; nothing in this class reads it.
     */
    public void setCurrentPage(boolean currentPage) {
        this.currentPage = currentPage;
    }

    public boolean isCurrentPage() {
        return currentPage;
    }
}
