/*
 * Draws a media control bar over a video, slides it in and out, and drives a player through the
 * MediaPlayerControl interface. setControllerView must run first: it inflates the bar, binds its
 * buttons and seek bar, and parks the bar off-screen and GONE. setMediaPlayer then supplies the
 * player that the play/pause, seek and key handlers talk to. show() slides the bar up and posts
 * handler message 1, which hides the bar after a timeout, and message 2, which refreshes time and
 * progress once a second while playing. Seek-bar drags set a seeking flag that pauses those
 * refreshes, and the skip, subtitle, quality and fullscreen buttons report their clicks to a
 * ControllerListener.
 */
package com.calravan;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlavio.SubTrans.dict.SlideAnimator;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VlcControllerView extends FrameLayout {
	
    /**
     * Null until setMediaPlayer is called; updateProgress, the icon updaters, the toggles and key
     * handling return early without it.
     */
    private MediaPlayerControl mediaPlayer;
    private Context context;
    private ImageButton playPauseButton, fullscreenButton, ytQualityButton;
	/**
	 * shown is the logical state: show sets it when the slide-in starts and hide clears it at
	 * once, before the slide-out ends and the view goes GONE. fullscreen is kept locally and is
	 * never read back from the player.
	 */
	private boolean shown = false, fullscreen = false;
    /**
     * True for the whole of a seek-bar drag, so updateProgress leaves the bar and labels alone and
     * the refresh chain stops.
     */
    private boolean seeking;
	private ProgressBar progressBar;
	private View controllerView;
	private TextView durationText;
    private TextView currentTimeText;
    private ControllerListener controllerListener;
    private Handler handler = new ControllerHandler(this);
    private SlideAnimator showAnimator = new SlideAnimator(300);
    private SlideAnimator hideAnimator = new SlideAnimator(300);
    /**
     * Shared scratch buffer for formatTime, created in bindControls; formatTime empties it before
     * each use so that results don't pile up.
     */
    StringBuilder formatBuilder;
    Formatter formatter;

    /**
     * Static, so every instance shares the last view passed to setControllerView;
     * ControllerHandler reads it for the auto-hide check.
     */
    private static VlcVideoView videoView;

	 /**
	  * This constructor builds no controls, so the bar exists only after setControllerView has
	  * run.
	  */
	 public VlcControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        Log.i("VideoControllerView","VideoControllerView");


    }

    public VlcControllerView(Context context) {
        this(context, true);
        Log.i("VideoControllerView","VideoControllerView");
    }
    
    public VlcControllerView(Context context, boolean useFastForward) {
        super(context);
        this.context = context;
        Log.i("VideoControllerView","VideoControllerView");
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        if (controllerView != null) {
            bindControls(controllerView);
        }
    }
    /**
     * Icons update only if the bar has already been inflated, so call this after
     * setControllerView, as VlcVideoControllerBinder does.
     */
    public void setMediaPlayer(MediaPlayerControl mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        updatePlayPauseIcon();
        updateFullscreenIcon();
    }

    /**
     * Must run before show and hide, which use controllerView without a null check. The bar is
     * pinned to the bottom at full width and starts GONE.
     */
    public void setControllerView(VlcVideoView videoView){
        this.videoView = videoView;
        controllerView = inflateControllerView();

        LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

        addView(controllerView, lp);
        controllerView.setVisibility(View.GONE);
    }
    
    /**
     * Returns a bar shifted down by its own height, out of view, with the two animators set to
     * slide it between that offset and 0.
     */
    protected View inflateControllerView() {
         LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

       	controllerView = inflater.inflate(AppResources.LayoutRes.layout_controller, null);
        bindControls(controllerView);

        // A zero spec is MeasureSpec.UNSPECIFIED, so this gets the layout's natural height before
        // the bar is attached to anything.
        controllerView.measure(0, 0);
        controllerView.setTranslationY(controllerView.getMeasuredHeight());

        showAnimator.setProperty(SlideAnimator.Property.Y);
        showAnimator.setStartValue(controllerView.getMeasuredHeight());
        showAnimator.setEndValue(0);

        hideAnimator.setProperty(SlideAnimator.Property.Y);
        hideAnimator.setStartValue(0);
        hideAnimator.setEndValue(controllerView.getMeasuredHeight());
        // Visibility goes GONE only after the slide-out finishes, so the bar stays visible while
        // it moves.
        hideAnimator.setOnEndListener(new SlideAnimator.OnEndListener() {
            @Override
            public void onEnd() {
                controllerView.setVisibility(View.GONE);
            }
        });
        
        return controllerView;
    }

    /**
     * The layout must contain skip_next, skip_previous, subtitle and yt_quality, because those
     * lookups are used without a null check. pause, fullscreen and the progress bar are optional.
     */
    private void bindControls(View controllerView) {

        // Bind controls

        playPauseButton = (ImageButton) controllerView.findViewById(AppResources.IdRes.pause);
        if (playPauseButton != null) {
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(playPauseListener);
        }

        // The skip, subtitle and quality buttons only notify controllerListener with the clicked
        // view; the controller does not act on them itself.
        controllerView.findViewById(AppResources.IdRes.skip_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controllerListener != null) {
                    controllerListener.onControllerClick(view);
                }
            }
        });

        controllerView.findViewById(AppResources.IdRes.skip_previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controllerListener != null) {
                    controllerListener.onControllerClick(view);
                }
            }
        });

        fullscreenButton = (ImageButton) controllerView.findViewById(AppResources.IdRes.fullscreen);
        if (fullscreenButton != null) {
            fullscreenButton.requestFocus();
            fullscreenButton.setOnClickListener(fullscreenListener);
        }

        controllerView.findViewById(AppResources.IdRes.subtitle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controllerListener != null) {
                    controllerListener.onControllerClick(view);
                }
            }
        });

        ytQualityButton = (ImageButton) controllerView.findViewById(AppResources.IdRes.yt_quality);
        ytQualityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controllerListener != null) {
                    controllerListener.onControllerClick(view);
                }
            }
        });

        progressBar = (SeekBar) controllerView.findViewById(AppResources.IdRes.mediacontroller_progress);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                ((SeekBar) progressBar).setOnSeekBarChangeListener(seekListener);
            }
            // Progress runs from 0 to 1000, so the bar position is a per-mille of the duration
            // whatever the video length.
            progressBar.setMax(1000);
        }

        durationText = (TextView) controllerView.findViewById(AppResources.IdRes.time);
        currentTimeText = (TextView) controllerView.findViewById(AppResources.IdRes.time_current);
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());


    }
    public ImageButton getYtQualityButton(){
        return ytQualityButton;
    }
    public void showDefault() {
        show(10000);
    }

    /**
     * Only ever disables: a player that can't pause greys out the button, and nothing here enables
     * it again.
     */
    private void updatePlayPauseEnabled() {
        if (mediaPlayer == null) {
            return;
        }

        try {
            if (playPauseButton != null && !mediaPlayer.canPause()) {
                playPauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // An older player implementation may lack canPause; the button then stays enabled.
        }
    }
    /**
     * The slide-in, focus and first progress fill run only when the bar is hidden, while the icons
     * and a message-2 refresh happen on every call. A timeout of 0 keeps the bar up; any other
     * timeout replaces the pending hide, so show(10000) while already shown moves the hide to 10
     * seconds from now.
     */
    public void show(int timeout) {
        if (!shown) {
            updateProgress();

            if (playPauseButton != null) {
                playPauseButton.requestFocus();
            }
            updatePlayPauseEnabled();
            controllerView.setVisibility(View.VISIBLE);
            showAnimator.start(controllerView);
            shown = true;
        }
        updatePlayPauseIcon();
        updateFullscreenIcon();
        handler.sendEmptyMessage(2);
        Message msg = handler.obtainMessage(1);
        if (timeout != 0) {
            handler.removeMessages(1);
            handler.sendMessageDelayed(msg, timeout);
        }

    }
    public boolean isShowing() {
        return shown;
    }

    /**
     * Clears shown at once and stops the refresh chain, but a pending message 1 stays queued and
     * will call hide again.
     */
    public void hide() {
        try {
            hideAnimator.start(controllerView);
            handler.removeMessages(2);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }
        shown = false;
    }
    /**
     * Truncates to whole seconds and leaves out the hour field when it is zero: 65000 gives 01:05
     * and 3725000 gives 1:02:05.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }
    /**
     * Returns the current position, or 0 without updating anything while seeking or when there is
     * no player. With position 30000 and duration 120000 the bar gets 250. A duration of zero or
     * less leaves the progress unchanged.
     */
    private int updateProgress() {
        if (mediaPlayer == null || seeking) {
            return 0;
        }

        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        if (progressBar != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                progressBar.setProgress( (int) pos);
            }
            int percent = mediaPlayer.getBufferPercentage();
            // The buffer percentage (0 to 100) is multiplied by 10 to fit the bar's 0 to 1000
            // range, so 45 becomes 450.
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (durationText != null) {
            durationText.setText(formatTime(duration));
        }
        if (currentTimeText != null) {
            currentTimeText.setText(formatTime(position));
        }

        return position;
    }

    /**
     * Any touch on this view shows the bar for 10 seconds and is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(10000);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(10000);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mediaPlayer == null) {
            return true;
        }

        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN triggers an action, so held keys don't repeat it and key-up
        // events are simply consumed.
        final boolean uniqueDown = (event.getRepeatCount() == 0)
                && (event.getAction() == KeyEvent.ACTION_DOWN);
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                togglePlayPause();
                show(10000);
                if (playPauseButton != null) {
                    playPauseButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                updatePlayPauseIcon();
                show(10000);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // Stop is treated the same as pause.
            if (uniqueDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayPauseIcon();
                show(10000);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and Menu hide the bar and are consumed on both key-down and key-up.
            if (uniqueDown) {
                hide();
            }
            return true;
        } else {
            show(10000); // show the controls on any other key event.
            return super.dispatchKeyEvent(event);
        }
    }
    public void updatePlayPauseIcon() {

        if (controllerView == null || playPauseButton == null
                || mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(AppResources.DrawableRes.ic_pause_36dp_black);
        } else {
            playPauseButton.setImageResource(AppResources.DrawableRes.ic_play_36dp_black);
         }
        invalidate();
    }

    public void updateFullscreenIcon() {
        if (controllerView == null || fullscreenButton == null || mediaPlayer == null) {
            return;
        }

        // Shows the local fullscreen flag, not the player's state. toggleFullscreen doesn't call
        // this method, so the icon catches up on the next show or setMediaPlayer.
        if (fullscreen) {
            fullscreenButton.setImageResource(AppResources.DrawableRes.ic_fullscreen_exit_black_36dp);
         } else {
            fullscreenButton.setImageResource(AppResources.DrawableRes.ic_fullscreen_black_36dp);
        }

    }

    private void togglePlayPause() {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        updatePlayPauseIcon();
    }

    private void toggleFullscreen() {
        if (mediaPlayer == null) {
            return;
        }

        fullscreen = !fullscreen;
        mediaPlayer.setFullscreen(fullscreen);

    }

    /**
     * Ignored before setMediaPlayer has been called; the icon is not redrawn here.
     */
    public void setFullscreen(boolean fullscreen){
        if (mediaPlayer == null) {
            return;
        }
        this.fullscreen = fullscreen;
        mediaPlayer.setFullscreen(this.fullscreen);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (playPauseButton != null) {
            playPauseButton.setEnabled(enabled);
        }

        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }

        // Runs after enabling, so a player that can't pause keeps its button disabled even when
        // enabled is true.
        updatePlayPauseEnabled();

        super.setEnabled(enabled);
    }

    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayPause();
            show(10000);
        }
    };

    /**
     * The player receives the new mode before controllerListener receives the click.
     */
    private View.OnClickListener fullscreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleFullscreen();


            if (controllerListener != null) {
                controllerListener.onControllerClick(view);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // An hour-long timeout keeps the bar up during the drag, and refreshes stop so they
            // don't move the thumb under the finger.
            show(3600000);
            seeking = true;
            handler.removeMessages(2);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mediaPlayer == null) {
                return;
            }

            if (!fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long duration = mediaPlayer.getDuration();
            // progress is a per-mille, so duration 120000 with progress 250 seeks to 30000. This
            // runs on every move during the drag, not only on release.
            long newPosition = (duration * progress) / 1000L;
            mediaPlayer.seekTo( (int) newPosition);
            if (currentTimeText != null) {
                currentTimeText.setText(formatTime( (int) newPosition));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // seeking must be cleared before updateProgress, which otherwise returns without
            // updating. show(10000) replaces the hour-long timeout set when the drag started.
            seeking = false;
            updateProgress();
            updatePlayPauseIcon();
            show(10000);
            handler.sendEmptyMessage(2);
        }
    };
    public void setOnControllerListener(ControllerListener controllerListener) {
        this.controllerListener = controllerListener;
    }

    /**
     * Holds the view weakly so queued messages don't keep a detached controller alive. Messages
     * are dropped once the view has been collected or has no player.
     */
    private static class ControllerHandler extends Handler {

        private final WeakReference<VlcControllerView> viewRef;

        ControllerHandler(VlcControllerView controllerView) {
            viewRef = new WeakReference<>(controllerView);
        }

        @Override
        public void handleMessage(Message msg) {
            VlcControllerView view = viewRef.get();

            if (view == null || view.mediaPlayer == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case 1:
                    // videoView.f() is the same call that VlcVideoControllerBinder returns from
                    // isPlaying, so with that binder a paused video keeps the bar up.
                    if (videoView.f()) {
                        view.hide();
                    }
                    break;
                case 2:
                    pos = view.updateProgress();
                    if (!view.seeking && view.shown && view.mediaPlayer.isPlaying()) {
                        msg = obtainMessage(2);
                        // Lines the next tick up with the next whole second: at position 12345 it
                        // waits 655. The chain ends once the bar is seeking, hidden or paused, and
                        // show starts it again.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    /**
     * The player operations the controller needs.
     */
    public interface MediaPlayerControl {
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int pos);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        void setFullscreen(boolean fullscreen);
    }

    /**
     * Receives the clicked button view for skip, subtitle, quality and fullscreen; compare its id
     * with AppResources.IdRes to tell them apart.
     */
    public interface ControllerListener {
        void onControllerClick(View view);
    }

}
