/*
 * Collects GIF files into a list, reads each one's frame size, and hands the paths and the chosen
 * output size to GifEditor.mergeGifs on a worker thread. Files arrive from OmniApp's cache when
 * the view is created, and later from FileExplorerDialog; gifFiles and the adapter rows are filled
 * together in addGif. The two page callbacks act as buttons. The result returns to the UI thread
 * through the root view, which dismisses the progress dialog and shows either the output path or
 * an error.
 */
package com.zalvatro.omnigif;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.download.DialogUtils;
import app.download.FileUtils;

import com.zalvatro.omnigif.editor.GifEditor;
import com.zalvatro.omnigif.graphics.GifDecoder;
import com.zalvatro.omnigif.graphics.GifDecoderFactory;
import com.zalvatro.omnigif.localbrowse.FileExplorerDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Merges the GIFs handed over in OmniApp.getCachedFiles() into one GIF that plays them one after
 * the other. Every frame is fitted, centred on black, into the output size, which starts as the
 * size of the first GIF. The primary button merges, the secondary one adds another GIF.
 */
public class GifMergeFragment extends BaseGifFragment implements FileExplorerDialog.FileChosenListener {
    /**
     * Each merge writes a new file here, named by the current time in milliseconds.
     */
    private static final String encodedDir = MediaConstants.externalStorageDir + "/omnigif/_encoded/";

    /**
     * Holds the files in the order they are shown and merged; the adapter rows are added in the
     * same order.
     */
    private final ArrayList<File> gifFiles = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private EditText widthInput;
    private EditText heightInput;
    private TextView addMoreHint;
    private FileExplorerDialog fileBrowser;
    private AlertDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.gif_merge_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        widthInput = (EditText) view.findViewById(ViewIds.merge_output_width);
        heightInput = (EditText) view.findViewById(ViewIds.merge_output_height);
        addMoreHint = (TextView) view.findViewById(ViewIds.txt_add_more_gif_to_merge);
        addMoreHint.setText(StringResourceIds.gif_merge_add_more_file);
        listAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) view.findViewById(ViewIds.merge_list)).setAdapter(listAdapter);

        File[] handed = OmniApp.getCachedFiles();
        if (handed != null) {
            for (File file : handed) {
                addGif(file);
            }
        }
        // Cleared after use, so the handed files are taken only once; a file the decoder cannot
        // open is left out without a message.
        OmniApp.clearCachedFiles();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleRes(StringResourceIds.merge_gifs);
        setTabIndex(DrawableIds.vic_merge_file);
        setPageIndex(DrawableIds.vic_menu_add);
        // The merge menu appears only with two or more GIFs, the same test that onPageShown
        // applies.
        setShowMenu(gifFiles.size() >= 2);
        setShowSearch(true);
    }

    /** The primary button merges the list. */
    @Override
    public void onPageShown() {
        if (gifFiles.size() >= 2) {
            mergeInBackground();
        }
    }

    /** The secondary button adds another GIF to the list. */
    @Override
    public void onPageHidden() {
        if (fileBrowser == null) {
            fileBrowser = new FileExplorerDialog(getContext(), this);
        }
        fileBrowser.showDialog();
    }

    @Override
    public void onFileSelected(File file) {
        // The check reads the file's signature, so a GIF with another extension is accepted and a
        // renamed non-GIF is refused.
        if (!FileUtils.isGifFile(file)) {
            DialogUtils.showAlert(getContext(), StringResourceIds.error, StringResourceIds.error_only_support_gif);
            return;
        }
        addGif(file);
        setShowMenu(gifFiles.size() >= 2);
    }

    private void addGif(File file) {
        GifDecoder decoder = GifDecoderFactory.createDecoder(file.getAbsolutePath());
        if (decoder == null) {
            return;
        }
        int width = decoder.width();
        int height = decoder.height();
        // The decoder is freed at once, since only the frame size is needed here.
        decoder.free();
        // The first GIF sets the output size.
        if (gifFiles.isEmpty()) {
            widthInput.setText(String.valueOf(width));
            heightInput.setText(String.valueOf(height));
        }
        gifFiles.add(file);
        listAdapter.add(String.format("%s  (%d × %d)", file.getName(), width, height));
        // The hint stays visible until a second GIF is in the list.
        addMoreHint.setVisibility(gifFiles.size() < 2 ? View.VISIBLE : View.GONE);
    }

    private static int parseSize(EditText input) {
        try {
            // Empty, non-numeric or out-of-range text gives 0, which mergeInBackground rejects.
            return Integer.parseInt(input.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void mergeInBackground() {
        int width = parseSize(widthInput);
        int height = parseSize(heightInput);
        Context context = getContext();
        if (width <= 0 || height <= 0) {
            DialogUtils.showAlert(context, StringResourceIds.error, StringResourceIds.gif_merge_merge_gifs_falied);
            return;
        }
        progressDialog = DialogUtils.createProgressDialog(context, StringResourceIds.gif_merge_merge_gifs);
        progressDialog.show();
        // The paths are copied on the UI thread, so later additions to gifFiles do not touch the
        // worker's list.
        ArrayList<String> inputs = new ArrayList<>();
        for (File file : gifFiles) {
            inputs.add(file.getAbsolutePath());
        }
        View root = getView();
        new Thread() {
            @Override
            public void run() {
                // The folder is made on the worker thread before the output path is built; the
                // mkdirs result is not checked.
                new File(encodedDir).mkdirs();
                String output = encodedDir + System.currentTimeMillis() + ".gif";
                // Any result other than RESULT_OK counts as a failure.
                boolean merged = GifEditor.mergeGifs(inputs, width, height, output) == GifEditor.RESULT_OK;
                // The root view was taken on the UI thread before starting, and posting to it runs
                // the dismissal and the messages back on that thread.
                root.post(() -> {
                    progressDialog.dismiss();
                    if (merged) {
                        new SnackbarMessage(context, output).show();
                    } else {
                        // A failed merge's output file is deleted, whether or not one was written.
                        new File(output).delete();
                        DialogUtils.showAlert(context, StringResourceIds.error, StringResourceIds.gif_merge_merge_gifs_falied);
                    }
                });
            }
        }.start();
    }
}
