/*
 * Abstract base for list multi-select listeners. It holds the current ActionMode and an active
 * flag that subclasses keep up to date, and finishActionMode ends the stored mode.
 */
package com.zalvatro.omnigif;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.AbsListView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class MultiChoiceActionModeListener implements AbsListView.MultiChoiceModeListener {
    protected boolean active;
    protected android.view.ActionMode actionMode;
    /**
     * Does nothing when no mode has been stored.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
    public boolean isActive() {
        return active;
    }
}
