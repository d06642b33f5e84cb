/*
 * Checks through Robolectric that ColumnGridLayoutManager replaces the span count it was given
 * with one derived from the laid-out RecyclerView width, and keeps the given count once the
 * adaptive-columns preference is off. Both tests share one helper that builds an activity, lays
 * out a 960 px grid and reads the span count afterwards.
 */
package com.braviren.shuraimAlbaqara;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ColumnGridLayoutManagerTest extends AppTestBase {
    /**
     * A 960 px wide grid asked for 2 columns on a 320 px wide screen: the column width nearest to
     * 320 / 2 = 160 px is 960 / 6.
     */
    private int spanCountOn960PxGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(320, ScreenUtils.getScreenWidth(activity));
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(960, ViewGroup.LayoutParams.MATCH_PARENT));
        // The span count is read only after the main looper has run the queued layout, because the
        // derived count follows the width once laid out.
        idleMain();
        return manager.getSpanCount();
    }

    @Test
    public void spanCountFollowsTheWidthOnceLaidOut() {
        assertEquals(6, spanCountOn960PxGrid());
    }

    @Test
    public void askedForCountStaysWithoutAdaptiveColumns() {
        // commit writes synchronously, so the preference is already off when the helper creates
        // the layout manager.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ScreenUtils.PREF_ADAPTIVE_COLUMNS, false).commit();
        assertEquals(2, spanCountOn960PxGrid());
    }
}
