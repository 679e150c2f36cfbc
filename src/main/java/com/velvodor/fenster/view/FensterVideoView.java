/*
 * Plays one asset video through a MediaPlayer drawn on this TextureView's surface, scaled to fit
 * inside the view. setVideo stores the descriptor and builds a player whose prepareAsync ends in
 * onPrepared, which applies any seek and start requested while the player was unprepared. The
 * prepared and completed flags guard the player queries, so calls made before preparation return
 * defaults: position 0, duration -1. When the surface texture is destroyed, the position is saved
 * as a pending seek and the player is released; a new texture reopens the video from that point.
 * Player errors release the player and are passed to the listener set with setOnErrorListener.
 */
package com.velvodor.fenster.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * TextureView playing one video with a MediaPlayer, fitted inside the view. seekTo and start
 * called before the player is prepared are applied once it is; the player is released when the
 * surface is destroyed and opened again when a new surface comes.
 */
public class FensterVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Kept so openVideo can rebuild the player after the surface returns; while it is null,
     * openVideo only releases.
     */
    private AssetFileDescriptor video;
    /**
     * Null before setVideo and after every release.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Null until onSurfaceTextureAvailable and again after onSurfaceTextureDestroyed.
     */
    private Surface surface;
    /**
     * True only from onPrepared to the next release; every player call except release and
     * setSurface is gated on it.
     */
    private boolean prepared;
    private boolean completed;
    /**
     * Set by start and cleared by pause, completion and setVideo; release leaves it set, so a
     * recreated surface resumes playback that was running.
     */
    private boolean startWhenPrepared;
    /**
     * Pending seek in ms; 0 means none, so a pending seek to 0 is the same as no pending seek.
     */
    private int seekWhenPrepared;
    private MediaPlayer.OnErrorListener onErrorListener;

    public FensterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideo(AssetFileDescriptor afd) {
        video = afd;
        // The pending seek and start belong to the previous video, so they are cleared before the
        // new one opens.
        seekWhenPrepared = 0;
        startWhenPrepared = false;
        openVideo();
    }

    private void openVideo() {
        // Releases any old player first, so one player at most exists, and resets prepared and
        // completed.
        release();
        if (video == null) return;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // prepared is already true here, so seekTo goes to the player and clears the
                // pending value.
                if (seekWhenPrepared != 0) seekTo(seekWhenPrepared);
                if (startWhenPrepared) start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed = true;
                // Cleared so that a surface recreated after the end does not start playback again.
                startWhenPrepared = false;
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // The video size is only known from this point; fitVideo returns early while
                // either dimension is 0.
                fitVideo();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                release();
                // Returns what the listener returns, or false when none is set.
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        try {
            mediaPlayer.setDataSource(video.getFileDescriptor(), video.getStartOffset(), video.getLength());
            // The surface may not exist yet when setVideo runs first; onSurfaceTextureAvailable
            // attaches it later.
            if (surface != null) mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            // The listener gets a null player and MEDIA_ERROR_UNKNOWN, because the player is
            // already released.
            if (onErrorListener != null) onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Leaves video, surface and the pending seek and start alone, so openVideo can rebuild from
     * them.
     */
    private void release() {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
        completed = false;
    }

    // Scales the video down to fit the view, keeping its aspect ratio, centred.
    private void fitVideo() {
        // Runs again from onSizeChanged and onVideoSizeChanged, so whichever size arrives last
        // applies the fit.
        if (!prepared || getWidth() == 0 || getHeight() == 0 || mediaPlayer.getVideoWidth() == 0 || mediaPlayer.getVideoHeight() == 0) return;
        float sx = (float) getWidth() / mediaPlayer.getVideoWidth(), sy = (float) getHeight() / mediaPlayer.getVideoHeight(), s = Math.min(sx, sy);
        Matrix matrix = new Matrix();
        // The texture stretches the video to fill the view, so each axis is scaled back to the
        // smaller factor. Example: view 1000×500, video 1920×1080: sx≈0.521, sy≈0.463, s≈0.463; x
        // gets 0.889 and y gets 1, giving a 889×500 picture centred with about 55 px on each side.
        matrix.setScale(s / sx, s / sy, getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitVideo();
    }

    public void start() {
        // Before preparation this only records the request; onPrepared calls start again.
        startWhenPrepared = true;
        if (prepared) {
            // Clears completed so that getCurrentPosition reports the real position again after a
            // restart from the end.
            completed = false;
            mediaPlayer.start();
        }
    }

    public void pause() {
        startWhenPrepared = false;
        // The isPlaying check keeps pause from touching an unprepared or released player.
        if (isPlaying()) mediaPlayer.pause();
    }

    public void seekTo(int msec) {
        if (prepared) {
            completed = false;
            mediaPlayer.seekTo(msec);
            // Cleared so that onPrepared does not repeat a seek that has already been made.
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    // At completion the player may stop short of its duration; the end is reported as reached.
    public int getCurrentPosition() {
        if (!prepared) return 0;
        return completed ? mediaPlayer.getDuration() : mediaPlayer.getCurrentPosition();
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        // The player is built here when setVideo came first or a previous surface was destroyed;
        // otherwise the existing player moves onto the new surface.
        if (mediaPlayer == null) openVideo();
        else mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Saving the position before release lets openVideo seek back to it; when the player is
        // unprepared, any earlier pending seek is kept.
        if (prepared) seekWhenPrepared = mediaPlayer.getCurrentPosition();
        release();
        surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture at once.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
