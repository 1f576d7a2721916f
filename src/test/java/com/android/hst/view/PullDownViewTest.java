/*
 * Checks PullDownView's automatic paging on a bare activity under Robolectric. With 40 rows in a
 * 480 by 800 view, reaching the end calls onMore once and the footer shows the loading text. No
 * further call comes while loading, or after an empty result, until notifyDidMore ends a load that
 * added rows. layout() forces a measure and layout pass at that fixed size, which is when the list
 * sees which rows are visible.
 */
package com.android.hst.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yishua.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullDownViewTest {

    /**
     * Counts onMore calls. It is a field because the anonymous listener increments it.
     */
    private int mores = 0;

    @Test
    public void pagesOnceEachTimeTheEndOfTheListComesIntoView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullDownView view = new PullDownView(activity, null);
        view.setOnPullDownListener(new PullDownView.OnPullDownListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onMore() {
                mores++;
            }
        });
        ListView list = view.getListView();
        List<String> rows = new ArrayList<String>();
        addRows(rows, 40);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        view.enableAutoFetchMore(true, 1);
        view.notifyDidLoad();
        layout(view);
        // The first 40 rows overflow the 800-pixel height, so the footer is not yet in view and
        // nothing is requested.
        assertEquals(0, mores);

        // Position rows.size() is the footer's position, so selecting it scrolls the footer into
        // view on the next layout.
        list.setSelection(rows.size());
        layout(view);
        assertEquals(1, mores);
        assertEquals(activity.getString(R.string.loading), footerText(list));

        // While the page is loading, coming back to the end does not ask again.
        list.setSelection(0);
        layout(view);
        list.setSelection(rows.size());
        layout(view);
        assertEquals(1, mores);

        // Nothing new came: the footer stays in view and does not ask again.
        view.notifyDidMore("无更多数据");
        layout(view);
        assertEquals(1, mores);

        // Appending 40 more rows pushes the footer out of view again.
        addRows(rows, 40);
        adapter.notifyDataSetChanged();
        view.notifyDidMore("加载更多");
        layout(view);
        // The footer shows whatever label notifyDidMore was given.
        assertEquals("加载更多", footerText(list));
        // The count stays at 1 because the new end has not been reached yet.
        assertEquals(1, mores);

        list.setSelection(rows.size());
        layout(view);
        // Reaching the new end asks exactly once more, so paging resumes after a completed load.
        assertEquals(2, mores);
    }

    private static void addRows(List<String> rows, int count) {
        for (int i = 0; i < count; i++) {
            // Labels continue from the current size, so the second batch runs from "row 40" to
            // "row 79".
            rows.add("row " + rows.size());
        }
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static String footerText(ListView list) {
        // The footer is the adapter's last position, and a newly built view of it is read rather
        // than the one on screen.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return ((TextView) footer.findViewById(R.id.pulldown_footer_text)).getText().toString();
    }
}
