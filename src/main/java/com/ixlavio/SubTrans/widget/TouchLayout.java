/*
 * Overlays three adjustment panels on the player and turns drags over it into seek, brightness or
 * volume changes. Each touch goes to onTouch, which feeds a GestureDetector whose
 * PlayerGestureListener picks the mode once the drag passes the touch slop. A horizontal drag
 * seeks. A vertical drag changes the volume when it began on the right half of the screen, or the
 * brightness when it began on the left half. UP and CANCEL reach onGestureEnd, which hides the
 * panels, clears the per-gesture baselines and issues a final seek. Seeking and tap forwarding
 * need a controller set through setVlcMediaController.
 */
package com.ixlavio.SubTrans.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlavio.SubTrans.R;
import com.ixlavio.SubTrans.dict.DimensionUtils;
import com.calravan.VlcVideoControllerBinder;

public class TouchLayout extends FrameLayout implements View.OnTouchListener
{
	private Activity activity;

	public TouchLayout(Context context)
	{
		super(context);
		init(context);
	}

	public TouchLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public TouchLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * The context must be an Activity: it is cast here and later used for screen size and window
	 * brightness.
	 */
	private void init(Context context) {
		activity = (Activity) context;
		// A finger must move this many pixels before onScroll treats the motion as a drag.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		
		View view = LayoutInflater.from(context).inflate(R.layout.lib_player_layout_touch, this);
		bindViews(view);

		// onScroll compares the touch x against half of this value to split the volume side from
		// the brightness side.
		screenWidth = DimensionUtils.getScreenSize(activity)[0];
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		gestureDetector = new GestureDetector(context, new PlayerGestureListener());
		// onTouch returns false for ACTION_DOWN, and being clickable makes the view consume it
		// anyway, so the MOVE and UP events that follow keep arriving.
		view.setClickable(true);
		view.setOnTouchListener(this);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The width is refreshed only for a known orientation.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (activity != null)
				screenWidth = DimensionUtils.getScreenSize(activity)[0];
		}
	}
	
	private void bindViews(View view) {
		this.progressLayout = (LinearLayout) view.findViewById(R.id.llyt_player_adj_prg);
		this.brightnessLayout = (LinearLayout) view.findViewById(R.id.llyt_player_adj_brightness);
		this.volumeLayout = (LinearLayout) view.findViewById(R.id.llyt_player_adj_volume);
		this.progressText = (TextView) view.findViewById(R.id.tv_player_adj_prg);
		this.progressBar = (ProgressBar) view.findViewById(R.id.prb_player_adj_prg);
		this.brightnessBar = (ProgressBar) view.findViewById(R.id.prb_player_adj_brightness);
		this.volumeBar = (ProgressBar) view.findViewById(R.id.prb_player_adj_volume);
	}

	/**
	 * At most one panel is shown, and a value matching no mode hides all three.
	 */
	private void showAdjustPanel(int adjustMode) {
		this.progressLayout.setVisibility(adjustMode == MODE_PROGRESS ? View.VISIBLE : View.GONE);
		this.brightnessLayout.setVisibility(adjustMode == MODE_BRIGHTNESS ? View.VISIBLE : View.GONE);
		this.volumeLayout.setVisibility(adjustMode == MODE_VOLUME ? View.VISIBLE : View.GONE);
	}

	/**
	 * Moves to startTime + duration * ratio, clamped to [0, duration]. For example, startTime
	 * 60000, duration 600000 and ratio 0.05 give 90000, and the bar shows 15.
	 */
	private void seekBy(float ratio) {
		if (mediaController == null || !mediaController.isPlaying()) {
			return;
		}

		showAdjustPanel(MODE_PROGRESS);

		seekPosition = (int) (1.0f * startTime + 1.0f * duration * ratio);
		seekPosition = Math.min(seekPosition, duration);
		seekPosition = Math.max(seekPosition, 0);
		progressBar.setProgress((int) ((1.0d * seekPosition / duration) * 100));
		progressText.setText(DimensionUtils.formatTime(seekPosition));
		mediaController.seekTo(seekPosition);
	}

	private void adjustBrightness(float ratio) {
		showAdjustPanel(MODE_BRIGHTNESS);

		// A negative value means no baseline has been taken for this gesture yet. A window value
		// of 0 or less, which includes the -1 "no override" setting, starts from 0.5.
		if (brightness < 0) {
			brightness = activity.getWindow().getAttributes().screenBrightness;
			if (brightness <= 0.00f)
				brightness = 0.50f;
			else if (brightness < 0.01f)
				brightness = 0.01f;
		}

		WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
		// The ratio is added to the gesture's baseline, not to the last value, because onScroll
		// measures it from the first touch. For example, baseline 0.5 and ratio 0.25 give 0.75,
		// and the bar shows 75.
		attributes.screenBrightness = brightness + ratio;
		if (attributes.screenBrightness > 1.0f) {
			attributes.screenBrightness = 1.0f;
		} else if (attributes.screenBrightness < 0.01f) {
			attributes.screenBrightness = 0.01f;
		}
		brightnessBar.setProgress((int) (attributes.screenBrightness * 100));
		activity.getWindow().setAttributes(attributes);
	}

	private void adjustVolume(float ratio) {
		showAdjustPanel(MODE_VOLUME);
		// -1 means no baseline, so the stream volume is read only once per gesture.
		if (this.startVolume == -1) {
			startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (startVolume < 0)
				startVolume = 0;
		}

		// For example, maxVolume 15, startVolume 5 and ratio 0.2 give 3 + 5 = 8, and the bar shows
		// 53.
		int volume = (int) (maxVolume * ratio) + startVolume;
		volume = Math.min(volume, maxVolume);
		volume = Math.max(volume, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

		volumeBar.setProgress((int) ((1.0d * volume / maxVolume) * 100));
	}

	/**
	 * The baselines are cleared so the next gesture reads fresh values. The last seek target is
	 * sent only after a horizontal drag while playing; in other cases scrolling is reset by
	 * onDown.
	 */
	private void onGestureEnd() {
		// a value matching no mode hides every panel
		showAdjustPanel(View.GONE);
		startVolume = -1;
		brightness = -1.0f;

		if (this.scrolling && horizontalScroll && mediaController != null && mediaController.isPlaying()) {
			mediaController.seekTo(seekPosition);
			scrolling = false;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		} else {
			// The gesture detector reports no UP or CANCEL event, so lifting the finger or a
			// cancelled gesture is caught here.
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				onGestureEnd();
			}
			return false;
		}
	}

	public interface OnSingleTapListener {
		void onSingleTap(MotionEvent e);
	}

	public void setVlcMediaController(VlcVideoControllerBinder controller) {
		this.mediaController = controller;
	}
	
	public void setSingleTapListener(OnSingleTapListener listener) {
		this.singleTapListener = listener;
	}

	public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Deltas run from the first DOWN event (e1), so each call recomputes the total offset. The
		 * direction is fixed on the first call past the slop, and ties count as horizontal.
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			final float touchX = e1.getX();
			final float touchY = e1.getY();
			final float deltaX = touchX - e2.getX();
			final float deltaY = touchY - e2.getY();
			if (!scrolling && (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop)) {
				horizontalScroll = Math.abs(deltaX) >= Math.abs(deltaY);
				onRightSide = (touchX > screenWidth * 0.5f);
				scrolling = true;

				// The start time and duration are taken once per drag, so seekBy works relative to
				// where playback stood.
				if (horizontalScroll && mediaController != null) {
					startTime = mediaController.getCurrentPosition();
					duration = mediaController.getDuration();
				}
			}

			if (scrolling) {
				if (horizontalScroll) {
					// A drag across the full width moves a tenth of the duration. For example, a
					// width of 1000 and a 500-pixel drag to the right give a ratio of 0.05.
					seekBy(-deltaX / getWidth() / 10.0f);
				} else {
					// deltaY is positive when the finger moves up, so an upward drag raises the
					// level, and a full-height drag spans the whole range.
					final float ratio = deltaY / getHeight();
					if (onRightSide)
						adjustVolume(ratio);
					else
						adjustBrightness(ratio);
				}
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		public boolean onDown(MotionEvent e) {
			// scrolling is cleared on every new touch so that the direction is chosen again.
			scrolling = false;
			return super.onDown(e);
		}

		/**
		 * Both branches return true, so a double tap is consumed with no action.
		 */
		public boolean onDoubleTap(MotionEvent e) {
			if (mediaController != null) {
				return true;
			} else {
				return true;
			}
		}

		/**
		 * A confirmed single tap reaches the listener only while a controller is set.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mediaController != null) {
				if (singleTapListener != null) {
					singleTapListener.onSingleTap(e);
				}
				return true;
			}

			return super.onSingleTapConfirmed(e);
		}
	}

	private int screenWidth;

	private GestureDetector gestureDetector;

	private LinearLayout progressLayout;
	private LinearLayout brightnessLayout;
	private LinearLayout volumeLayout;

	private TextView progressText;
	private ProgressBar progressBar;
	private ProgressBar volumeBar;
	private AudioManager audioManager;
	private int maxVolume;

	private VlcVideoControllerBinder mediaController;
	private OnSingleTapListener singleTapListener;
	
	private int MODE_PROGRESS = 0, MODE_BRIGHTNESS = 1, MODE_VOLUME = 2;

	private int startTime;
	/**
	 * This is the last computed seek target, which onGestureEnd sends again when the drag ends.
	 */
	private int seekPosition = -1;
	private int duration;
	private int touchSlop;
	/**
	 * -1 marks that no baseline has been taken; adjustVolume and adjustBrightness fill these on
	 * the first call of a gesture.
	 */
	private int startVolume = -1;
	private float brightness = -1;

	private boolean horizontalScroll;
	private boolean onRightSide;
	/**
	 * This is true once a drag has passed the slop and its direction has been fixed.
	 */
	private boolean scrolling;

	private ProgressBar brightnessBar;
}
