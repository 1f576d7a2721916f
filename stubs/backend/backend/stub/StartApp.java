// Stand-in for the phone: starts the back-end replacement and runs the app in Robolectric from the manifest's
// launcher activity, printing each screen a person would see (first start: launch, guide, login; a later start:
// straight to login). Started by the README's start command.
package backend.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Backend.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launch = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        for (String run : new String[] { "first start", "later start" }) {
            System.out.println("== " + run);
            Activity screen = show(Robolectric.buildActivity(launch, main).setup().get());
            while ((screen = follow(screen)) != null) {
                View go = screen.findViewById(com.android.yishua.R.id.iv_start_weibo);
                if (go != null) {
                    ((android.support.v4.view.ViewPager) screen.findViewById(com.android.yishua.R.id.viewpager)).setCurrentItem(4);
                    System.out.println("   (swiped to the last guide page and tapped its button)");
                    go.performClick();
                }
            }
        }
    }

    /** Waits for the activity that screen starts, builds it and shows it; null when nothing starts. */
    private static Activity follow(Activity screen) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) return null;
            Thread.sleep(20);
        }
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return show(Robolectric.buildActivity(cls, next).setup().get());
    }

    private static Activity show(Activity a) {
        StringBuilder texts = new StringBuilder();
        collect(a.getWindow().getDecorView(), texts);
        System.out.println("-> " + a.getClass().getSimpleName() + ":" + texts);
        return a;
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
