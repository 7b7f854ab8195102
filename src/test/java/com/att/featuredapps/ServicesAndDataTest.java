/*
 * Robolectric tests of the alarm-driven update, the promotion provider, and the reset from the
 * promotion screen's menu. They reach the provider through the application's ContentResolver,
 * adding rows with insert and reading ids back with ids, both keyed on cache_id. The alarm test
 * runs a ServedPromotions server and polls with waitUntil, because the download finishes on
 * background threads and its results reach preferences and the provider later.
 */
package com.att.featuredapps;

import static com.att.featuredapps.ServedPromotions.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.att.featuredapps.activities.PromotionActivity;
import com.att.featuredapps.providers.Columns;
import com.att.featuredapps.providers.PromotionProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The periodic update, the provider and the reset. */
@RunWith(RobolectricTestRunner.class)
public class ServicesAndDataTest {

    private PromoApplication mApplication;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mApplication = (PromoApplication) RuntimeEnvironment.getApplication();
        mResolver = mApplication.getContentResolver();
    }

    /**
     * Only ID, ORDER and CACHE_ID are filled, with ID built as "id" plus the position. The
     * Promotion column names are used for either URI.
     */
    private void insert(Uri uri, String cacheId, int... positions) {
        ContentValues[] rows = new ContentValues[positions.length];
        for (int i = 0; i < positions.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(Columns.Promotion.ID, "id" + positions[i]);
            rows[i].put(Columns.Promotion.ORDER, positions[i]);
            rows[i].put(Columns.Promotion.CACHE_ID, cacheId);
        }
        // The provider does not override bulkInsert, so ContentProvider's default adds the rows
        // one at a time through insert.
        mResolver.bulkInsert(uri, rows);
    }

    private String ids(Uri uri, String cacheId) {
        StringBuilder ids = new StringBuilder();
        // The cache id goes into the selection as written, with no selection arguments. The null
        // sort order lets the provider apply its default.
        try (Cursor c = mResolver.query(uri, null, "cache_id=" + cacheId, null, null)) {
            while (c.moveToNext()) {
                ids.append(c.getString(c.getColumnIndexOrThrow(Columns.Promotion.ID))).append(' ');
            }
        }
        return ids.toString().trim();
    }

    @Test
    public void alarmServicePullsANewerPackage() throws Exception {
        ServedPromotions served = new ServedPromotions();
        served.writePackage("newer.zip", "n1");
        // Only newer.zip, created at 3000, is newer than the 2000 set below, so it is the package
        // expected to be pulled. old.zip is never written.
        served.writeManifest(1, served.file("t", "p", 1000, "old.zip"), served.file("t", "p", 3000, "newer.zip"));
        mApplication.acceptTerms();
        mApplication.setFirstStartToFalse();
        mApplication.setDateOfLatestPromotionPackage(2000);

        // Passes flags 0 and start id 1. The service stops itself right away while the download
        // carries on in the background.
        AlarmService service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The order string lists ids each followed by a comma, so n1 alone reads "n1,".
        waitUntil(() -> "n1,".equals(mApplication.getPromotionOrderAsString()));
        assertEquals(3000, mApplication.dateOfLatestPromotionPackage());
        assertEquals("n1", ids(Columns.Promotion.CONTENT_URI, mApplication.getWidgetCacheId()));

        // Offline it only logs.
        ConnectivityManager connectivity = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the 4000 entry must not be taken. The fixed 300 ms sleep gives
        // any stray download time to change the stored date.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        served.writeManifest(1, served.file("t", "p", 4000, "newer.zip"));
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 2);
        Thread.sleep(300);
        assertEquals(3000, mApplication.dateOfLatestPromotionPackage());
        served.stop();
    }

    @Test
    public void providerReturnsRowsByCacheIdInPositionOrderAndDropEmptiesIt() {
        // Positions 2, 0 and 1 go in that order and come back as id0 id1 id2, so the default sort
        // is by position. Rows under cache id 2 and in the applications table stay out of the
        // result.
        insert(Columns.Promotion.CONTENT_URI, "1", 2, 0, 1);
        insert(Columns.Promotion.CONTENT_URI, "2", 5);
        insert(Columns.Application.CONTENT_URI, "1", 7);
        assertEquals("id0 id1 id2", ids(Columns.Promotion.CONTENT_URI, "1"));
        assertEquals("id7", ids(Columns.Application.CONTENT_URI, "1"));

        // drop empties both tables through the shared helper. The insert afterwards shows the
        // tables exist again.
        PromotionProvider.DatabaseHelper.drop();
        assertEquals("", ids(Columns.Promotion.CONTENT_URI, "1"));
        assertEquals("", ids(Columns.Application.CONTENT_URI, "1"));
        insert(Columns.Promotion.CONTENT_URI, "3", 4);
        assertEquals("id4", ids(Columns.Promotion.CONTENT_URI, "3"));
    }

    @Test
    public void resetClearsPreferencesRowsAndFilesThenCloses() throws Exception {
        mApplication.acceptTerms();
        mApplication.setPromotionOrder("a,");
        insert(Columns.Promotion.CONTENT_URI, "1", 0);
        // A file under the download folder lets the test see that the reset deletes downloaded
        // files.
        new File(PromoApplication.DOWNLOAD_PATH, "1").mkdirs();
        Files.write(Paths.get(PromoApplication.DOWNLOAD_PATH, "1", "a.png"), new byte[] {1});
        mApplication.promotionInfos = ServedPromotions.parse("a");
        PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        // Earlier broadcasts are cleared so the first one after the reset can be checked.
        shadowOf(mApplication).clearBroadcastIntents();

        // Menu item 2 starts the reset. The activity finishes once the reset is done, so the test
        // polls isFinishing.
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        waitUntil(activity::isFinishing);
        assertFalse(mApplication.hasEulaBeenAccepted());
        assertNull(mApplication.getPromotionOrderAsString());
        assertEquals("", ids(Columns.Promotion.CONTENT_URI, "1"));
        try (Stream<Path> files = Files.walk(Paths.get(PromoApplication.DOWNLOAD_PATH))) {
            // Only regular files are counted, so folders left behind do not fail the check.
            assertEquals(0, files.filter(Files::isRegularFile).count());
        }
        // The first broadcast after the reset is expected to be the widget update.
        assertEquals(PromoApplication.ACTION_WIDGET_UPDATE, shadowOf(mApplication).getBroadcastIntents().get(0).getAction());
    }
}
