/*
 * Drives the app through two launches under Robolectric. The first launch shows a five-page guide
 * whose start button appears only on the last page and leads to login, where the update offer is
 * declined. A second launch goes straight to login, and the update is offered again.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.hst.activity.GuideActivity;
import com.android.hst.activity.LaunchActivity;
import com.android.hst.activity.LoginActivity;
import com.android.yishua.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartJobTest extends AppTest {
    @Test
    public void firstStartShowsTheGuideThenLoginLaterStartsGoStraightToLogin() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        GuideActivity guide = waitForNext(launch, GuideActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        // The guide has five pages, so index 4 below is the last one.
        assertEquals(5, pager.getAdapter().getCount());
        View start = guide.findViewById(R.id.iv_start_weibo);
        // The start button stays hidden on earlier pages and must appear once the pager reaches
        // its last page.
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(4);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        LoginActivity login = next(guide, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.login_id));
        // a start checks for a newer version (the back end has one) and offers it; the person says later
        waitForDialog(login.getString(R.string.soft_update_title)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // A fresh launch in the same test must skip the guide and land on login, and the update
        // dialog must still be offered even though it was declined before.
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitForDialog(waitForNext(again, LoginActivity.class).getString(R.string.soft_update_title));
    }
}
