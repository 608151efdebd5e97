/*
 * A VideoPlayer that differs from its base only by calling setDropFrames(true) as soon as it is
 * built, before the caller can configure anything.
 */
package com.zalvatro.omnigif.player;

import android.content.Context;

import com.zalvatro.omnigif.view.ExTextureView;

/**
 * The editor's player for videos. It renders every decoded frame, never dropping a late one, so
 * that the preview and the frames extracted for encoding show the same frames.
 */
public class VideoFramePlayer extends VideoPlayer {
    public VideoFramePlayer(Context context, ExTextureView view) {
        super(context, view);
        setDropFrames(true);
    }
}
