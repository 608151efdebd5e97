/*
 * Holds the state and defaults shared by player implementations: source, size, mirroring,
 * rotation, loop limit, playback speed and zoom steps. Subclasses supply decoding, drawing and
 * timing. Two stepped ladders are kept. speedValues is built in the constructor from the user's
 * shortcut speeds plus 1 and is walked by cycleSpeed. speedList is a lazily built list of zoom
 * factors that includes the fit scale, indexed by cycleScale and setScale. applyScale must run
 * before speedList is first built for the list to hold the real fit scale, and resetSpeedList
 * forces a rebuild.
 */
package com.zalvatro.omnigif.player;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.view.ExTextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class BasePlayer implements GifPlayer2 {
	
	Context context;
	ExTextureView view;
	
	private boolean mirrorX = false;
	private boolean mirrorY = false;
	
	PlayerListener listener;
	int playbackState;

	boolean hasLocalColorMap = false;
	int backgroundColor = Color.BLACK;

	String name;
	Uri uri;
	int width;
	int height;
	int frameCount;

	/**
	 * A value of -1 means speedList has not been built; ensureSpeedList builds it, and
	 * resetSpeedList returns this to -1.
	 */
	private int speedIndex = -1;
	private ArrayList<Float> speedList;
	private int rotation = 0;

	String logTag;
	float speed = 1;
	/**
	 * Values from 20000 to 300000 are read by adjustLoopLimit as milliseconds and turned into a
	 * loop count.
	 */
	int loopLimit = Integer.MAX_VALUE;
	int loopCount;
	boolean hasError;
	boolean firstFrameDrawn;

	float[] speedValues;
	/**
	 * Index into speedValues of the current speed step, set to the entry equal to 1 at
	 * construction.
	 */
	int normalSpeedIndex = -1;
	private float fitScale = 1;		// Used to save the fit scale
	float userSpeed = 1;
	float zoom = 1;

	boolean pictureInPictureMode;
	boolean backgroundMode;

	BasePlayer(Context context, ExTextureView view) {
		this.context = context;
		this.view = view;
		ArrayList<Float> shortcutSpeedValues = GifLocalData.instance().getShortcutSpeedValues();
		ArrayList<Float> sp;
		if (shortcutSpeedValues != null && shortcutSpeedValues.size() != 0) {
			sp = new ArrayList<Float>();
			for (Float x : shortcutSpeedValues) {
				sp.add(x);
			}
		}
		else {
			sp = new ArrayList<Float>(Arrays.asList(
					new Float[] {0.25f, 0.5f, 2f, 4f}));
		}
		// 1 is appended even if already present; the set below removes the duplicate.
		sp.add(1f);	// 1 must be included

		Set<Float> speeds = new HashSet<Float>();
		for (float s : sp) {
			speeds.add(s);
		}
		this.speedValues = new float[speeds.size()];
		int i = 0;
		for (float s : speeds) {
			this.speedValues[i] = s;
			i++;
		}

		// Sorted ascending because cycleSpeed steps upward and updateSpeedIndexFromElements
		// brackets by order. With the defaults, {0.25, 0.5, 2, 4} plus 1 gives [0.25, 0.5, 1, 2,
		// 4] and normalSpeedIndex 2.
		Arrays.sort(this.speedValues);

		for (i = 0; i < this.speedValues.length; i++) {
			if (this.speedValues[i] == 1) {
				this.normalSpeedIndex = i;
				break;
			}
		}

		Log.d(this.logTag, "Shortcut speed values : " + Arrays.toString(speedValues));

	}
	
	@Override
	public void setSource(Uri uri, String name) {
		this.uri = uri;
		this.name = name;
		
		// The display name doubles as the log tag.
		this.logTag = name;
	}

	@Override
	public final void setListener(PlayerListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final int getPlaybackState() {
		return this.playbackState;
	}
	
	/**
	 * Picks the step i whose range from v[i] up to v[i+1] holds elem. Values below the first step
	 * clamp to 0 and values past the last clamp to the top. For example, 1.5 in [0.25, 0.5, 1, 2,
	 * 4] gives index 2.
	 */
	protected void updateSpeedIndexFromElements(float elem) {
		if (elem < this.speedValues[0]) {
			this.normalSpeedIndex = 0;
			return;
		}
		for (int i = 0; i < this.speedValues.length - 1; i++) {
			if (this.speedValues[i] <= elem && elem < this.speedValues[i + 1]) {
				this.normalSpeedIndex = i;
				return ;
			}
		}
		this.normalSpeedIndex = this.speedValues.length - 1; 		
	}
	
	@Override
	public float getScaleRatio() {
		return 1;
	}

	@Override
	public final float getSpeed() {
		return this.speed;
	}

	@Override
	public final float getCurrentScale() {
		// Product of the view's initial fit factor, the screen scale factor and the subclass scale
		// ratio, which is 1 by default.
		return this.view.getContentInitialScale()
				* this.view.getScreenScaleFactor()
				* this.getScaleRatio();
	}
	
	@Override
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}
	
	@Override
	public void setPlayDirection(PlayDirection direction) {
		// Do nothing by default
	}
	
	@Override
	public PlayDirection getPlayDirection() {
		return PlayDirection.FORWARD;
	}

	private void ensureSpeedList() {
		if (this.speedIndex >= 0) {
			return ;
		}
		
		// Add all playback speed values
		this.speedList = new ArrayList<Float>();
		this.speedList.add(0.25f);
		this.speedList.add(0.5f);
		this.speedList.add(1f);
		this.speedList.add(2f);
		this.speedList.add(4f);
		
		// The fit scale is inserted in sorted place: at the front below 0.25, at the end above 4,
		// or else before the first entry not below it; an equal entry is not duplicated. For
		// example, fitScale 0.8 gives [0.25, 0.5, 0.8, 1, 2, 4] and speedIndex 3.
		if (this.fitScale < 0.25f) {
			this.speedList.add(0, this.fitScale);
		}
		else if  (this.fitScale > 4f) {
			this.speedList.add(5, this.fitScale);
		}
		else if (!this.speedList.contains(this.fitScale)) {
			for (int i = 0; i < this.speedList.size(); i++) {
				float s = this.speedList.get(i);
				if (!(s < this.fitScale)) {
					this.speedList.add(i, this.fitScale);
					break;
				}
			}
		}
		
		// Starts at the 1x entry, which the list above always contains.
		this.speedIndex = this.speedList.indexOf(1f);
	}
	
	protected void updateSpeedIndexFromList(float scale) {
		this.ensureSpeedList();

		// Same bracketing and clamping as updateSpeedIndexFromElements, applied to the zoom list.
		if (scale < this.speedList.get(0)) {
			this.speedIndex = 0;
			return;
		}
		
		for (int i = 0; i < this.speedList.size() - 1; i++) {
			if (this.speedList.get(i) <= scale 
					&& scale < this.speedList.get(i + 1)) {
				this.speedIndex = i;
				return ;
			}
		}
		this.speedIndex = this.speedList.size() - 1;		
	}
	
	@Override
	public final void setScale(float scale) {
		this.view.setAbsoluteScaleFactor(scale);
		this.updateSpeedIndexFromList(scale);
	}

	@Override
	public final void cycleScale() {
		this.ensureSpeedList();
		for (int i = 0; i < this.speedList.size(); i++) {
			// Finds the first step at or above the current screen scale, then moves one past it,
			// wrapping to the smallest. For example, with [0.25, 0.5, 0.8, 1, 2, 4] at 0.8 the
			// next scale is 1. If the current scale exceeds every step, the previous index is
			// advanced instead.
			if (this.speedList.get(i) >= this.view.getScreenScaleFactor()) {
				this.speedIndex = i;
				break;
			}
		}
		this.speedIndex = (this.speedIndex + 1) % this.speedList.size();
		this.setScale(this.speedList.get(this.speedIndex));
	}
	
	@Override
	public final void startRotation() {
		if (this.rotation == 0) {
			this.rotation = 90;
		}
		else {
			this.rotation = 0;
		}
		this.view.setContentRotation(this.rotation);
	}
	
	@Override
	public final void setRotation(int rotation) {
		// Only 0 or 90 is stored, which is what startRotation toggles between, while the view
		// receives the exact angle.
		this.rotation = (rotation == 90 || rotation == 270) ? 90 : 0;
		this.view.setContentRotation(rotation);
	}

	@Override
	public void cycleSpeed() {
		this.normalSpeedIndex = (this.normalSpeedIndex + 1) % this.speedValues.length;
		this.setSpeed(this.speedValues[this.normalSpeedIndex]);
	}

	@Override
	public boolean hasLocalColorMap() {
		return this.hasLocalColorMap;
	}

	@Override
	public int getFileType() {
		return -1;
	}


	@Override
	public void setMirrorX(boolean mirror) {
		this.mirrorX = mirror;
		// A negative scale flips the view across its vertical axis.
		this.view.setScaleX(mirror ? -1f : 1.000001f);
	}

	@Override
	public void setMirrorY(boolean mirror) {
		this.mirrorY = mirror;
		this.view.setScaleY(mirror ? -1f : 1.000001f);
	}

	@Override
	public boolean isMirrorX() {
		return this.mirrorX;
	}

	@Override
	public boolean isMirrorY() {
		return this.mirrorY;
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		// A static image or a paused player is redrawn at once so the new colour shows.
		if (this.isStaticImage() || !this.isPlaying()) {
			this.redraw();
		}
	}

	@Override
	public abstract void redraw();

	void applyScale(float videoWidth, float videoHeight, float r, boolean firstTime) {
		this.view.setContentSize(videoWidth, videoHeight, r, firstTime);

		// Computed after setContentSize so it uses the new initial scale; for example, an initial
		// scale of 0.5 with ratio 1 gives fitScale 2.
		this.fitScale = 1f / this.view.getContentInitialScale() / this.getScaleRatio();
		if (OmniApp.getImageInitialScale() == MediaConstants.ScaleMode.NoScale) {
			this.view.setAbsoluteScaleFactor(this.fitScale);
		}

	}

	void adjustLoopLimit() {
		// Only limits from 20000 to 300000 are treated as a time budget in milliseconds; any other
		// value is left as it is.
		if (!(this.loopLimit >= 20000 && this.loopLimit <= 300000)) {
			return;
		}
		int loopLimit = this.loopLimit;
		double duration = this.isStaticImage() ? (double) OmniApp.getStaticImageDurationMs() : this.getDuration();

		// Round durations of at least one second up to whole seconds
		if (duration >= 1 * 1e3) {
			// For example, 2300 ms becomes 3000 ms, so a 30000 ms limit yields ceil(30000 / 3000)
			// = 10 loops; durations under a second are used unrounded.
			duration = Math.ceil(duration / 1e3) * 1e3;
		}

		this.loopLimit = (int) Math.ceil(loopLimit / duration);
		Log.d(this.logTag, String.format(
				"onPlayerStateChanged: loop limit %d, duration %d, adjust loop limit to %d",
				loopLimit,
				this.getDuration(), this.loopLimit));
	}

	@Override
	public boolean isError() {
		return this.hasError;
	}

	@Override
	public int getLoopCount() {
		return this.loopCount;
	}

	@Override
	public int getFrameCount() {
		return this.frameCount;
	}

	@Override
	public float getZoom() {
		return this.zoom;
	}

	@Override
	public float getDecodeSampleFactor() {
		return 1;
	}

	@Override
	public void onOrientationChanged() {
		// The fit scale changes with the view size, so the zoom steps are built anew.
		this.resetSpeedList();
	}

	@Override
	public boolean isRendering() {
		return this.playbackState == 1;
	}

	@Override
	public void setForeground(boolean inForeground) {
		this.backgroundMode = !inForeground;
	}

	/**
	 * FORWARD, then BACKWARD, then FORWARD_AND_BACKWARD, then FORWARD again.
	 */
	@Override
	public void toggleReverse() {
		PlayDirection[] directions = PlayDirection.values();
		this.setPlayDirection(directions[(this.getPlayDirection().ordinal() + 1) % directions.length]);
	}

	@Override
	public int[] getFrameTimestamps() {
		return this.getFrameDelays();
	}

	@Override
	public int[] getFrameDelays() {
		throw new RuntimeException("Not implemented here.");
	}

	@Override
	public final void start() {
		// Rewinds to position 0 before playing, so start() always plays from the beginning.
		this.seekTo(0.0f);
		this.play();
	}

	@Override
	public final void setLoopLimit(int loopLimit) {
		// Zero or negative limits are ignored, and the previous limit stays.
		if (loopLimit > 0) {
			this.loopLimit = loopLimit;
		}
	}

	@Override
	public String getDisplayName() {
		// Falls back to the URI's last path segment when the name is null or empty.
		return this.name == null || this.name.isEmpty() ?
				this.uri.getLastPathSegment() :
				this.name;
	}

	@Override
	public int getDisplayHeight() {
		// Height divided by the subclass scale ratio; with the default ratio of 1 it equals
		// height.
		return (int)(height / getScaleRatio());

	}

	@Override
	public int getHeight() {
		return this.height;
	}
	
	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getDisplayWidth() {
		return (int)(width / getScaleRatio());
	}
	
	@Override
	public void resetSpeedList() {
		// The next zoom-step call rebuilds the list around the current fitScale.
		this.speedIndex = -1;
	}

	@Override
	public float getScreenScaleFactor() {
		return this.view.getScreenScaleFactor();
	}

	@Override
	public void clearSavedState() {
	}

	@Override
	public void onPictureInPictureModeChanged(boolean enabled) {
	}

	@Override
	public void setBlurBackground(boolean forceBlurBackground) {

	}

	@Override
	public void setUserSpeed(float userSpeed) {
		this.userSpeed = userSpeed;
	}

	@Override
	public void reset() {
	}

	@Override
	public void setMuted(boolean muted) {
	}

	@Override
	public boolean isStaticImage() {
		return false;
	}

	@Override
	public boolean hasAudio() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

}
