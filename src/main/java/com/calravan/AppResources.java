/*
 * Holds the int identifiers that VlcControllerView passes to the Android view APIs, grouped by
 * kind into nested classes: the layout it inflates, the view IDs it finds with findViewById, and
 * the drawables it sets on its buttons.
 */
package com.calravan;

public final class AppResources {

	/**
	 * The single layout here is inflated by inflateControllerView to build the controller bar,
	 * which is then slid in and out over the video.
	 */
	public static final class LayoutRes{
		public static final int layout_controller = 0x7f0b0038;
	}

	/**
	 * VlcControllerView switches between the play and pause icons according to isPlaying, and
	 * between the fullscreen and fullscreen-exit icons according to its own fullscreen flag.
	 */
	public static final class DrawableRes{

		public static final int controller_background = 0x7f070073;
		public static final int ic_fullscreen_black_36dp = 0x7f070085;
		public static final int ic_fullscreen_exit_black_36dp = 0x7f070086;
		public static final int ic_pause_36dp_black = 0x7f07008b;
		public static final int ic_play_36dp_black = 0x7f07008c;
		public static final int ic_seekbar_normal = 0x7f07008e;
		public static final int ic_seekbar_pressed = 0x7f07008f;
		public static final int ic_settings_black_36dp = 0x7f070091;
		public static final int ic_skip_next_36dp_black = 0x7f070092;
		public static final int ic_skip_previous_36dp_black = 0x7f070093;
		public static final int ic_subtitle_36dp_black = 0x7f070094;
		public static final int video_seekbar = 0x7f0700b4;
		public static final int video_seekbar_thumb = 0x7f0700b5;
	}

	/**
	 * bindControls looks up pause, skip_next, skip_previous, fullscreen, subtitle, yt_quality,
	 * mediacontroller_progress, time and time_current in the inflated layout. Clicked views are
	 * handed to ControllerListener, so a listener tells the buttons apart by comparing the view's
	 * id with these values.
	 */
	public static final class IdRes {

		public static final int barrier = 0x7f090025;

		public static final int bottom = 0x7f09002a;
		public static final int chains = 0x7f090031;
		public static final int controller = 0x7f09003a;
		public static final int dimensions = 0x7f090049;
		public static final int direct = 0x7f09004a;
		public static final int end = 0x7f09004e;
		public static final int fullscreen = 0x7f09005e;
		public static final int gone = 0x7f090061;
		public static final int invisible = 0x7f09006f;

		public static final int left = 0x7f090078;
		public static final int linearLayout = 0x7f09007c;
		public static final int mediacontroller_progress = 0x7f090086;
		public static final int none = 0x7f090090;
		public static final int packed = 0x7f090097;
		public static final int parent = 0x7f090099;
		public static final int pause = 0x7f09009c;
		public static final int percent = 0x7f09009d;

		public static final int right = 0x7f0900b1;
		public static final int skip_next = 0x7f0900d0;
		public static final int skip_previous = 0x7f0900d1;
		public static final int spread = 0x7f0900d8;
		public static final int spread_inside = 0x7f0900d9;

		public static final int standard = 0x7f0900dd;
		public static final int start = 0x7f0900de;
		public static final int subtitle = 0x7f0900e3;
		public static final int time = 0x7f0900f2;
		public static final int time_current = 0x7f0900f3;
		public static final int top = 0x7f0900f9;
		public static final int wrap = 0x7f09011b;
		public static final int yt_quality = 0x7f09011d;


	}

}
