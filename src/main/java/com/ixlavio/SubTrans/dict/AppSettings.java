package com.ixlavio.SubTrans.dict;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in SharedPreferences.
 */
public final class AppSettings {

    private static SharedPreferences preferences;

    /**
     * Must run before the other methods; preferences is null until then.
     */
    public static void init(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** True until the player's intro has been dismissed once. */
    public static boolean shouldShowIntro() {
        return preferences.getBoolean("show_intro", true);
    }

    public static void markIntroShown() {
        // apply writes to disk in the background, but later reads in this process already see
        // false.
        preferences.edit().putBoolean("show_intro", false).apply();
    }
}
