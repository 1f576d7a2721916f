/*
 * Stacks a hidden header above a list that carries a footer, and drives both from touch and scroll
 * events. dispatchTouchEvent sees every gesture before the list does. A downward drag past the
 * touch slop while the list sits at its top becomes a pull: the header is sized from the drag
 * distance, and on release it either starts a refresh or hides again. onScroll and the footer's
 * click start paging through fetchMore. The refreshing and fetchingMore flags block a second
 * request until notifyDidRefresh, or notifyDidMore or notifyDidLoad, clears them.
 */
package com.android.hst.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yishua.R;

/**
 * A list with pull-to-refresh and paging. Pulling the list down from its top shows the header;
 * letting go far enough calls onRefresh until notifyDidRefresh. Reaching the footer (scrolled to
 * it with auto fetch on, or tapped) calls onMore until notifyDidMore.
 */
public class PullDownView extends LinearLayout implements AbsListView.OnScrollListener {

    public interface OnPullDownListener {
        void onRefresh();

        void onMore();
    }

    /** True once the current touch has moved; cleared when the next touch starts. */
    public static boolean isOnMove = false;

    private final ListView listView;
    private final View header;
    private final TextView headerText;
    private final TextView headerDate;
    private final View headerProgress;
    private final TextView footerText;
    private final View footerLoading;
    /**
     * The distance in pixels a finger must move before the gesture counts as a drag.
     */
    private final int touchSlop;
    /**
     * The header height a pull must reach to start a refresh, 60 dp in pixels; at density 2 it is
     * 120 px.
     */
    private final int refreshHeight;

    private OnPullDownListener listener;
    private boolean autoFetchMore = false;
    private int autoFetchMinRows = 1;
    private boolean fetchingMore = false;
    private boolean refreshing = false;
    private boolean pulling = false;
    private boolean endVisible = false;
    /**
     * The Y of the last ACTION_DOWN, which is the origin of the pull distance.
     */
    private float downY;

    public PullDownView(Context context) {
        this(context, null);
    }

    public PullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against this view so that it gets LinearLayout params; showHeader later writes
        // their height.
        header = inflater.inflate(R.layout.pulldown_header, this, false);
        headerText = (TextView) header.findViewById(R.id.pulldown_header_text);
        headerDate = (TextView) header.findViewById(R.id.pulldown_header_date);
        headerProgress = header.findViewById(R.id.header_loading_progressbar);
        header.setVisibility(GONE);
        addView(header);

        listView = new ListView(context);
        View footer = inflater.inflate(R.layout.pulldown_footer, listView, false);
        footerText = (TextView) footer.findViewById(R.id.pulldown_footer_text);
        footerLoading = footer.findViewById(R.id.pulldown_footer_loading);
        footerText.setVisibility(GONE);
        footerLoading.setVisibility(GONE);
        footer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!fetchingMore && listener != null) {
                    fetchMore();
                }
            }
        });
        // Added with isSelectable false, so the list does not treat the footer as a selectable
        // item.
        listView.addFooterView(footer, null, false);
        listView.setOnScrollListener(this);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPullDownListener(OnPullDownListener listener) {
        this.listener = listener;
    }

    public ListView getListView() {
        return listView;
    }

    /** With enable, onMore is called when the list, holding at least minRows rows, reaches its end. */
    public void enableAutoFetchMore(boolean enable, int minRows) {
        autoFetchMore = enable;
        autoFetchMinRows = minRows;
    }

    /** The first load is done: the footer offers more rows. */
    public void notifyDidLoad() {
        fetchingMore = false;
        footerLoading.setVisibility(GONE);
        footerText.setText(R.string.load_more_data);
        footerText.setVisibility(VISIBLE);
    }

    /** Paging is done; footerText tells whether there is more. */
    public void notifyDidMore(String footer) {
        fetchingMore = false;
        footerLoading.setVisibility(GONE);
        footerText.setText(footer);
        footerText.setVisibility(VISIBLE);
    }

    public void notifyDidRefresh() {
        refreshing = false;
        // Stamps the header's date text with the time of this refresh, which is shown on the next
        // pull.
        headerDate.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
        header.setVisibility(GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // totalItemCount includes the footer, so atEnd turns true once the footer is in view; for
        // example, first 8 plus 4 visible reaches a total of 12.
        boolean atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        // Only the moment the end comes into view counts, so a footer left showing does not page
        // again on every layout.
        if (atEnd && !endVisible && autoFetchMore && listener != null && !fetchingMore
                && totalItemCount - listView.getFooterViewsCount() >= autoFetchMinRows) {
            fetchMore();
        }
        endVisible = atEnd;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Computed before the switch, so on ACTION_DOWN it uses the previous downY and is not
        // read.
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            isOnMove = false;
            pulling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(dy) > touchSlop) {
                isOnMove = true;
            }
            // Only a downward drag starts a pull; an upward drag of the same size only sets
            // isOnMove.
            if (!pulling && !refreshing && listener != null && dy > touchSlop && listAtTop()) {
                pulling = true;
                // Sends a cancel copy of this event to the children, so the list drops the touch
                // it was tracking (a pressed row, a scroll) before the pull takes over.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (pulling) {
                // Uses half the drag beyond the slop, so the header grows at half the finger's
                // speed. With slop 16 and dy 260 the height is 244 / 2 = 122, which reaches a 120
                // px refreshHeight and shows the release text.
                int height = (int) (dy - touchSlop) / 2;
                showHeader(Math.max(height, 0), false);
                headerText.setText(height >= refreshHeight ? "松开刷新" : "下拉刷新");
                // Consumed here, so the list does not scroll while the header is being pulled.
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (pulling) {
                pulling = false;
                // Decides from the height last set in ACTION_MOVE, not from where the finger was
                // lifted.
                if (header.getLayoutParams().height >= refreshHeight) {
                    refreshing = true;
                    // Holds the header at exactly refreshHeight, with its progress showing, until
                    // notifyDidRefresh hides it.
                    showHeader(refreshHeight, true);
                    headerText.setText(R.string.loading);
                    listener.onRefresh();
                } else {
                    header.setVisibility(GONE);
                }
                // The release is consumed as well, so the children, already cancelled, never see
                // it.
                return true;
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void fetchMore() {
        // Set before onMore so that a scroll event during the callback cannot page a second time.
        fetchingMore = true;
        footerText.setText(R.string.loading);
        footerText.setVisibility(VISIBLE);
        footerLoading.setVisibility(VISIBLE);
        listener.onMore();
    }

    private boolean listAtTop() {
        // The list is at its top when row 0 comes first and its top edge is not above the list's
        // top padding; an empty list also counts as at its top.
        return listView.getFirstVisiblePosition() == 0 && (listView.getChildCount() == 0
                || listView.getChildAt(0).getTop() >= listView.getPaddingTop());
    }

    private void showHeader(int height, boolean loading) {
        header.getLayoutParams().height = height;
        headerProgress.setVisibility(loading ? VISIBLE : GONE);
        header.setVisibility(VISIBLE);
        // The layout params were changed in place, so a new layout pass is needed for the height
        // to take effect.
        header.requestLayout();
    }
}
