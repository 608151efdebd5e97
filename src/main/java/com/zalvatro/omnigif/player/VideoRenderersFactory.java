/*
 * Plugs VideoRenderer into ExoPlayer by overriding the factory hook that builds video renderers. A
 * player built with this factory gets exactly one video renderer, and it reports to the given
 * callback. Audio, text and other renderers still come from DefaultRenderersFactory.
 */
package com.zalvatro.omnigif.player;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

/**
 * Renderers factory whose video renderer is a {@link VideoRenderer} reporting to the given
 * callback; the other renderers are ExoPlayer's defaults.
 */
public class VideoRenderersFactory extends DefaultRenderersFactory {

    /**
     * Passed to each renderer this factory builds, so all of them share one callback.
     */
    private final VideoRenderer.RenderCallback callback;

    public VideoRenderersFactory(Context context, VideoRenderer.RenderCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
                                       boolean enableDecoderFallback, Handler eventHandler,
                                       VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs,
                                       ArrayList<Renderer> out) {
        // super is not called, so only this renderer is added and extensionRendererMode has no
        // effect on video; the base class's notify-count constant is passed on unchanged.
        out.add(new VideoRenderer(context, mediaCodecSelector, allowedVideoJoiningTimeMs, enableDecoderFallback,
                eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY, callback));
    }
}
