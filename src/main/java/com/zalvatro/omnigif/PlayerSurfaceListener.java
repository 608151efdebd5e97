/*
 * Ties a TextureView's surface lifetime to a GIF player. When the texture becomes available, the
 * player gets a new Surface that wraps it; when it is destroyed, the player's surface is set to
 * null. Size changes and frame updates are ignored.
 */
package com.zalvatro.omnigif;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.zalvatro.omnigif.player.GifPlayer2;

public class PlayerSurfaceListener implements TextureView.SurfaceTextureListener
{
    private GifPlayer2 player;

    public PlayerSurfaceListener(GifPlayer2 player)
    {
        this.player = player;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        Log.d("GifSurfaceTextureListen", "onSurfaceTextureAvailable: create surface for player " + player.getDisplayName());
        player.setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        Log.d("GifSurfaceTextureListen", "onSurfaceTextureDestroyed: clear surface from player " + player.getDisplayName());
        player.setSurface(null);
        // Returning true lets TextureView release the SurfaceTexture after this callback, so the
        // player's surface is cleared first.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
}
