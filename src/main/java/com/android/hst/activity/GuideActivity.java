/*
 * Inflates all five guide pages once, up front, and the PagerAdapter hands those same views to the
 * ViewPager instead of inflating them on demand. A page-change listener and an initial showPage(0)
 * call keep the dot row and the start button matched to the page on screen. The start button's
 * click opens LoginActivity and finishes this screen.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.yishua.R;

/**
 * 引导页: shown once, on the first launch. The five guide pages are swiped in a ViewPager with a
 * dot for each page; the start button on the last page goes on to the login screen.
 */
public class GuideActivity extends Activity implements View.OnClickListener {

    /**
     * The order of this array sets the page order. Its length sizes both the pages and dots arrays
     * and decides which index is last, which is 4 with five layouts.
     */
    private static final int[] PAGES = { R.layout.guide_page1, R.layout.guide_page2,
            R.layout.guide_page3, R.layout.guide_page4, R.layout.guide_page5 };

    private final View[] pages = new View[PAGES.length];
    private final ImageView[] dots = new ImageView[PAGES.length];
    private View startBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        LinearLayout dotLayout = (LinearLayout) findViewById(R.id.ll);
        for (int i = 0; i < PAGES.length; i++) {
            // Inflated without a parent because instantiateItem adds each view to the pager's
            // container, and a view can have only one parent.
            pages[i] = getLayoutInflater().inflate(PAGES[i], null);
            dots[i] = new ImageView(this);
            // The 8-pixel side padding spaces the dots apart. Their images are set later by
            // showPage.
            dots[i].setPadding(8, 0, 8, 0);
            dotLayout.addView(dots[i]);
        }
        // startBtn must be found before the first showPage call, which sets its visibility.
        startBtn = findViewById(R.id.iv_start_weibo);
        startBtn.setOnClickListener(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page views are also the keys returned by instantiateItem, so comparing by
                // identity matches each page to its view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The views stay in the pages array, so destroyItem only detaches them. Coming
                // back to a page re-adds the same view with its state.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // Sets the starting state: dot 0 lit and the start button gone, because the last page is
        // index 4.
        showPage(0);
    }

    /** guide_dot1 marks the page shown; the start button is there only on the last page. */
    private void showPage(int position) {
        for (int i = 0; i < dots.length; i++) {
            // For position 2, dot 2 gets guide_dot1 and dots 0, 1, 3 and 4 get guide_dot2.
            dots[i].setImageResource(i == position ? R.drawable.guide_dot1 : R.drawable.guide_dot2);
        }
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        startBtn.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_start_weibo) {
            startActivity(new Intent(GuideActivity.this, LoginActivity.class));
            // Finishing here removes the guide from the back stack, so pressing back on the login
            // screen does not return to it.
            finish();
        }
    }
}
