/*
 * Lets the user open one GIF, split it into per-frame image files and edit those frames in a
 * selectable grid before encoding a new GIF. loadGif decodes the file on a worker thread, builds
 * one PlaybackState per frame into the shared frames list, and then rebuilds the RecyclerView,
 * adapter and selection tracker on the UI thread. Selecting frames starts an action mode whose
 * items mark frames for deletion, restore them, or set delay or caption. Those edits change only
 * the PlaybackState objects and are redrawn through refreshFrameViews. applyChanges later reads
 * the kept frames on another thread and writes either a plain encode or a captioned and
 * watermarked render into encodedDir.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.DialogUtils;
import app.download.FileUtils;
import app.download.ViewUtils;

import com.bilibili.burstlinker.BurstLinker;
import com.zalvatro.omnigif.editor.GifEditor;
import com.zalvatro.omnigif.graphics.GifDecoder;
import com.zalvatro.omnigif.graphics.GifDecoderFactory;
import com.zalvatro.omnigif.localbrowse.FileExplorerDialog;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.Selection;
import androidx.recyclerview.selection.SelectionPredicates;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class GifFrameEditFragment extends BaseGifFragment implements FileExplorerDialog.FileChosenListener {

    /**
     * Output folder for applied edits; each run writes a new file here named by the current time
     * in milliseconds.
     */
    private static String encodedDir = MediaConstants.externalStorageDir + "/omnigif/_encoded/";

    private Context appContext;
    private FileExplorerDialog fileBrowser;
    private View emptyHintView;
    private FrameLayout gridContainer;
    RecyclerView recyclerView;
    /**
     * Pixel size of every grid cell, computed when a GIF is loaded and applied to each item view
     * as the adapter creates it.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Dimensions of the loaded GIF as reported by its decoder. They are written on the loading
     * thread and read when sizing cells and when rendering captions.
     */
    private int gifWidth;
    private int gifHeight;
    FrameAdapter frameAdapter;
    private GridLayoutManager gridLayoutManager;
    private SelectionTracker<Long> selectionTracker;
    private ActionMode actionMode;
    /**
     * Last known answer of selectionTracker.hasSelection(), so the observer reacts only when the
     * selection goes from none to some or back.
     */
    private boolean hasSelection;
    private androidx.appcompat.app.AlertDialog progressDialog;
    private SnackbarMessage loader;
    /**
     * Watermark drawn on rendered output. Null means none has been chosen yet, and several paths
     * then fill it from OmniApp.getWatermark().
     */
    protected String watermarkText;

    /**
     * One entry per decoded frame, indexed by adapter position. Selection keys are those same
     * positions, so they are cast to int and used directly as indices here. It is replaced only
     * inside the UI-thread block posted by loadGif.
     */
    ArrayList<PlaybackState> frames = new ArrayList<>();

    private SelectionTracker.SelectionObserver selectionObserver = new SelectionTracker.SelectionObserver<Long>() {
        @Override
        public void onSelectionChanged() {
            // Only a change between no selection and some selection matters here. Adding a second
            // selected frame does not restart the action mode.
            boolean hasSelectionNow = selectionTracker.hasSelection();
            if (hasSelection != hasSelectionNow) {
                hasSelection = hasSelectionNow;
                // Every item view ever created is updated, including detached ones, so recycled
                // views already show the right state when they reappear.
                for (GifFrameItemView iv : frameAdapter.frameViews) {
                    iv.setHasSelection(hasSelectionNow);
                }

                if (hasSelection) {
                    // The first selected frame opens the action mode. Clearing the selection
                    // closes it, and onDestroyActionMode then clears the tracker again, which
                    // leaves hasSelection false and causes no further work.
                    recyclerView.startActionMode(actionModeCallback);
                } else {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                }
            }
        }

        @Override
        public void onItemStateChanged(Long key, boolean selected) {
            Log.d("GifFrameEditFgmt", "onItemStateChanged() called with: key = [" + key + "], selected = [" + selected + "]");
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            MenuInflater menuInflater = mode.getMenuInflater();
            ViewUtils.setImmersiveMode(getActivity(), true);
            setLoading(true);
            menuInflater.inflate(MenuIds.menu_frame_edit_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The selection is read before mode.finish() below, because finishing the mode clears
            // the tracker through onDestroyActionMode.
            Selection<Long> selection = selectionTracker.getSelection();

            boolean updateFrameItems = true;
            if (item.getItemId() == ViewIds.menu_edit_frame_delete) {
                for (long id : selection) {
                    PlaybackState frame = frames.get((int) id);
                    // Deletion only flags the frame as paused. The frame stays in the list, the
                    // grid shows it as marked, and applyChanges skips it when encoding.
                    frame.setPaused(true);
                }
            } else if (item.getItemId() == ViewIds.menu_edit_frame_restore) {
                for (long id : selection) {
                    PlaybackState frame = frames.get((int) id);
                    frame.reset();
                }
            } else if (item.getItemId() == ViewIds.menu_edit_frame_delay) {
                // Keys are copied into a list because the dialog answers after mode.finish() has
                // already cleared the live selection.
                ArrayList<Long> selectedFrames = new ArrayList<>();
                int startValue = 10;
                for (long id : selection) {
                    if (selectedFrames.isEmpty()) {
                        // With several frames selected, the dialog starts from the first frame's
                        // defaultPosition. With one frame it starts from that frame's current
                        // delay. For example, a single frame whose delay was set to 200 opens at
                        // 200.
                        if (selection.size() > 1) {
                            startValue = frames.get((int) id).frameInfo.defaultPosition;
                        } else {
                            startValue = frames.get((int) id).getPosition();
                        }
                    }
                    selectedFrames.add(id);
                }
                new SeekBarValueDialog(appContext, getString(StringResourceIds.frame_edit_set_frame_delay), startValue, "ms", progress -> {
                    setFrameDelay(selectedFrames, progress);
                }).show();
                // Delay and caption changes refresh the grid themselves once their dialogs return,
                // so the immediate refresh is skipped for them.
                updateFrameItems = false;
            } else if (item.getItemId() == ViewIds.menu_edit_frame_caption) {
                showCaptionDialog(selection);
                updateFrameItems = false;
            }

            if (updateFrameItems) {
                refreshFrameViews();
            }

            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing here fires the selection observer, which turns off the selection look on
            // every item view.
            selectionTracker.clearSelection();
            actionMode = null;
            setLoading(false);
        }
    };

    private void openEditedGif(String outputFile) {
        // Posted to the RecyclerView's thread because this is called from the encoding worker
        // thread.
        recyclerView.post(() -> openPreview(outputFile));
    }

    private boolean isFileChooserShown() {
        return fileBrowser != null && fileBrowser.isShowing();
    }

    private void openFileChooser() {
        if (fileBrowser == null) {
            fileBrowser = new FileExplorerDialog(appContext, this);
        }

        fileBrowser.showDialog();
    }

    private void showProgressDialog(int msgId) {
        // Posted so that worker threads can call this. The dialog is created later on the UI
        // thread and stored for dismissProgressDialog.
        gridContainer.post(() -> {
            progressDialog = DialogUtils.createProgressDialog(appContext, msgId);
            progressDialog.show();
        });
    }

    @SuppressLint("SetTextI18n")
    private void openPreview(String photo) {
        loader = new SnackbarMessage(appContext, photo);
        loader.show();
    }

    /**
     * caption, delay change need to refresh view
     */
    private void refreshFrameViews() {
        // Views with no containing view holder are detached from the list and are skipped. Their
        // state is set again in onBindViewHolder when they are reused.
        for (GifFrameItemView iv : frameAdapter.frameViews) {
            RecyclerView.ViewHolder vh = recyclerView.findContainingViewHolder(iv);
            if (vh == null) {
                continue;
            }

            // The position comes from the view holder rather than from the view, because one view
            // can show different frames as it is recycled.
            int adapterPos = vh.getAdapterPosition();
            PlaybackState frameInfo = frames.get(adapterPos);
            iv.setMarkForDelete(frameInfo.isPaused());
            iv.showDelay(frameInfo.hasPosition(), frameInfo.getPosition());
            iv.showCaption(frameInfo.hasLabel(), frameInfo.getLabel());
        }
    }

    private void applyCaption(ArrayList<Long> selectedKeys, String caption) {
        for (long key : selectedKeys) {
            PlaybackState frame = frames.get((int) key);
            frame.setLabel(caption);
        }
        refreshFrameViews();
    }

    private void setFrameDelay(ArrayList<Long> selectedKeys, int delay) {
        // Delays are clamped to at least 10 ms. A dialog value of 5 is stored as 10, while 40 is
        // stored unchanged.
        if (delay < 10) {
            delay = 10;
        }

        for (long key : selectedKeys) {
            PlaybackState frame = frames.get((int) key);
            frame.setPosition(delay);
        }

        refreshFrameViews();
    }

    /**
     * Apply frame changes (modify, delete...)
     */
    private void applyChanges() {
        boolean needEdit = true;
        // Encoding goes ahead without a scan only when there are frames and watermark text is set.
        // Otherwise at least one frame must report isActive() or isPaused(), or the user gets a
        // no-modification alert.
        if (frames == null || frames.isEmpty()
                || watermarkText == null || watermarkText.isEmpty()) {
            needEdit = false;
            for (PlaybackState frame : frames) {
                if (frame.isActive() || frame.isPaused()) {
                    needEdit = true;
                    break;
                }
            }
        }

        if (!needEdit) {
            DialogUtils.showAlert(appContext, StringResourceIds.error, StringResourceIds.error_no_modification);
            return;
        }

        showProgressDialog(StringResourceIds.frame_edit_apply_frame_changes);

        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<String> imageFiles = new ArrayList<>();
                    ArrayList<Integer> frameDelays = new ArrayList<>();
                    ArrayList<String> captions = new ArrayList<>();
                    // A set watermark alone forces the rendering path. Otherwise the first kept
                    // frame with a non-empty caption switches it on.
                    boolean hasCaption = watermarkText != null && !watermarkText.isEmpty();
                    for (int index = 0; index < frames.size(); index++) {
                        PlaybackState frame = frames.get(index);
                        // Frames marked for deletion are left out, so the three lists stay
                        // parallel and hold only kept frames, in their original order.
                        if (frame.isPaused()) {
                            continue;
                        }

                        imageFiles.add(frame.sourcePath);
                        frameDelays.add(frame.getPosition());
                        String caption = frame.getLabel();
                        captions.add(caption);
                        if (!hasCaption && caption != null && !caption.isEmpty()) {
                            hasCaption = true;
                        }
                    }
                    String outputGif = encodedDir + System.currentTimeMillis() + ".gif";
                    // Creates the output folder if needed before either encoder writes to it.
                    new File(encodedDir).mkdirs();
                    int result;
                    if (!hasCaption) {
                        result = GifEditor.encodeGif(imageFiles, frameDelays, outputGif);
                    } else {
                        // Rendering calls getTextBounds on the watermark, so it must not be null
                        // here. The stored app watermark is used when none was chosen.
                        if (watermarkText == null) {
                            watermarkText = OmniApp.getWatermark();
                        }

                        result = renderAndEncode(imageFiles, captions, frameDelays, outputGif);
                    }

                    // Both encoding paths return 0 on success. renderAndEncode returns 1 when it
                    // catches an exception.
                    if (result != 0) {
                        DialogUtils.showAlert(appContext, StringResourceIds.error, StringResourceIds.frame_edit_apply_frame_changes_failed);
                    } else {
                        openEditedGif(outputGif);
                    }
                } catch (Exception ex) {
                    Log.e("GifFrameEditFgmt", "Error during apply edits : " + ex.toString());
                    ex.printStackTrace();
                } finally {
                    // Runs on every path, including failures, so the progress dialog is always
                    // asked to close.
                    dismissProgressDialog();
                }
            }
        }.start();
    }

    final void clearFramesTmpFolder() {
        if (frames != null && frames.size() > 0) {
            try {
                // Extracted frames are assumed to share one folder. That folder is found from the
                // first frame's path, emptied file by file and then removed. Any exception, such
                // as a null listing, is caught and printed.
                File firstFramesTmp = new File(frames.get(0).sourcePath);
                File framesTmpFolder = firstFramesTmp.getParentFile();
                File[] files = framesTmpFolder.listFiles();
                for (File f : files) {
                    f.delete();
                    Log.d("GifFrameEditFgmt", "clearFramesTmpFolder: " + f.getName());
                }
                framesTmpFolder.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private int renderAndEncode(ArrayList<String> imageFiles,
                                ArrayList<String> captions,
                                ArrayList<Integer> frameDelays,
                                String outputGif) {
        int result;
        BurstLinker linker = new BurstLinker();
        try {
            linker.init(gifWidth, gifHeight, outputGif);
            // Caption text size scales with the GIF. For a landscape or square 480x360 GIF it is
            // 360/12 = 30 px, and for a portrait 360x480 GIF it is 480/16 = 30 px.
            int textSize = gifHeight <= gifWidth ? gifHeight / 12 : gifHeight / 16;
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(textSize);

            TextPaint watermarkPaint = new TextPaint();
            watermarkPaint.setColor(0x66ffffff);
            // The watermark is a translucent bold italic sized at a twentieth of the shorter side,
            // for example 360/20 = 18 px.
            watermarkPaint.setTextSize(Math.min(gifWidth, gifHeight) / 20.f);
            watermarkPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC));
            watermarkPaint.setAntiAlias(true);
            watermarkPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

            Rect lastTextBounds = new Rect();
            // The watermark bounds are measured once and reused for every frame, since the text
            // and paint do not change inside the loop.
            watermarkPaint.getTextBounds(watermarkText, 0, watermarkText.length(), lastTextBounds);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Frames must decode as mutable bitmaps, because captions and the watermark are drawn
            // directly onto them.
            options.inMutable = true;
            for (int i = 0; i < imageFiles.size(); i++) {
                Bitmap image = BitmapFactory.decodeFile(imageFiles.get(i), options);
                String caption = captions.get(i);
                if (caption != null && !caption.isEmpty()) {
                    // Captions are drawn only on frames that have one, but the watermark is drawn
                    // on every kept frame.
                    GifEditActivity.drawCaption(image, caption, textPaint, -1, Color.WHITE, 0.f, textSize / 4, textSize);
                }
                GifEditActivity.drawWatermark(image, watermarkText, watermarkPaint, lastTextBounds);
                linker.connect(image, 4, 0, frameDelays.get(i));
            }

            // The linker is released before finalizeGif is called on the same output path.
            linker.release();
            result = GifEditor.finalizeGif(outputGif);
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 1; //error
        }

        return result;
    }

    private int getGridSpanCount() {
        // A value of 1 is Configuration.ORIENTATION_PORTRAIT, so the grid has two columns in
        // portrait and four in any other orientation.
        return appContext.getResources().getConfiguration().orientation == 1 ? 2 : 4;
    }

    private boolean hasCaptionedFrame() {
        for (PlaybackState frame : frames) {
            // Frames marked for deletion are ignored, matching what applyChanges would actually
            // encode.
            if (!frame.isPaused() && frame.hasLabel()) {
                return true;
            }
        }

        return false;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Decodes the GIF and extracts its frames in the background, then builds the frame grid.
     */
    private void loadGif(final File gifFile) {
        showProgressDialog(StringResourceIds.loading);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Clears the temporary folder of the previous GIF while frames still holds its
                    // paths. The list is only swapped later, on the UI thread.
                    clearFramesTmpFolder();
                    final ArrayList<PlaybackState> newFrames = new ArrayList<>();
                    GifDecoder decoder = GifDecoderFactory.createDecoder(gifFile.getAbsolutePath());
                    if (decoder == null) {
                        String error = getString(StringResourceIds.error_cannot_decode_gif);
                        DialogUtils.showAlertMessage(appContext, getString(StringResourceIds.error), error);
                        // Throwing skips the rest of loading. The catch below only prints the
                        // exception, and the progress dialog is still dismissed afterwards.
                        throw new RuntimeException(error);
                    }

                    gifWidth = decoder.width();
                    gifHeight = decoder.height();
                    ArrayList<String> imageFiles = GifEditor.extractFrames(gifFile);
                    if(imageFiles == null || imageFiles.size() == 0) {
                        String error = getString(StringResourceIds.error_cannot_extract_gif_frames);
                        DialogUtils.showAlertMessage(appContext, getString(StringResourceIds.error), error);
                        throw new RuntimeException(error);
                    }

                    int playTime = 0;
                    // The decoder's frame count drives this loop and indexes imageFiles, so
                    // extraction must produce at least that many files. Each frame gets the
                    // running sum of earlier delays: with delays 100, 80 and 60, the start times
                    // are 0, 100 and 180.
                    for (int index = 0; index < decoder.getNumOfFrames(); index++) {
                        newFrames.add(new PlaybackState(decoder.getFrameInformation(index), imageFiles.get(index), playTime));
                        playTime += newFrames.get(index).getPosition();
                    }

                    // Grid construction touches views, so it is posted to the UI thread; frames
                    // are swapped in there before the new adapter is set, so the adapter sees the
                    // full list on its first layout.
                    gridContainer.post(() -> {
                        emptyHintView.setVisibility(View.GONE);
                        gridContainer.removeAllViews();
                        frames.clear();
                        frames.addAll(newFrames);

                        // A new RecyclerView, adapter and selection tracker are built for each
                        // loaded GIF. Nothing from the previous grid is reused.
                        recyclerView = new RecyclerView(appContext);
                        recyclerView.setVerticalScrollBarEnabled(true);
                        gridContainer.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        gridLayoutManager = new GridLayoutManager(appContext, getGridSpanCount());
                        recyclerView.setLayoutManager(gridLayoutManager);
                        frameAdapter = new FrameAdapter();
                        recyclerView.setAdapter(frameAdapter);

                        int totalWidth = getResources().getDisplayMetrics().widthPixels;
                        totalWidth -= (int) ViewUtils.dpToPx(8.0F, appContext);
                        final int itemPadding = (int) ViewUtils.dpToPx(2.0F, appContext);
                        // Width is one column of the screen less the 8dp grid margin and 2dp
                        // padding per side, following the span count used by the layout manager.
                        itemWidth = (totalWidth / getGridSpanCount()) - itemPadding * 2;
                        // Height keeps the GIF's aspect ratio using integer math. A cell 519 px
                        // wide for a 480x360 GIF gives 519*360/480 = 389 px.
                        itemHeight = itemWidth * gifHeight / gifWidth;

                        // Keys are adapter positions stored as Long values. PositionKeyProvider
                        // and TouchDetailsLookup connect them to views and touches.
                        SelectionTracker.Builder<Long> builder = new SelectionTracker.Builder<>("FrameSelection", recyclerView, new PositionKeyProvider(), new TouchDetailsLookup(), StorageStrategy.createLongStorage());
                        builder.withSelectionPredicate(SelectionPredicates.createSelectAnything());
                        selectionTracker = builder.build();
                        selectionTracker.addObserver(selectionObserver);
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs after both success and caught failure, but not inside a finally block, so
                // only Exceptions reach it.
                dismissProgressDialog();
            }
        }.start();
    }

    /**
     * View holder that provides the item details (position and key) for the selection tracker.
     */
    private static class FrameViewHolder extends RecyclerView.ViewHolder {
        public FrameViewHolder(View itemView) {
            super(itemView);
        }

        public ItemDetailsLookup.ItemDetails<Long> getItemDetails() {
            return new ItemDetailsLookup.ItemDetails<Long>() {
                @Override
                public int getPosition() {
                    // The adapter position and the selection key are the same number here, because
                    // FrameAdapter uses stable ids equal to positions.
                    return FrameViewHolder.this.getAdapterPosition();
                }

                @Override
                public Long getSelectionKey() {
                    return FrameViewHolder.this.getItemId();
                }
            };
        }
    }

    public class PositionKeyProvider extends ItemKeyProvider<Long> {
        protected PositionKeyProvider() {
            super(1);
        }

        @Override
        public Long getKey(int position) {
            // The key is the adapter's stable id for the position, which FrameAdapter returns as
            // the position itself. Before an adapter is attached, this returns null.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                return adapter.getItemId(position);
            }
            return null;
        }

        @Override
        public int getPosition(Long key) {
            // The key can only be mapped back to a position while its view holder is attached. For
            // an off-screen frame this returns -1.
            FrameViewHolder vh = (FrameViewHolder) recyclerView.findViewHolderForItemId(key);
            return vh != null ? vh.getLayoutPosition() : -1;
        }
    }

    public class TouchDetailsLookup extends ItemDetailsLookup<Long> {
        @Override
        public ItemDetailsLookup.ItemDetails<Long> getItemDetails(MotionEvent motionEvent) {
            // Touches between items find no child view and return null, so the tracker ignores
            // them.
            View view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if (view != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                return ((FrameViewHolder) viewHolder).getItemDetails();
            }
            return null;
        }
    }

    public class FrameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Collects every item view this adapter creates, so that refreshFrameViews and the
         * selection observer can update them all. Views are never removed from the set.
         */
        private HashSet<GifFrameItemView> frameViews = new HashSet<>();

        FrameAdapter() {
            // Stable ids let the selection tracker key items by getItemId. Here that id is simply
            // the frame's position.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return frames.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PlaybackState frameInfo = frames.get(position);
            GifFrameItemView iv = (GifFrameItemView) holder.itemView;
            iv.bindFrame(position, frames.size(), frameInfo.index, frameInfo.sourcePath);
            // The selection and edit state is pushed again on each bind, because a recycled view
            // may still show the previous frame's markers.
            iv.setHasSelection(selectionTracker.hasSelection());
            iv.setSelected(selectionTracker.isSelected((long) position));
            iv.setMarkForDelete(frameInfo.isPaused());
            iv.showDelay(frameInfo.hasPosition(), frameInfo.getPosition());
            iv.showCaption(frameInfo.hasLabel(), frameInfo.getLabel());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final GifFrameItemView iv = GifFrameItemView.create(appContext);
            frameViews.add(iv);
            Log.d("GifFrameEditFgmt", "onCreateViewHolder: create itemview " + iv.hashCode() + ", total = " + frameViews.size());
            // Uses the cell size computed in loadGif. Views created after a rotation keep the size
            // computed at load time.
            iv.resize(itemWidth, itemHeight);
            return new FrameViewHolder(iv);
        }
    }

    @Override
    public void onFileSelected(File file) {
        // Non-GIF files are rejected with an alert, and the current frames are left untouched.
        if (!FileUtils.isGifFile(file)) {
            DialogUtils.showAlert(appContext, StringResourceIds.error, StringResourceIds.error_only_support_gif);
            return;
        }

        loadGif(file);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (fileBrowser != null) {
            // The file browser is dismissed on rotation. The grid is kept and only its column
            // count changes.
            fileBrowser.dismissDialog();
        }

        if(gridLayoutManager != null) {
            gridLayoutManager.setSpanCount(getGridSpanCount());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.menu_frame_edit, menu);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(LayoutIds.gif_frame_edit_fragment, null);
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_edit_frame_openfile) {
            if (!isFileChooserShown()) {
                openFileChooser();
            }
        } else if (item.getItemId() == ViewIds.menu_edit_frame_applysave) {
            applyChanges();
        } else if (item.getItemId() == ViewIds.menu_edit_frame_restore_all) {
            if(frames != null && !frames.isEmpty()) {
                // Returns every frame to its reset state, which also undoes deletion marks, delays
                // and captions before the grid is redrawn.
                for(PlaybackState infor : frames) {
                    infor.reset();
                }
                refreshFrameViews();
            }
        } else if (item.getItemId() == ViewIds.menu_edit_watermark) {
            showWatermarkDialog();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleRes(StringResourceIds.edit_frames);
        emptyHintView.setVisibility(frames.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("SdCardPath")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyHintView = view.findViewById(ViewIds.txt_add_more_gif_to_merge);
        gridContainer = (FrameLayout) view.findViewById(ViewIds.frame_grid_container);
        // appContext comes from the inflated view. It is set before the cached file below is
        // loaded, since loadGif and its dialogs use it.
        appContext = gridContainer.getContext();

        File[] selected = OmniApp.getCachedFiles();
        // A GIF handed over through the app cache is opened automatically only when exactly one
        // file was cached. The cache is cleared in every case.
        if(selected != null && selected.length == 1) {
            onFileSelected(selected[0]);
        }
        OmniApp.clearCachedFiles();
    }

    protected void showCaptionDialog(Selection<Long> selection) {
        ArrayList<Long> keys = new ArrayList<>();
        String caption = "";
        for (long key : selection) {
            // The dialog is prefilled with the first selected frame's caption. All selected keys
            // are copied so the result can be applied after the selection is gone.
            if (keys.isEmpty()) {
                caption = frames.get((int) key).getLabel();
            }
            keys.add(key);
        }
        new TextInputDialog(appContext, getString(StringResourceIds.encode_settings_caption_input_text), caption, text -> applyCaption(keys, text)).show();
    }

    protected void showWatermarkDialog() {
        // When there is no watermark yet but a kept frame has a caption, the rendered output will
        // carry a watermark anyway, so the dialog starts from the stored app watermark.
        if(watermarkText == null && hasCaptionedFrame()) {
            watermarkText = OmniApp.getWatermark();
        }
        new TextInputDialog(getActivity(), getString(StringResourceIds.encode_watermark), watermarkText, text -> {
            // The new text is kept both for this fragment and in app-wide storage, so it becomes
            // the default for later edits.
            watermarkText = text;
            OmniApp.setWatermark(text);
        }).show();
    }

    @Override
    public boolean canGoBack() {
        if (selectionTracker != null && selectionTracker.hasSelection()) {
            selectionTracker.clearSelection();
            return true; // Selection cleared, back press consumed.
        } else if (frames.size() != 0 && recyclerView != null) {
            DialogUtils.showConfirm(recyclerView.getContext(), getString(StringResourceIds.warning), getString(StringResourceIds.quit_frame_editing)
                    , (dialog, which) -> {
                        androidx.appcompat.app.AlertDialog progressDialog = DialogUtils.createProgressDialog(getContext(), StringResourceIds.clear_up);
                        ClearFramesThread clearFramesThread = new ClearFramesThread(this, progressDialog);
                        clearFramesThread.start();
                    });
            return true;
        } else {
            return super.canGoBack();
        }
    }
}
