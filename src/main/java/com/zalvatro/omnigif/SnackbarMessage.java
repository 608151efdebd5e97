/*
 * Builds a non-cancelable dialog that previews a GIF file, titled with the file size and playing
 * the file in a texture view on top of a loading label. Save passes the path to the gallery scan
 * and Discard deletes the file; on any dismissal the player is paused and released. The preview is
 * resized to keep the image's aspect ratio each time the dialog is shown and 100 ms after each
 * window layout update.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.player.GifPlayer;
import com.zalvatro.omnigif.view.ExTextureView;

import app.download.FileUtils;
import app.download.StringUtils;
import app.download.ViewUtils;

import java.io.File;

public class SnackbarMessage
{
	private Dialog dialog;

	/**
	 * Kept in a field so dismiss can remove a pending delayed resize.
	 */
	private Runnable resizeTask = new Runnable()
	{
		@Override
		public void run()
		{
			resizePreview();
		}
	};


	@SuppressLint("SetTextI18n")
	public SnackbarMessage(Context context, String filepath)
	{
		filePath = filepath;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Back and outside touches do not close it; the buttons or dismiss() do.
		builder.setCancelable(false);
		String title = String.format("%s (%s)", context.getString(StringResourceIds.preview), StringUtils.formatFileSize(new File(filepath).length()));
		builder.setTitle(title);

		LinearLayout previewLayout = new LinearLayout(context);
		previewLayout.setOrientation(LinearLayout.VERTICAL);

		View previewTitle = new View(context);
		// A blank 24 dp strip above the preview.
		previewTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)ViewUtils.dpToPx(24, context)));
		previewContainer = new RelativeLayout(context);
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		previewContainer.setLayoutParams(containerParams);
		previewLayout.addView(previewTitle);
		previewLayout.addView(previewContainer);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView loadingView = new TextView(context);
		loadingView.setLayoutParams(params);
		loadingView.setGravity(Gravity.CENTER);
		loadingView.setText(StringResourceIds.loading);
		previewView = new ExTextureView(context);
		previewView.setLayoutParams(params);
		previewContainer.addView(loadingView);
		// Added after the loading label, so the preview is drawn on top of it.
		previewContainer.addView(previewView);

		player = new GifPlayer(context, previewView, MediaConstants.DownsampleMode.DownsampleOnly);
		player.setPlayDirection(GifPlayer.PlayDirection.FORWARD);
		player.setSource(Uri.fromFile(new File(filepath)), "PREVIEW");
		player.setPlayWhenReady(true);

		// The player gets its surface only once the texture exists.
		previewView.setSurfaceTextureListener(new PlayerSurfaceListener(player));

		builder.setView(previewLayout);

		builder.setPositiveButton(StringResourceIds.save, (dialog, which) ->
		{
			GifLocalData.instance().scanNewFileAndAddIntoGallery(filepath);
		});

		builder.setNegativeButton(StringResourceIds.discard, (dialog, which)->
		{
			// A failed delete is only logged.
			if(! new File(filepath).delete())
				Log.e("GifPreviewDialog", "Cannot delete edited file when use choose to discard the result: " + filepath);
		});

		builder.setOnDismissListener(dialog->
		{
			player.pause();
			player.release();
			Log.d("GifPreviewDialog", "Dismiss output GIF preview dialog, destroy the preview player.");
		});

		dialog = builder.create();

		// Runs on each show, when the container has been laid out with a real size.
		dialog.setOnShowListener(d ->
		{

			resizePreview();
		});
	}

	private String filePath;
	private ExTextureView previewView;
	private RelativeLayout previewContainer;
	private GifPlayer player;

	// Fits the preview into the container while keeping the image's aspect ratio
	private void resizePreview()
	{
		int width = previewContainer.getWidth(), height = previewContainer.getHeight();
		Point size = FileUtils.getImageSize(filePath);
		float imageWidth = size.x, imageHeight = size.y;
		// Example: container 800x600 (ratio 1.33), image 400x200 (ratio 2): 2 ≥ 1.33, so the width
		// stays 800 and the height becomes 800 / 400 × 200 = 400. A 200x400 image (ratio 0.5)
		// keeps the height 600 and gets a width of 600 / 400 × 200 = 300.
		if(imageWidth / imageHeight >= (1f * width) / height)
			height = (int)((1f * width / imageWidth) * imageHeight);
		else
			width = (int)((1f * height / imageHeight) * imageWidth);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		previewView.setLayoutParams(params);

		player.reset();
	}

	public void dismiss()
	{
		if(dialog == null)
			return;
		previewContainer.removeCallbacks(resizeTask);
		this.dialog.dismiss();
	}

	public void updateWindowLayout()
	{
		// Does nothing unless the dialog is showing with a window and a player.
		if(dialog == null || ! dialog.isShowing() || dialog.getWindow() == null || player == null)
			return;

		Context context = dialog.getContext();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels, screenHeight = dm.heightPixels;
		int width = ViewUtils.getDialogWidth(screenWidth, screenHeight), height = ViewUtils.getDialogHeight(screenWidth, screenHeight);
		dialog.getWindow().setLayout(width, height);

		// Delayed so the container is measured after the new window size takes effect.
		previewContainer.postDelayed(resizeTask, 100);
	}

	public void show()
	{
		if(dialog == null)
			return;
		dialog.show();

		DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels, screenHeight = dm.heightPixels;
		// The window size is set after show(), so it overrides the default dialog size.
		if(dialog.getWindow() != null)
		{
			int width = ViewUtils.getDialogWidth(screenWidth, screenHeight), height = ViewUtils.getDialogHeight(screenWidth, screenHeight);
			dialog.getWindow().setLayout(width, height);
		}
	}
}
