/*
 * Adapts a VlcVideoView to the controller's MediaPlayerControl by forwarding each call to the
 * view, and wires the two together when constructed. Tapping the video toggles the bar, and the
 * c(boolean) callback shows the bar when passed true.
 */
package com.calravan;

import android.view.View;

public class VlcVideoControllerBinder implements VlcControllerView.MediaPlayerControl, org.videolan.a.a.b_2 {

    private org.videolan.a.a.a_2 fullscreenListener;
    private org.videolan.a.a.c_2 player;
    private VlcControllerView controller;
    private VlcVideoView videoView;

    /**
     * setControllerView runs before setMediaPlayer so that the bar's buttons exist when
     * setMediaPlayer refreshes the icons.
     */
    public VlcVideoControllerBinder(final VlcControllerView controller, VlcVideoView videoView) {
        this.player = videoView;
        this.controller = controller;
        this.videoView = videoView;

        controller.setControllerView(videoView);
        controller.setMediaPlayer(this);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!controller.isShowing()) {
                    controller.showDefault();
                } else {
                    controller.hide();
                }
            }
        });
    }
    
    /**
     * Must be called before any fullscreen toggle, because setFullscreen dereferences this
     * listener.
     */
    public void setFullscreenListener(org.videolan.a.a.a_2 fullscreenListener){
        this.fullscreenListener = fullscreenListener;
    }
    
    @Override
    public void start() {
        player.c();
    }

    @Override
    public void pause() {
        player.d();
    }

    @Override
    public int getDuration() {
        return (int) player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        player.a(pos);
    }

    @Override
    public boolean isPlaying() {
        // ControllerHandler calls f() on the same view directly to decide whether the auto-hide
        // fires.
        return player.f();
    }

    @Override
    public int getBufferPercentage() {
        return player.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return player.b();
    }

    /**
     * Passes the new mode to the listener set by setFullscreenListener; the controller calls this
     * from both toggleFullscreen and its own setFullscreen.
     */
    @Override
    public void setFullscreen(boolean fullscreen) {
        fullscreenListener.a(fullscreen);
        
    }

    @Override
    public void a(int value, boolean flag) {

    }

    @Override
    public void a(float minBuffering, boolean hasLazyLoad) {

    }

    @Override
    public void a(boolean hasError) {

    }

    @Override
    public void b(boolean playing) {

    }

    /**
     * Only true shows the bar, for the default 10 seconds; on false the bar is left to hide
     * through its timeout or a tap.
     */
    @Override
    public void c(boolean visible) {
        if (visible) {
            controller.showDefault();
        }
    }

 }
