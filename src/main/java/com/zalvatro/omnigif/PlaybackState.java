/*
 * Mutable playback state for one item: position, pause flag and label, with the index, source path
 * and frame info fixed at construction. The frame info's defaultPosition means "no position":
 * hasPosition compares against it, and reset restores it along with an unpaused state and an empty
 * label. isActive is true once a non-default position or a non-empty label is set.
 */
package com.zalvatro.omnigif;

import com.zalvatro.omnigif.graphics.GifDecoder;

public class PlaybackState
{
    public final int index;
    public final String sourcePath;
    private String label = "";
    private int position;
    private boolean paused;
    public final GifDecoder.FrameInfo frameInfo;

    public PlaybackState(GifDecoder.FrameInfo frameInfo, String filePath, int index)
    {
        this.frameInfo = frameInfo;
        position = frameInfo.defaultPosition;
        paused = false;
        sourcePath = filePath;
        this.index = index;
    }

    public String getLabel()
    {
        return label;
    }
    public void setLabel(String label)
    {
        this.label = label;
    }

    public int getPosition()
    {
        return position;
    }
    public void setPosition(int position)
    {
        this.position = position;
    }
    public boolean hasPosition()
    {
        return position != frameInfo.defaultPosition;
    }
    public boolean isPaused()
    {
        return paused;
    }
    public boolean isActive()
    {
        return hasPosition() || hasLabel();
    }
    public boolean hasLabel()
    {
        // setLabel accepts null, so null counts as no label here.
        return label != null && ! label.isEmpty();
    }

    public void setPaused(boolean v)
    {
        paused = v;
    }

    public void reset()
    {
        position = frameInfo.defaultPosition;
        paused = false;
        label = "";
    }
}
