/*
 * Checks that PromoApplication.unzipFile throws both for an archive with no entries and for one
 * whose entry name climbs out of its folder, and that no outside.xml is left in the download
 * folder.
 */
package com.att.featuredapps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipTest {

    private static String zip(String entry) throws Exception {
        File file = new File(PromoApplication.DOWNLOAD_PATH, "test.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // A null entry leaves the archive empty. Otherwise it holds one entry with a minimal
            // prowid document.
            if (entry != null) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("<prowid/>".getBytes());
                zip.closeEntry();
            }
        }
        return file.getAbsolutePath();
    }

    @Test
    public void refusesAnEmptyZipAndAnEntryLeavingItsFolder() throws Exception {
        // Each case must throw. Reaching fail means the archive was accepted, and that
        // AssertionError is not caught because it is not an Exception.
        for (String entry : new String[] {null, "../outside.xml"}) {
            try {
                PromoApplication.unzipFile(zip(entry));
                fail("accepted " + entry);
            } catch (Exception expected) {
            }
        }
        assertFalse(new File(PromoApplication.DOWNLOAD_PATH, "outside.xml").exists());
    }
}
