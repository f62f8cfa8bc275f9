/*
 * Stand-in for the Android support library's PreferenceViewHolder, which no reachable registry
 * serves. It wraps a preference's item view.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * Searches on every call; the library's caches found views.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
