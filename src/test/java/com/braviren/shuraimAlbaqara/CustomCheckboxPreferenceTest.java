/*
 * Confirms that binding CustomCheckboxPreference to a view inflated from its own layout turns the
 * title TextView from single-line into one that can wrap.
 */
package com.braviren.shuraimAlbaqara;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class CustomCheckboxPreferenceTest extends AppTestBase {
    @Test
    public void titleWrapsOnceBound() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // Inflated with no parent, so the title keeps the layout's single-line state that the
        // first assertion checks.
        View view = LayoutInflater.from(app).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine());

        // createInstanceForTests wraps the bare view, so onBindViewHolder runs without any
        // RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertFalse(title.isSingleLine());
    }
}
