/*
 * Plays one source at a time through a single MediaPlayer drawn on this view's surface. startPlay
 * resets the player and prepares it asynchronously, and the prepared callback then starts playback
 * by itself. The prepared flag gates start, seeking, position and duration, so calls made before
 * that callback are ignored or read 0. The size callback stores the video's dimensions and asks
 * for a new layout, and onMeasure then fits that aspect ratio. Surface callbacks attach and detach
 * the display, while c(), d(), a(int) and f() forward to start, pause, setPosition and isPlaying.
 */
package com.calravan;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.videolan.a.a.b_2;
import org.videolan.a.a.c_2;

import java.io.IOException;

/**
 * The player's video surface. It plays a file path or a stream URL through the platform's
 * MediaPlayer, keeps the video's aspect ratio, and reports playing, paused, ended and "playback
 * has started" to the media listener.
 */
public class VlcVideoView extends SurfaceView implements c_2, SurfaceHolder.Callback {

    /**
     * One player lasts for the view's whole life: startPlay resets it rather than replacing it, so
     * the listeners set in the constructor stay attached.
     */
    private final MediaPlayer player = new MediaPlayer();
    /** True from the prepared callback of the current source until the next startPlay or release. */
    private boolean prepared;
    /**
     * Last percent from the buffering callback; startPlay sets it back to 0 until the next update.
     */
    private int bufferPercentage;
    /**
     * Video size from the size-changed callback; while either value is 0, onMeasure skips aspect
     * fitting.
     */
    private int videoWidth;
    private int videoHeight;
    private b_2 mediaListener;
    /**
     * Extra listener, called after the view has stored the new size and requested layout.
     */
    private MediaPlayer.OnVideoSizeChangedListener sizeListener;

    public VlcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before start(), since start() does nothing while this is false; the listener
                // thus gets a() from start() and then c(true).
                prepared = true;
                start();
                if (mediaListener != null) {
                    mediaListener.c(true);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mediaListener != null) {
                    // prepared stays true after completion, so start() and seeks still reach the
                    // player.
                    mediaListener.b(false);
                }
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercentage = percent;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                // Makes onMeasure run again with the new video size.
                requestLayout();
                if (sizeListener != null) {
                    sizeListener.onVideoSizeChanged(mp, width, height);
                }
            }
        });
    }

    /** Plays a file path or URL from the start, in place of whatever played before. */
    public void startPlay(String pathOrUrl) {
        // Cleared before reset so that controls leave the player alone until the new source's
        // prepared callback.
        prepared = false;
        bufferPercentage = 0;
        // Reset returns the player to its idle state, which setDataSource requires.
        player.reset();
        try {
            player.setDataSource(pathOrUrl);
            // Returns at once; playback begins from the prepared listener.
            player.prepareAsync();
        } catch (IOException e) {
            // The failure is only logged: prepared stays false, so start and seeks do nothing and
            // position and duration read 0.
            Log.e("VlcVideoView", "cannot play " + pathOrUrl, e);
        }
    }

    public void start() {
        if (prepared) {
            player.start();
            if (mediaListener != null) {
                mediaListener.a();
            }
        }
    }

    public void pause() {
        // Pausing only while playing keeps the listener from getting b() twice.
        if (isPlaying()) {
            player.pause();
            if (mediaListener != null) {
                mediaListener.b();
            }
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        // Reads 0 rather than asking a player that has no prepared source.
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void setPosition(long position) {
        if (prepared) {
            // Positions are milliseconds, narrowed to int for seekTo.
            player.seekTo((int) position);
        }
    }

    /** Frees the player; the surface callbacks stop too, since the player is gone. */
    public void release() {
        prepared = false;
        getHolder().removeCallback(this);
        player.release();
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        this.sizeListener = listener;
    }

    public void setMediaListenerEvent(b_2 listener) {
        this.mediaListener = listener;
    }

    @Override
    public void c() {
        start();
    }

    @Override
    public void d() {
        pause();
    }

    @Override
    public void a(int pos) {
        setPosition(pos);
    }

    @Override
    public boolean f() {
        return isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public boolean b() {
        return true;
    }

    /** Fits the video's aspect ratio into the space the layout offers. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED spec this takes the video size; otherwise it takes the spec's size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares the two aspect ratios by cross-multiplying. For a 1920x1080 video in a
            // 1000x400 space, 1000*1080 > 400*1920, so width becomes 400*1920/1080 = 711. In a
            // 1000x1000 space the test fails and height becomes 1000*1080/1920 = 562.
            if (width * videoHeight > height * videoWidth) {
                width = height * videoWidth / videoHeight;
            } else {
                height = width * videoHeight / videoWidth;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player draws on this surface from now on.
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is going away, so the player must stop drawing on it.
        player.setDisplay(null);
    }
}
