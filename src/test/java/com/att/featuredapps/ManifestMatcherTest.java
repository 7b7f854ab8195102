/*
 * Plain JUnit tests of ManifestMatcher.match over four entries, two for tablets and two for
 * handsets, created at 10 to 40. As the expected lists show, the first flag selects tablet
 * entries, the second admits first-start packages, and the number is the creation time a package
 * must exceed.
 */
package com.att.featuredapps;

import static org.junit.Assert.assertEquals;

import com.att.featuredapps.model.ManifestInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ManifestMatcherTest {

    private static ManifestInfo info(String device, String pack, long created) {
        ManifestInfo info = new ManifestInfo();
        info.device = device;
        info.pack = pack;
        info.created = created;
        return info;
    }

    private final ManifestInfo mTabletFirst = info("t", "f", 10);
    private final ManifestInfo mTabletPrimary = info("t", "p", 20);
    private final ManifestInfo mHandsetFirst = info("h", "f", 30);
    /**
     * A null device and a null package are matched as the handset primary entry.
     */
    private final ManifestInfo mHandsetPrimary = info(null, null, 40);
    private final List<ManifestInfo> mAll = Arrays.asList(mTabletFirst, mTabletPrimary, mHandsetFirst, mHandsetPrimary);

    @Test
    public void tabletTakesEveryTabletPackageOnFirstStartAndThePrimaryLater() {
        assertEquals(Arrays.asList(mTabletFirst, mTabletPrimary), ManifestMatcher.match(mAll, true, true, 0));
        assertEquals(Arrays.asList(mTabletPrimary), ManifestMatcher.match(mAll, true, false, 0));
    }

    @Test
    public void handsetTakesTheFirstStartPackageOnlyOnFirstStart() {
        assertEquals(Arrays.asList(mHandsetFirst, mHandsetPrimary), ManifestMatcher.match(mAll, false, true, 0));
        assertEquals(Arrays.asList(mHandsetPrimary), ManifestMatcher.match(mAll, false, false, 0));
    }

    @Test
    public void onlyPackagesNewerThanTheLatestOneMatch() {
        // With a latest time of 30, the handset first-start package created at 30 is left out, so
        // a package must be strictly newer.
        assertEquals(Arrays.asList(mHandsetPrimary), ManifestMatcher.match(mAll, false, true, 30));
    }
}
