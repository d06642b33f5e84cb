/*
 * Static helpers for laying out the grid: a preference switch for adaptive columns and the
 * display's width.
 */
package com.braviren.shuraimAlbaqara;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Screen facts for the grid.
 */
public final class ScreenUtils {
    static final String PREF_ADAPTIVE_COLUMNS = "adaptive_columns";

    private ScreenUtils() {
    }

    /**
     * On unless the default preferences turn it off.
     */
    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE_COLUMNS, true);
    }

    /**
     * Raw pixels from the current display metrics, not density-independent units.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
