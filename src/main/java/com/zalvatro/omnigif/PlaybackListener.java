/*
 * Callbacks through which a player fragment hands seek, brightness, volume and resume timing to
 * its host.
 */
package com.zalvatro.omnigif;

/**
 *
 * Player call backs for managed fullscreen player
 *
 */
public interface PlaybackListener {
    void adjustVolume(int volume);
    void setSeekProgress(int progress);
    void resumeAfterSeek(long delay);
    void beginSeek();
    void showSeekLabel(String string, boolean b);
    void adjustBrightness(float rate);
    void onGestureStart();
    void endSeek();
    void onGestureEnd();
}
