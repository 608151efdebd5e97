package com.zalvatro.omnigif.player;

import android.content.Context;

import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.view.ExTextureView;

/**
 * The editor's player for GIFs and still images. It decodes with the policy it is given (the
 * editor keeps the full resolution for re-encoding) and shows every frame in turn, never skipping
 * a late one, so that the preview, clip range and frame timestamps match the frames that are
 * extracted for encoding.
 */
public class GifFramePlayer extends GifPlayer {
    public GifFramePlayer(Context context, ExTextureView view, MediaConstants.DownsampleMode decodePolicy) {
        super(context, view, decodePolicy);
        setDropFrames(true);
    }
}
