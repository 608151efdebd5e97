/*
 * Subclasses ExoPlayer's MediaCodec video renderer so its owner can watch it and steer it. Every
 * frame sent to the output, through either the older path or the API 21 path, is reported with its
 * presentation time once the base class has handled it. Stopping is reported after the base
 * renderer stops. Both drop decisions ask the callback first, so the owner can switch dropping at
 * any moment without rebuilding the renderer.
 */
package com.zalvatro.omnigif.player;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

/**
 * Video renderer that reports stops and rendered frames through a callback, and lets the callback
 * stop frame dropping.
 */
public class VideoRenderer extends MediaCodecVideoRenderer {

    interface RenderCallback {
        void onRendererStopped();
        void onPresentationTimeChanged(VideoRenderer renderer, long presentationTimeUs);
        /**
         * Returning false turns off both the drop-to-keyframe and the per-buffer drop decisions
         * made by the base renderer.
         */
        boolean isDropAllowed() ;
    };

    /**
     * Every argument except callback goes straight to MediaCodecVideoRenderer;
     * VideoRenderersFactory is what supplies them.
     */
    VideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFramesToNotify, RenderCallback callback) {
        super(context, mediaCodecSelector, allowedJoiningTimeMs, enableDecoderFallback, eventHandler, eventListener, maxDroppedFramesToNotify);
        this.callback = callback;
    }

     /**
      * The callback must be non-null, because it is called here and on every frame without a null
      * check.
      */
     @Override
        protected void onStopped() {
        super.onStopped();
        callback.onRendererStopped();
    }

    /**
     * Set once in the constructor and used by every override below.
     */
    private RenderCallback callback;

    @Override
    protected void renderOutputBuffer(
            MediaCodecAdapter codec, int index, long presentationTimeUs) {
        // The frame is reported only after the base class has queued it for display.
        super.renderOutputBuffer(codec, index, presentationTimeUs);
        callback.onPresentationTimeChanged(this, presentationTimeUs);
    }

    /**
     * On API 21 and later this path is used instead of renderOutputBuffer, so it has to report
     * frames too.
     */
    @Override
    protected void renderOutputBufferV21(
            MediaCodecAdapter codec, int index, long presentationTimeUs, long releaseTimeNs) {
        // The base call comes first, so the frame has already been queued with its release time
        // when the owner hears of it.
        super.renderOutputBufferV21(codec, index, presentationTimeUs, releaseTimeNs);
        callback.onPresentationTimeChanged(this, presentationTimeUs);
    }

    @Override
    protected boolean shouldDropBuffersToKeyframe(
            long codecTimeUs, long speedAdjustedStartTimeUs, boolean isLastDrop) {
        // Short-circuit evaluation means the base check runs only when dropping is allowed, so
        // with dropping off frames are displayed late instead of skipped.
        return callback.isDropAllowed() && super.shouldDropBuffersToKeyframe(codecTimeUs, speedAdjustedStartTimeUs, isLastDrop);
    }

    @Override
    protected boolean shouldDropOutputBuffer(long earlyUs, long elapsedRealtimeUs, boolean isLastBuffer) {
        // This is the same gate as above, applied to a single output buffer. When dropping is off,
        // the base policy is never asked, so this decision never drops the buffer.
        return callback.isDropAllowed() && super.shouldDropOutputBuffer(earlyUs, elapsedRealtimeUs, isLastBuffer);
    }
}
