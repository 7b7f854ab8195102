/*
 * Drives the handset promotion widget under Robolectric from binding to rotation, flipping and
 * opening. Binding a PromoWidgetHandset widget starts WidgetViewUpdaterService, which the tests
 * run by hand and then settle by idling the main looper so the resulting RemoteViews land on the
 * widget's view. Promotion rows and their image files are stored before binding, and the
 * application's terms, first-start and cache-id settings decide whether the welcome image or the
 * rows for that cache id are shown. The HomeScreen shadow makes provider-wide updates reach the
 * bound widget.
 */
package com.att.featuredapps.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.att.featuredapps.AlarmService;
import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.ServedPromotions;
import com.att.featuredapps.handset.AttFeaturedAppsHandset;
import com.att.featuredapps.handset.R;
import com.att.featuredapps.providers.Columns;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {

    /** The home screen's part: an update for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards a provider-wide update to the per-id overload for each widget the provider
            // has, so the view returned by getViewFor shows later updates too.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private PromoApplication mApplication;
    /**
     * The inflated view of the bound widget; bind sets it, and every later update is applied onto
     * it.
     */
    private View mWidget;

    @Before
    public void setUp() {
        mApplication = (PromoApplication) RuntimeEnvironment.getApplication();
    }

    /** Binds a widget of this provider, as the home screen does, and runs the service it starts. */
    private void bind() {
        int id = shadowOf(AppWidgetManager.getInstance(mApplication)).createWidget(PromoWidgetHandset.class, R.layout.widget_handset);
        mWidget = shadowOf(AppWidgetManager.getInstance(mApplication)).getViewFor(id);
        // Binding alone only queues the start of the updater; the widget view changes only after
        // that service has run.
        runStartedService();
    }

    private void runStartedService() {
        Intent service = shadowOf(mApplication).getNextStartedService();
        // Asserting the component first makes a missing or different service fail here rather than
        // later on a stale view.
        assertEquals(WidgetViewUpdaterService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(WidgetViewUpdaterService.class, service).create().startCommand(0, 1);
        // The service and the widget post work to the main looper, so idling it is what makes
        // their results visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageView icon() {
        return (ImageView) mWidget.findViewById(R.id.flipper_promotion_icon);
    }

    private String shownImage() {
        // Images are told apart by the file path the bitmap was made from, which store returns for
        // each row.
        return shadowOf(((BitmapDrawable) icon().getDrawable()).getBitmap()).getCreatedFromPath();
    }

    /** Rows for the cache id, as a package download stores them, each with its image file. */
    private String[] store(String cacheId, int count) throws Exception {
        String[] images = new String[count];
        ContentValues[] rows = new ContentValues[count];
        for (int i = 0; i < count; i++) {
            // Each image is named from the cache id and the row index, so two cache ids never
            // share a file.
            File image = new File(PromoApplication.DOWNLOAD_PATH, cacheId + "_" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                out.write(Base64.decode(ServedPromotions.IMAGE, Base64.DEFAULT));
            }
            images[i] = image.getAbsolutePath();
            rows[i] = new ContentValues();
            rows[i].put(Columns.Promotion.ID, "p" + i);
            rows[i].put(Columns.Promotion.ORDER, i);
            rows[i].put(Columns.Promotion.BITMAP_URI, images[i]);
            // Every row gets a 5-second slice, which is why the rotation test advances the clock
            // by exactly 5 seconds.
            rows[i].put(Columns.Promotion.SLICE, 5);
            rows[i].put(Columns.Promotion.TITLE, "Title p" + i);
            rows[i].put(Columns.Promotion.CACHE_ID, cacheId);
        }
        mApplication.getContentResolver().bulkInsert(Columns.Promotion.CONTENT_URI, rows);
        return images;
    }

    @Test
    public void beforeAcceptanceShowsTheWelcomeImageWithoutFlipButtons() {
        bind();
        // Before acceptTerms the widget shows the welcome drawable and hides both flip buttons.
        assertEquals(R.drawable.welcome, shadowOf(icon().getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, mWidget.findViewById(R.id.flipper_left_btn).getVisibility());
        assertEquals(View.GONE, mWidget.findViewById(R.id.flipper_right_btn).getVisibility());
    }

    @Test
    public void afterADownloadRotatesFlipsAndOpensTheShownPromotion() throws Exception {
        String[] images = store("100", 3);
        mApplication.acceptTerms();
        mApplication.setFirstStartToFalse();
        // All three settings are made before bind because bind runs the updater only once, which
        // reads them.
        mApplication.setFirstRunCacheId("100");
        bind();
        assertEquals(View.VISIBLE, mWidget.findViewById(R.id.flipper_right_btn).getVisibility());
        assertEquals(images[0], shownImage());

        // The alarm for the periodic update is set, and About can show when it comes.
        AlarmManager alarms = (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent must target AlarmService.
        assertEquals(AlarmService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        assertTrue(mApplication.getNextPackageUpdateTime() > System.currentTimeMillis());

        // Each promotion stays its slice of 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After one slice, position 0 has moved on to position 1.
        assertEquals(images[1], shownImage());

        // Left from position 1 goes back to 0; the next left from 0 wraps to the last of 3 rows,
        // and right from 2 wraps back to 0.
        mWidget.findViewById(R.id.flipper_left_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(images[0], shownImage());
        mWidget.findViewById(R.id.flipper_left_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(images[2], shownImage());
        mWidget.findViewById(R.id.flipper_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(images[0], shownImage());

        // Clicking the icon opens AttFeaturedAppsHandset with an action of PROMOTION_WIDGET: plus
        // the id of the promotion shown, here p0.
        icon().performClick();
        Intent open = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(AttFeaturedAppsHandset.class.getName(), open.getComponent().getClassName());
        assertEquals("PROMOTION_WIDGET:p0", open.getAction());
    }

    @Test
    public void aPositionPastTheRowsFallsBackToTheFirstRow() throws Exception {
        // Cache id 100 gets three rows and 200 one; each call writes its own files and rows.
        store("100", 3);
        String[] fewer = store("200", 1);
        mApplication.acceptTerms();
        mApplication.setFirstStartToFalse();
        mApplication.setFirstRunCacheId("100");
        bind();
        // Left from position 0 wraps to position 2, the last of the three rows of 100.
        mWidget.findViewById(R.id.flipper_left_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A newer package with fewer promotions: the third position is gone.
        mApplication.setFirstRunCacheId("200");
        // The update broadcasts make the widget reread its rows after the cache id switch.
        mApplication.sendBroadcast(new Intent(PromoApplication.ACTION_WIDGET_UPDATE));
        mApplication.sendBroadcast(new Intent(PromoApplication.ACTION_WIDGET_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 is past the single row of 200, so the first row of 200 is shown.
        assertEquals(fewer[0], shownImage());
    }
}
