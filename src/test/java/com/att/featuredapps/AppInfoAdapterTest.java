/*
 * Robolectric tests of AppInfoAdapter rows. The first checks which row gets bottom padding for a
 * given app count. The second checks that a quick press and release on a row starts no activity.
 * Both build their apps from the ServedPromotions XML, which gives each promotion two related
 * apps.
 */
package com.att.featuredapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.att.featuredapps.model.AppInfo;
import com.att.featuredapps.model.PromotionInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoAdapterTest {

    @Test
    public void onlyTheLastOfMoreThanTwoAppsIsPadded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        // Two promotions with two related apps each give four apps, which matches the mAppCount of
        // 4 set below.
        for (PromotionInfo promotion : ServedPromotions.parse("a", "b")) {
            apps.addAll(promotion.relatedApps);
        }
        AppInfoAdapter adapter = new AppInfoAdapter(activity, apps);
        ListView parent = new ListView(activity);
        // mAppCount is set directly, so the padding rule is checked for four apps and then for two
        // without changing the list.
        adapter.mAppCount = 4;
        assertEquals(100, adapter.getView(3, null, parent).getPaddingBottom());
        assertEquals(0, adapter.getView(2, null, parent).getPaddingBottom());
        adapter.mAppCount = 2;
        assertEquals(0, adapter.getView(1, null, parent).getPaddingBottom());
    }

    @Test
    public void aReleaseBeforeThePressEffectOpensNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>(ServedPromotions.parse("a").get(0).relatedApps);
        View view = new AppInfoAdapter(activity, apps).getView(0, null, new ListView(activity));
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The release comes 5 ms after the press at the same point. Idling the looper then runs
        // anything the touch posted before the test checks that no activity was started.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 5, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
