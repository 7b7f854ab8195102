/*
 * Builds promotion test data and serves it over HTTP from a temporary folder through PromoServer,
 * on a port chosen at start, with PromoApplication.URL_MANIFEST pointed at that server's
 * manifest.xml. Tests write a manifest of package entries and zip packages that each hold one
 * promotion XML. They can also parse the same XML straight into PromotionInfo objects to compare
 * against. waitUntil lets a test poll state that the app's background tasks change while it runs
 * main-looper work. Each instance starts its own server, and the tests that make one call stop at
 * the end.
 */
package com.att.featuredapps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.att.featuredapps.model.PromotionInfo;
import com.att.featuredapps.model.PromotionResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import server.PromoServer;

/**
 * Test data served by the promotions server stand-in on a free port of this machine, with the
 * app pointed at it.
 */
public final class ServedPromotions {

    /** A small solid PNG. */
    public static final String IMAGE = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAICAIAAAB/FOjAAAAAFklEQVR4XmOQi1pBEmLAFMKPRjUQgwAC+pABUGm6AQAAAABJRU5ErkJggg==";

    /**
     * Holds the manifest, the packages and any metrics.xml the app posts. MetricsUploadTest reads
     * the posted file from here.
     */
    public final Path folder;
    private final PromoServer mServer;

    public ServedPromotions() throws IOException {
        folder = Files.createTempDirectory("promo-server");
        // Port 0 lets the server take any free port, and port() then reports the one it got.
        mServer = PromoServer.start(folder, 0);
        // URL_MANIFEST is a static field, so it keeps pointing at this server for later tests in
        // the same process until another instance replaces it.
        PromoApplication.URL_MANIFEST = url("manifest.xml");
    }

    public String url(String name) {
        return "http://localhost:" + mServer.port() + "/" + name;
    }

    public void stop() {
        mServer.stop();
    }

    /** One manifest file entry. */
    public String file(String device, String pack, long created, String name) {
        // The package kind goes in the package attribute, and uri points back at this server. For
        // example, file("t", "p", 2000, "primary.zip") describes a tablet primary package created
        // at 2000.
        return "<file device=\"" + device + "\" format=\"zip\" package=\"" + pack + "\"><created>" + created
                + "</created><uri>" + url(name) + "</uri></file>";
    }

    public void writeManifest(int latestVersionCode, String... files) throws IOException {
        // Indented as a server writes it: the parser steps over the white space between elements.
        StringBuilder xml = new StringBuilder("<manifest version=\"1\">\n<files>\n");
        for (String file : files) {
            xml.append(file).append("\n");
        }
        // The reporting block gives the app a POST target, metrics.xml on this same server,
        // followed by the latestVersionCode passed in.
        xml.append("</files>\n<reporting>\n<receive>\n<action>POST</action>\n<uri>").append(url("metrics.xml"))
                .append("</uri>\n</receive>\n</reporting>\n<latestVersionCode>").append(latestVersionCode)
                .append("</latestVersionCode>\n</manifest>\n");
        Files.write(folder.resolve("manifest.xml"), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A promotion XML in the package format: each promotion has the related apps id.a and id.b. */
    public static String promotionXml(String... promotionIds) {
        StringBuilder items = new StringBuilder();
        StringBuilder apps = new StringBuilder();
        // order is the position plus one, so promotionXml("a", "b") gives a order 1 and b order 2.
        // Each promotion lists two related apps, id.a with order 1 and id.b with order 2.
        for (int i = 0; i < promotionIds.length; i++) {
            String id = promotionIds[i];
            items.append("<item><id>").append(id).append("</id><order>").append(i + 1)
                    .append("</order><category>games</category><timeslice>5</timeslice><relatedapps>")
                    .append("<relatedapp><id>").append(id).append(".a</id><order>1</order></relatedapp>")
                    .append("<relatedapp><id>").append(id).append(".b</id><order>2</order></relatedapp>")
                    .append("</relatedapps><resources><language code=\"en-US\" default=\"true\"><title>Title ")
                    .append(id).append("</title><widget><image>").append(IMAGE).append("</image></widget><main><image>")
                    .append(IMAGE).append("</image></main><action><uri>http://localhost/").append(id)
                    .append("</uri></action></language></resources></item>");
            // Each promotion adds two app entries whose ids match its relatedapp ids, so two
            // promotions yield four apps, each in category tools.
            for (String app : new String[] {id + ".a", id + ".b"}) {
                apps.append("<app><id>").append(app).append("</id><title>App ").append(app)
                        .append("</title><category>tools</category><resources><language code=\"en-US\" default=\"true\">")
                        .append("<image><data>").append(IMAGE).append("</data></image><title>App ").append(app)
                        .append("</title><action><uri>market://details?id=").append(app)
                        .append("</uri></action></language></resources></app>");
            }
        }
        // The items and apps go under a package header of type primary.
        return "<prowid><package><author>test</author><create>1</create><expires>2</expires><type>primary</type></package><items>"
                + items + "</items><apps>" + apps + "</apps></prowid>";
    }

    /** The promotions of promotionXml, parsed by the app for the device language. */
    public static ArrayList<PromotionInfo> parse(String... promotionIds) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(promotionXml(promotionIds)));
        // Uses the app's own marshalling and the default locale's language tag, so tests compare
        // against what the app itself would build from a package.
        return PromotionResponse.Promotion.marshalFrom(parser).asListOfPromotionInfoFor(Locale.getDefault().toLanguageTag());
    }

    /** A package: a zip holding one promotion XML. */
    public void writePackage(String name, String... promotionIds) throws IOException {
        writePackageXml(name, promotionXml(promotionIds));
    }

    public void writePackageXml(String name, String xml) throws IOException {
        try (OutputStream out = Files.newOutputStream(folder.resolve(name));
                ZipOutputStream zip = new ZipOutputStream(out)) {
            // The entry takes the archive's name with .zip replaced by .xml, so primary.zip holds
            // primary.xml.
            zip.putNextEntry(new ZipEntry(name.replace(".zip", ".xml")));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /** Runs the main looper until the condition holds, while the app's tasks work on their threads. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep each give a condition roughly ten seconds, plus
        // idle time, before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Idling first runs posted main-thread work, such as the onPostExecute callbacks that
            // AsyncTask posts, so the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
