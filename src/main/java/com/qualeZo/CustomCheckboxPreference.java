/*
 * Checkbox preference whose title may wrap across several lines instead of being held to one; the
 * four constructors just pass their arguments to the superclass.
 */
package com.qualeZo;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder)
    {
        // The superclass binds the title text first; only the line setting is changed afterwards.
        super.onBindViewHolder(holder);

        final TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);

        // A layout may lack the standard title view, in which case the default display is kept.
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
