/*
 * Drives the promotion screen under Robolectric. Each test builds PromotionActivity and acts on it
 * through button clicks, raw touch events, intents or menu items. It then checks the shown page,
 * the started intent, the app's stored state or the Metrics XML. setUp puts three parsed
 * promotions with ids a, b and c on the shared PromoApplication before each test. Delayed work,
 * such as feeding apps into the list, only runs once idle advances the main looper's clock, so
 * list assertions follow an idle call.
 */
package com.att.featuredapps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.att.featuredapps.Metrics;
import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.ServedPromotions;
import com.att.featuredapps.debug.DisplayPreferencesActivity;
import com.att.featuredapps.debug.HistoryActivity;
import com.att.featuredapps.handset.R;
import com.att.featuredapps.model.AppInfo;
import com.att.featuredapps.model.PromotionInfo;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PromotionScreenTest {

    private PromoApplication mApplication;

    @Before
    public void setUp() throws Exception {
        // The application object is the one Robolectric creates for each test, so fields set on it
        // here are what the activity reads in its own onCreate.
        mApplication = (PromoApplication) RuntimeEnvironment.getApplication();
        // Every page and wrap-around expectation below counts on exactly these three promotions,
        // in this order.
        mApplication.promotionInfos = ServedPromotions.parse("a", "b", "c");
        // Metrics are reset before each test so the XML checks only see counts made by that test.
        Metrics.clear();
    }

    /**
     * idleFor moves the looper clock forward by millis and runs every task due by then. The 300 ms
     * holds and 1000 ms waits below depend on that.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The event is placed at (x, 10) with meta state 0 and sent straight to the view, so only x
     * and the two times vary between calls.
     */
    private static void touch(View view, int action, long downTime, long eventTime, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, 10, 0));
    }

    /**
     * Each flipper page is expected to carry its PromotionInfo as the view tag; a page without one
     * would make this cast fail.
     */
    private static String shownId(PromotionActivity activity) {
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.promotion_flipper);
        return ((PromotionInfo) flipper.getCurrentView().getTag()).id;
    }

    private static ListView list(PromotionActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    @Test
    public void arrowsAndSwipesFlipAndFeedTheShownPromotionsApps() {
        PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.promotion_flipper);
        assertEquals(3, flipper.getChildCount());
        assertEquals("a", shownId(activity));

        activity.findViewById(R.id.flipper_right_btn).performClick();
        assertEquals("b", shownId(activity));
        // The apps of the shown promotion are fed in after a moment.
        assertEquals(0, list(activity).getAdapter().getCount());
        idle(1000);
        // Promotion b is expected to bring two apps, each with an id prefixed by its promotion id.
        assertEquals(2, list(activity).getAdapter().getCount());
        assertTrue(((AppInfo) list(activity).getAdapter().getItem(0)).id.startsWith("b."));

        // The cap is lowered only around the click and restored before idling. Getting one app
        // afterwards shows the cap is read when the flip happens, not when the apps are fed.
        // Restoring it keeps the static value from leaking into later tests.
        PromoApplication.MAX_APPS_IN_LIST = 1;
        activity.findViewById(R.id.flipper_left_btn).performClick();
        PromoApplication.MAX_APPS_IN_LIST = 30;
        assertEquals("a", shownId(activity));
        idle(1000);
        assertEquals(1, list(activity).getAdapter().getCount());

        // A quick move to the right shows the next page.
        long down = SystemClock.uptimeMillis();
        // Traced: x goes 100 to 150 to 200 within 40 ms, a 100 px move to the right. It takes the
        // flipper from a to b, the same as the right arrow did.
        touch(flipper, MotionEvent.ACTION_DOWN, down, down, 100);
        touch(flipper, MotionEvent.ACTION_MOVE, down, down + 20, 150);
        touch(flipper, MotionEvent.ACTION_UP, down, down + 40, 200);
        assertEquals("b", shownId(activity));
    }

    @Test
    public void dotsDrawWithoutAskingForAnotherLayout() {
        PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.promotion_flipper);
        View dots = flipper.getCurrentView().findViewById(R.id.flipper_promotion_dots);
        // Any software canvas will do; the 480 by 800 size only gives the dots somewhere to draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        dots.draw(canvas);
        // The idle between the two draws lets anything the first draw posted run, so a layout
        // request made from drawing would show up at the check.
        idle(100);
        dots.draw(canvas);
        assertFalse(dots.isLayoutRequested());
    }

    @Test
    public void tapsOpenTheAppTheShownPromotionAndTheStore() {
        ActivityController<PromotionActivity> controller = Robolectric.buildActivity(PromotionActivity.class).setup();
        PromotionActivity activity = controller.get();
        // Left from the first page wraps to the last one, so a goes to c.
        activity.findViewById(R.id.flipper_left_btn).performClick();
        assertEquals("c", shownId(activity));
        idle(1000);

        // An app: pressed and held until the press effect ran, then taken over by a scroll.
        View app = list(activity).getChildAt(0);
        // The item is read before touching, so the expected store URI uses the id of the first
        // row's app.
        AppInfo info = (AppInfo) list(activity).getAdapter().getItem(0);
        long down = SystemClock.uptimeMillis();
        touch(app, MotionEvent.ACTION_DOWN, down, down, 5);
        idle(300);
        // A cancel after the press effect had 300 ms to run must not count as a tap, so no
        // activity is started.
        touch(app, MotionEvent.ACTION_CANCEL, down, down + 300, 5);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Pressed, held, released.
        down = SystemClock.uptimeMillis();
        touch(app, MotionEvent.ACTION_DOWN, down, down, 5);
        idle(300);
        touch(app, MotionEvent.ACTION_UP, down, down + 300, 5);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // A release after the same hold opens the store details page for that app's id. It also
        // records the app in Metrics under an id element.
        assertEquals("market://details?id=" + info.id, opened.getDataString());
        assertTrue(Metrics.toXml(null, null).contains("<id>" + info.id + "</id>"));

        // The shown promotion: held longer than the click time.
        View flipper = activity.findViewById(R.id.promotion_flipper);
        down = SystemClock.uptimeMillis();
        touch(flipper, MotionEvent.ACTION_DOWN, down, down, 100);
        // Down and up at the same x, 300 ms apart, is a tap on the page rather than a swipe, and
        // it opens promotion c's URI.
        touch(flipper, MotionEvent.ACTION_UP, down, down + 300, 100);
        assertEquals("http://localhost/c", shadowOf(activity).getNextStartedActivity().getDataString());

        // The market button opens the store app, and nothing where there is none.
        View market = activity.findViewById(R.id.main_goto_market_btn);
        touch(market, MotionEvent.ACTION_DOWN, down, down, 5);
        touch(market, MotionEvent.ACTION_UP, down, down + 50, 5);
        // With no activity registered for the store package, the button starts nothing rather than
        // failing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.google.android.finsky";
        store.activityInfo.name = "com.google.android.finsky.Store";
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.google.android.finsky");
        // This registers a launcher activity for the store package, so a MAIN/LAUNCHER intent
        // limited to that package now resolves.
        shadowOf(mApplication.getPackageManager()).addResolveInfoForIntent(launch, store);
        touch(market, MotionEvent.ACTION_DOWN, down, down, 5);
        touch(market, MotionEvent.ACTION_UP, down, down + 50, 5);
        assertEquals("com.google.android.finsky", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // Only after the full pause, stop and destroy sequence is the order string checked. Here
        // it holds the single id c followed by a comma.
        controller.pause().stop().destroy();
        assertEquals("c,", mApplication.getPromotionOrderAsString());
    }

    @Test
    public void widgetTapShowsItsPromotionAndCountsAClick() {
        ActivityController<PromotionActivity> controller =
                Robolectric.buildActivity(PromotionActivity.class, new Intent("PROMOTION_WIDGET:b")).setup();
        assertEquals("b", shownId(controller.get()));
        // All whitespace is stripped before matching, so the expected text has no spaces, even
        // inside values. It expects a widget launch count of 1 and an impression count of 0 for
        // that promotion.
        assertTrue(Metrics.toXml(null, null).replaceAll("\\s", "").contains(
                "<id>Titleb</id><category/><widget><impressions>0</impressions><launches>1</launches>"));

        // A later tap reaches the screen that is already open.
        controller.newIntent(new Intent("PROMOTION_WIDGET:c"));
        assertEquals("c", shownId(controller.get()));
    }

    @Test
    public void menuOffersAboutAndTheHiddenActionsWork() {
        PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // Prepare leaves only About visible. Items 1 and 3 to 6 are reached below by selecting a
        // menu item with that id directly.
        assertEquals(1, menu.size());
        assertEquals("About", menu.getItem(0).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        mApplication.acceptTerms();
        // Item 1 withdraws the accepted terms and restarts the promotion screen.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertFalse(mApplication.hasEulaBeenAccepted());
        assertEquals(PromotionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals(activity.getString(R.string.privacy_url), shadowOf(activity).getNextStartedActivity().getDataString());

        // With 145 stored, the click-time dialog checks position 3. Choosing position 8 stores
        // 220.
        mApplication.setTimeOfClicks(145);
        activity.onOptionsItemSelected(new RoboMenuItem(4));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(8);
        assertEquals(220, mApplication.getTimeOfClicks());

        activity.onOptionsItemSelected(new RoboMenuItem(5));
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        // The history and preferences intents are also used to build those screens, to check that
        // each starts with the intent it was given.
        Robolectric.buildActivity(HistoryActivity.class, history).setup();
        activity.onOptionsItemSelected(new RoboMenuItem(6));
        Intent preferences = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayPreferencesActivity.class.getName(), preferences.getComponent().getClassName());
        Robolectric.buildActivity(DisplayPreferencesActivity.class, preferences).setup();
    }
}
