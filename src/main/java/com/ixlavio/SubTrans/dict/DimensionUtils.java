package com.ixlavio.SubTrans.dict;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Sizes, times and the system bars around the player's controls.
 */
public final class DimensionUtils {

    /** The layout stays full screen whether the bars show or not, so the video does not jump. */
    private static final int LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 is 15 px, and 1.3 dp gives 2 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The screen's width and height in pixels. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width and height follow the current orientation.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** "mm:ss", or "h:mm:ss" from one hour on; 3725000 gives "1:02:05". */
    public static String formatTime(long millis) {
        // The part under a second is dropped, so 59999 gives "00:59". Below an hour, 3599999 gives
        // "59:59".
        long seconds = millis / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Hides the status and navigation bars while the controls are hidden. */
    public static void hideViews(Activity activity, View... views) {
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment without clearing these flags.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        for (View view : views) {
            view.setSystemUiVisibility(LAYOUT_FLAGS | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /** Shows the bars again over the full-screen layout together with the controls. */
    public static void showViews(Activity activity, View... views) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        for (View view : views) {
            // LAYOUT_FLAGS stay set, so the content still spans under the bars while they show.
            view.setSystemUiVisibility(LAYOUT_FLAGS);
        }
    }
}
