/*
 * Clears the frame editor's temporary frames folder on a background thread. It then posts back
 * through the fragment's RecyclerView to close the dialog, empty the frame list, refresh the
 * adapter and navigate back.
 */
package com.zalvatro.omnigif;

import androidx.appcompat.app.AlertDialog;

class ClearFramesThread extends Thread {
    final GifFrameEditFragment fragment;
    final AlertDialog dialog;

    ClearFramesThread(GifFrameEditFragment fragment, AlertDialog dialog) {
        super();
        this.fragment = fragment;
        this.dialog = dialog;
    }
    @Override
    public void run() {
        fragment.clearFramesTmpFolder();
        // Posting to the view runs the dialog, adapter and navigation work on the main thread.
        fragment.recyclerView.post(() -> {
            dialog.dismiss();
            fragment.frames.clear();
            fragment.frameAdapter.notifyDataSetChanged();
            fragment.getMainActivity().onBackPressed();
        });
    }
}
