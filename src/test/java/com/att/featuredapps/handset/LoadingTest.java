/*
 * Tests the loading screen AttFeaturedAppsHandset against a local ServedPromotions source. Each
 * test writes the manifest and packages the source serves, builds the loading activity, and waits
 * with waitUntil for its background loaders to finish. It then checks what was started, shown or
 * stored on the shared PromoApplication: promotion lists, order string, package date, cached rows,
 * image folders and update-dialog choices. The source is made fresh in setUp and stopped in
 * tearDown, so packages written in one test are not served in the next. firstLoad is the common
 * first-start path that later-start and update tests build on.
 */
package com.att.featuredapps.handset;

import static com.att.featuredapps.ServedPromotions.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.ServedPromotions;
import com.att.featuredapps.activities.PromotionActivity;
import com.att.featuredapps.model.AppInfo;
import com.att.featuredapps.model.PromotionInfo;
import com.att.featuredapps.providers.Columns;
import com.att.featuredapps.tasks.PackageDownloaderAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

    private PromoApplication mApplication;
    /**
     * Served packages, the manifest, file entries and URLs all come from this object, and each
     * test reads them through it.
     */
    private ServedPromotions mServed;

    @Before
    public void setUp() throws Exception {
        mApplication = (PromoApplication) RuntimeEnvironment.getApplication();
        mServed = new ServedPromotions();
        // first.zip holds promotions f1 and f2, and primary.zip holds p1. Tests that list only one
        // of them in a manifest still have both on hand.
        mServed.writePackage("first.zip", "f1", "f2");
        mServed.writePackage("primary.zip", "p1");
    }

    @After
    public void tearDown() {
        mServed.stop();
    }

    /**
     * Accepts the terms and runs the loading screen on the served manifest until both loaders are
     * done: the first-start one has opened the promotion screen twice (package, then whole list),
     * the other has stored the primary package's order. Returns the last start.
     */
    private Intent firstLoad(int latestVersionCode) throws Exception {
        // The third argument works as the package date: primary.zip at 2000 and newer.zip at 3000
        // match the values dateOfLatestPromotionPackage is set to or expected to return in later
        // tests.
        mServed.writeManifest(latestVersionCode, mServed.file("t", "f", 1000, "first.zip"),
                mServed.file("t", "p", 2000, "primary.zip"), mServed.file("h", "p", 2500, "handset.zip"));
        mApplication.acceptTerms();
        AttFeaturedAppsHandset loading = Robolectric.buildActivity(AttFeaturedAppsHandset.class).setup().get();
        List<Intent> started = new ArrayList<Intent>();
        waitUntil(() -> {
            // getNextStartedActivity hands out one start per call, so each poll drains every start
            // made since the last one before counting.
            for (Intent next; (next = shadowOf(loading).getNextStartedActivity()) != null; ) {
                started.add(next);
            }
            // Both conditions are needed because the two loaders finish in no fixed order. Two
            // starts mark the first-start loader as done, and "p1," marks the primary package as
            // stored.
            return started.size() == 2 && "p1,".equals(mApplication.getPromotionOrderAsString());
        });
        return started.get(1);
    }

    @Test
    public void firstLoadShowsTheServedPackage() throws Exception {
        Intent next = firstLoad(1);

        assertEquals(PromotionActivity.class.getName(), next.getComponent().getClassName());
        PromotionActivity promotions = Robolectric.buildActivity(PromotionActivity.class, next).setup().get();
        ViewFlipper flipper = (ViewFlipper) promotions.findViewById(R.id.promotion_flipper);
        // The shown list is the first-start package, not the primary one that finished alongside
        // it.
        assertEquals(2, mApplication.promotionInfos.size());
        assertEquals(2, flipper.getChildCount());
        assertEquals("Title f1", ((PromotionInfo) flipper.getChildAt(0).getTag()).title);
        assertEquals("Title f2", ((PromotionInfo) flipper.getChildAt(1).getTag()).title);
        // A second of looper time lets the screen feed f1's apps into the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = (ListView) promotions.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((AppInfo) list.getAdapter().getItem(0)).id.startsWith("f1."));

        // The first-start package is stored for the widget, the primary one for later starts.
        Cursor rows = mApplication.getContentResolver().query(Columns.Promotion.CONTENT_URI, null,
                "cache_id=" + mApplication.getFirstRunCacheId(), null, null);
        // Two rows tagged with the first-run cache id are f1 and f2, the package kept for the
        // widget.
        assertEquals(2, rows.getCount());
        rows.close();
        assertEquals("p1,", mApplication.getPromotionOrderAsString());
    }

    @Test
    public void firstStartTakesTheFirstStartPackageAfterAPrimaryWasStored() throws Exception {
        // As when the loader beside it has stored the primary package first.
        mApplication.setDateOfLatestPromotionPackage(2000);
        mServed.writeManifest(1, mServed.file("t", "f", 1000, "first.zip"), mServed.file("t", "p", 2000, "primary.zip"));
        mApplication.acceptTerms();

        Robolectric.buildActivity(AttFeaturedAppsHandset.class).setup();
        // Two promotions starting with f1 show that the first-start package is still loaded even
        // though a primary one exists.
        waitUntil(() -> mApplication.promotionInfos != null && mApplication.promotionInfos.size() == 2);
        assertEquals("Title f1", mApplication.promotionInfos.get(0).title);
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        // A package that isn't there, then one whose promotion has no action.
        mServed.writePackageXml("incomplete.zip",
                ServedPromotions.promotionXml("f1").replaceAll("<action><uri>http://localhost/f1</uri></action>", ""));
        mApplication.acceptTerms();
        // missing.zip is never written, so its download fails. incomplete.zip downloads but is
        // rejected. Each case must end on the failure text with no activity started.
        for (String name : new String[] {"missing.zip", "incomplete.zip"}) {
            // The manifest is rewritten each pass, so the second loading screen sees only the
            // incomplete package.
            mServed.writeManifest(1, mServed.file("t", "f", 1000, name));
            AttFeaturedAppsHandset loading = Robolectric.buildActivity(AttFeaturedAppsHandset.class).setup().get();

            TextView text = (TextView) loading.findViewById(R.id.loading_text);
            waitUntil(() -> "Promotion Download Failed...".contentEquals(text.getText()));
            assertNull(shadowOf(loading).getNextStartedActivity());
        }
    }

    @Test
    public void offlineWithoutPackageAsksForNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection. With nothing stored yet, it must
        // ask for a network instead of loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mApplication.acceptTerms();

        Robolectric.buildActivity(AttFeaturedAppsHandset.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApplication.getString(R.string.network_error_message), shadowOf(dialog).getMessage());
    }

    @Test
    public void laterStartShowsStoredPackageAndFetchesNewerPrimary() throws Exception {
        firstLoad(1);
        // A day and more after the terms were accepted the first-start package has expired.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // The "eula_time" preference is moved back two days, which makes the terms look accepted
        // more than a day ago.
        mApplication.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("eula_time", twoDaysAgo).commit();
        // So have the folders: after the next download only those still in use stay.
        File stale = new File(PromoApplication.DOWNLOAD_PATH, "1");
        stale.mkdirs();
        new File(stale, "old.png").createNewFile();
        // Every download folder, including the first-run one, gets the same old time, so their age
        // alone does not decide which ones are removed.
        for (File folder : new File(PromoApplication.DOWNLOAD_PATH).listFiles()) {
            folder.setLastModified(twoDaysAgo);
        }
        File firstRunImages = new File(PromoApplication.DOWNLOAD_PATH, mApplication.getFirstRunCacheId());
        mServed.writePackage("newer.zip", "n1", "n2");
        // The stored primary is dated 2000, so newer.zip at 3000 is the one that counts as newer.
        mServed.writeManifest(1, mServed.file("t", "p", 2000, "primary.zip"), mServed.file("t", "p", 3000, "newer.zip"));
        // Clearing the list lets the next waitUntil tell when the loading screen has loaded a list
        // again.
        mApplication.promotionInfos = null;

        AttFeaturedAppsHandset loading = Robolectric.buildActivity(AttFeaturedAppsHandset.class).setup().get();
        waitUntil(() -> mApplication.promotionInfos != null);
        // The stored primary p1 is shown first, before the newer package has been handled.
        assertEquals("Title p1", mApplication.promotionInfos.get(0).title);
        assertEquals(PromotionActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());

        // The newer package then replaces the stored order, date and latest promotion.
        waitUntil(() -> "n1,n2,".equals(mApplication.getPromotionOrderAsString()));
        assertEquals(3000, mApplication.dateOfLatestPromotionPackage());
        assertEquals("n1", mApplication.getLatestPromotion().items.get(0).id);
        // The stale folder goes, while the first-run folder survives with its three entries.
        waitUntil(() -> !stale.exists());
        assertEquals(3, firstRunImages.list().length);
    }

    @Test
    public void laterStartWithoutAStoredPrimaryShowsTheDownloadedOne() throws Exception {
        // Only the first-start package was stored, and it has expired.
        mApplication.acceptTerms();
        // Running the downloader directly, and blocking on get until it ends, stores first.zip
        // without a loading screen or manifest.
        new PackageDownloaderAsyncTask(mApplication, null, true).execute(mServed.url("first.zip")).get();
        mApplication.setFirstStartToFalse();
        mApplication.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putLong("eula_time", System.currentTimeMillis() - 2 * 86400000L).commit();
        // The manifest offers only primary.zip, and nothing is stored for it yet.
        mServed.writeManifest(1, mServed.file("t", "p", 2000, "primary.zip"));

        AttFeaturedAppsHandset loading = Robolectric.buildActivity(AttFeaturedAppsHandset.class).setup().get();
        // Waiting for a non-empty list skips any empty list set while loading. The list that
        // counts must hold the downloaded primary p1.
        waitUntil(() -> mApplication.promotionInfos != null && !mApplication.promotionInfos.isEmpty());
        assertEquals("Title p1", mApplication.promotionInfos.get(0).title);
        assertEquals(PromotionActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionIsOfferedUntilSkipped() throws Exception {
        // The manifest advertises version code 2, so each of the next starts can offer an update.
        firstLoad(2);

        AttFeaturedAppsHandset loading = Robolectric.buildActivity(AttFeaturedAppsHandset.class).setup().get();
        // The positive button opens the store page for the handset package. The looper idle lets
        // the click's work run before the start is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(loading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.att.featuredapps.handset", market.getDataString());

        // Resetting between starts makes getLatestAlertDialog return only a dialog raised by the
        // next start.
        ShadowAlertDialog.reset();
        loading = Robolectric.buildActivity(AttFeaturedAppsHandset.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button stores 2 as the declined version code.
        assertEquals(2, mApplication.getUpdateVersionCodeDeclined());

        ShadowAlertDialog.reset();
        Robolectric.buildActivity(AttFeaturedAppsHandset.class).setup();
        // Once 2 is declined, a third start raises no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
