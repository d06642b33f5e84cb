/*
 * Checkbox preference whose title may wrap over several lines instead of being held to one; the
 * four constructors pass straight to the superclass.
 */
package com.braviren.shuraimAlbaqara;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
   public CustomCheckboxPreference(Context context) {
      super(context);
   }

   public CustomCheckboxPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
      super(context, attrs, defStyle, defStyleRes);
   }

   @Override
   public final void onBindViewHolder(PreferenceViewHolder holder) {
      super.onBindViewHolder(holder);
      // Runs after the superclass binding so this setting takes precedence over any set there;
      // rows whose layout lacks the standard title view are left as they are.
      TextView txtTitle = (TextView) holder.findViewById(android.R.id.title);
      if (txtTitle != null) {
         txtTitle.setSingleLine(false);
      } // if
   }

}
