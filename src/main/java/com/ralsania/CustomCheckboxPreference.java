/*
 * A checkbox preference that otherwise behaves like CheckBoxPreference but lets its title wrap
 * over several lines.
 */
package com.ralsania;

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

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base class binds the views first, so the title set there is then changed to
        // multi-line.
        super.onBindViewHolder(holder);
        // Allow the title to wrap onto several lines
        TextView text = (TextView) holder.findViewById(android.R.id.title);
        // A layout without a view with the android.R.id.title id leaves the title untouched.
        if (text != null) {
            text.setSingleLine(false);
        }
    }
}
