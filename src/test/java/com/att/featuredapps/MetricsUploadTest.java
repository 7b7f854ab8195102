/*
 * End-to-end Robolectric test of the metrics cycle. Counts made by the promotion screen are
 * written to metrics.xml in the download folder once the screen is torn down. A later package
 * download posts them to the manifest's reporting URL and clears them in memory. ServedPromotions
 * supplies the HTTP server, the package and the manifest.
 */
package com.att.featuredapps;

import static com.att.featuredapps.ServedPromotions.waitUntil;
import static org.junit.Assert.assertTrue;

import com.att.featuredapps.activities.PromotionActivity;
import com.att.featuredapps.handset.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MetricsUploadTest {

    @Test
    public void countsAreStoredThenPostedAfterADownloadAndCleared() throws Exception {
        PromoApplication application = (PromoApplication) RuntimeEnvironment.getApplication();
        ServedPromotions served = new ServedPromotions();
        Metrics.clear();
        // Setting promotionInfos directly lets the screen show two promotions without a download.
        application.promotionInfos = ServedPromotions.parse("s1", "s2");

        // The promotion screen counts the promotion it flips to and its related apps.
        ActivityController<PromotionActivity> screen = Robolectric.buildActivity(PromotionActivity.class).setup();
        screen.get().findViewById(R.id.flipper_right_btn).performClick();
        // Flipping right shows s2, whose related app s2.b shows up in the XML once counted. The
        // test polls because the count may come from posted work.
        waitUntil(() -> Metrics.toXml(null, null).contains("s2.b"));
        screen.pause().stop().destroy();
        String stored = new String(Files.readAllBytes(Paths.get(PromoApplication.DOWNLOAD_PATH, "metrics.xml")),
                StandardCharsets.UTF_8);
        assertTrue(stored.contains("Title s2"));

        // A package download posts them to the manifest's reporting URL; the post clears them.
        served.writePackage("primary.zip", "p1");
        served.writeManifest(1, served.file("t", "p", 2000, "primary.zip"));
        application.pullPromotionUpdate(null);
        Path posted = served.folder.resolve("metrics.xml");
        // The post and the clear both happen asynchronously, so the test waits until the server
        // has received metrics.xml and the in-memory counts no longer mention s2.
        waitUntil(() -> Files.exists(posted) && !Metrics.toXml(null, null).contains("Title s2"));
        assertTrue(new String(Files.readAllBytes(posted), StandardCharsets.UTF_8).contains("<id>s2.b</id>"));
        served.stop();
    }
}
