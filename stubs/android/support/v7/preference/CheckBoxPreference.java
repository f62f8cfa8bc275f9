/*
 * Stand-in for the Android support library's CheckBoxPreference, which no reachable registry
 * serves. It hands on to android.preference.CheckBoxPreference and binds the title and checkbox
 * views of a PreferenceViewHolder afresh.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context) {
        super(context);
    }

    /**
     * Binds only title and checkbox; the library's also binds summary and icon.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        View title = holder.findViewById(android.R.id.title);
        if (title instanceof TextView) {
            ((TextView) title).setText(getTitle());
            ((TextView) title).setSingleLine(true);
        }
        View checkbox = holder.findViewById(android.R.id.checkbox);
        if (checkbox instanceof Checkable) {
            ((Checkable) checkbox).setChecked(isChecked());
        }
    }
}
