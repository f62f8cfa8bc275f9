/*
 * Checks two UI helpers under Robolectric: ColumnGridLayoutManager picking its span count from the
 * RecyclerView width against DisplayUtils.getGridReferenceWidth, and CustomCheckboxPreference
 * letting a long title wrap onto more lines.
 */
package com.qualeZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    @Test
    public void gridTakesTheSpanCountClosestToTheReferenceColumnWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        // 3 is the span count used until a layout pass measures the width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        int reference = DisplayUtils.getGridReferenceWidth(activity);

        // Three columns of reference / 3 fit exactly: the default count stays.
        RecyclerView narrow = attach(frame, manager, reference);
        assertEquals(3, manager.getSpanCount());
        layOut();
        assertEquals(3, manager.getSpanCount());

        // At 5/3 of the reference width, five columns of reference / 3 fit exactly.
        frame.removeView(narrow);
        // With a reference of 900, say, the view is 1500 wide and a column is 300, so five columns
        // fit; the integer division keeps the width whole.
        RecyclerView wide = attach(frame, manager, reference * 5 / 3);
        // The count changes only on layout, not on attach.
        assertEquals(3, manager.getSpanCount());
        layOut();
        assertEquals(5, manager.getSpanCount());

        // Detached and attached again at the narrow width, it counts from 3 again, not from 5.
        frame.removeView(wide);
        // The same manager on a third view: it counts from 3 again, as the existing comment above
        // says.
        attach(frame, manager, reference);
        layOut();
        assertEquals(3, manager.getSpanCount());
    }

    private static RecyclerView attach(FrameLayout frame, ColumnGridLayoutManager manager, int width) {
        RecyclerView view = new RecyclerView(frame.getContext());
        view.setLayoutManager(manager);
        // Only the width matters; the height is fixed at 100.
        frame.addView(view, new FrameLayout.LayoutParams(width, 100));
        return view;
    }

    private static void layOut() {
        // Idling the main looper runs the pending layout passes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkboxPreferenceTitleMayWrap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long preference title that needs more than one line");

        // The holder's only child carries android.R.id.title, the view onBindViewHolder is
        // expected to fill and set to wrap.
        preference.onBindViewHolder(new PreferenceViewHolder(item));

        assertEquals("A long preference title that needs more than one line", title.getText().toString());
        assertFalse(title.isSingleLine());
    }
}
