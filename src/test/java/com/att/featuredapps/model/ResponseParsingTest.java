/*
 * Checks that promotion and manifest XML is parsed into the model objects. The promotion tests
 * build a prowid document from string helpers and read it with an XmlPullParser through
 * PromotionResponse.Promotion.marshalFrom. They then ask for the PromotionInfo list for one
 * language code, so they exercise both language selection and related-app filtering. The manifest
 * tests feed a fixed manifest, with or without a reporting block, as a UTF-8 byte stream to
 * ManifestResponse.Manifest.marshalFrom.
 */
package com.att.featuredapps.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

    private static final String IMAGE = "<image>AAAA</image>";

    private static String language(String code, boolean isDefault, String title, boolean withAction) {
        return "<language code=\"" + code + "\" default=\"" + isDefault + "\"><title>" + title + "</title><main>" + IMAGE
                + "</main>" + (withAction ? "<action><uri>http://promo/" + title + "</uri></action>" : "") + "</language>";
    }

    private static String app(String id, String language) {
        return "<app><id>" + id + "</id><title>" + id + "</title><resources><language code=\"" + language
                + "\"><image><data>AAAA</data></image><title>" + id + "</title><action><uri>market://" + id
                + "</uri></action></language></resources></app>";
    }

    private static ArrayList<PromotionInfo> promotions(String language, String languages) throws Exception {
        // The default apps give app.en only an en-US resource and app.fr only an fr resource, and
        // no app exists for app.none.
        return promotions(language, languages, app("app.en", "en-US") + app("app.fr", "fr"));
    }

    private static ArrayList<PromotionInfo> promotions(String language, String languages, String apps) throws Exception {
        // The single item (id 1, order 1) always names the same three related ids, so only the
        // language blocks and the apps vary between tests.
        String xml = "<prowid><package><author>a</author></package><items><item><id>1</id><order>1</order>"
                + "<relatedapps><relatedapp><id>app.en</id></relatedapp><relatedapp><id>app.fr</id></relatedapp>"
                + "<relatedapp><id>app.none</id></relatedapp></relatedapps><resources>" + languages
                + "</resources></item></items><apps>" + apps + "</apps></prowid>";
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        return PromotionResponse.Promotion.marshalFrom(parser).asListOfPromotionInfoFor(language);
    }

    @Test
    public void promotionTakesTheMatchingLanguageElseTheDefault() throws Exception {
        String languages = language("fr", true, "Bonjour", true) + language("en-US", false, "Hello", true);
        // An exact code match wins over the default block, while "de" matches nothing and falls
        // back to the fr block marked default.
        assertEquals("Hello", promotions("en-US", languages).get(0).title);
        assertEquals("Bonjour", promotions("de", languages).get(0).title);
    }

    @Test
    public void relatedAppsWithoutAMatchingAppOrLanguageAreLeftOut() throws Exception {
        // For en-US, app.fr is dropped for lacking an en-US resource and app.none for lacking an
        // app, so exactly one related app is left.
        ArrayList<AppInfo> apps = promotions("en-US", language("en-US", true, "Hello", true)).get(0).relatedApps;
        assertEquals(1, apps.size());
        assertEquals("app.en", apps.get(0).id);
        assertEquals("market://app.en", apps.get(0).uri);
    }

    @Test
    public void aRelatedAppWithoutAnActionIsListedWithoutAUri() throws Exception {
        // Without its action the app still matches the language, so it stays in the list with a
        // null uri, unlike an app with no matching language, which is dropped.
        String apps = app("app.en", "en-US").replace("<action><uri>market://app.en</uri></action>", "");
        ArrayList<AppInfo> infos = promotions("en-US", language("en-US", true, "Hello", true), apps).get(0).relatedApps;
        assertEquals("app.en", infos.get(0).id);
        assertNull(infos.get(0).uri);
    }

    @Test
    public void anIncompleteMatchFallsBackToTheDefaultElseTheWholeListIsNull() throws Exception {
        // The en-US block has no action, so it is passed over for the fr default even though its
        // code matches.
        assertEquals("Bonjour", promotions("en-US",
                language("en-US", false, "Hello", false) + language("fr", true, "Bonjour", true)).get(0).title);
        // The only block matches and is the default but has no action, so there is nothing to fall
        // back to and the whole list is null.
        assertNull(promotions("en-US", language("en-US", true, "Hello", false)));
        assertNull(promotions("de", language("en-US", false, "Hello", true)));
    }

    private static ManifestResponse.Manifest manifest(String reporting) throws Exception {
        // One file (device t, created 42) and a latestVersionCode of 7 are fixed, and the
        // reporting text is spliced in between them.
        String xml = "<manifest version=\"3\">\n<files>\n<file device=\"t\" format=\"zip\" package=\"p\">\n"
                + "<created>42</created>\n<uri>http://host/p.zip</uri>\n</file>\n</files>\n" + reporting
                + "<latestVersionCode>7</latestVersionCode>\n</manifest>\n";
        return ManifestResponse.Manifest.marshalFrom(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void manifestReadsFilesReportingAndVersion() throws Exception {
        ManifestResponse.Manifest manifest = manifest(
                "<reporting>\n<receive>\n<action>POST</action>\n<uri>http://host/metrics</uri>\n</receive>\n</reporting>\n");
        assertEquals("POST", manifest.reporting.action);
        assertEquals("http://host/metrics", manifest.reporting.uri);
        assertEquals(7, manifest.latestVersionCode);
        // asDescriptorInfos turns each manifest file into a ManifestInfo, and the one file here
        // comes back first.
        ManifestInfo info = manifest.asDescriptorInfos().get(0);
        assertEquals(42, info.created);
        assertEquals("http://host/p.zip", info.uri);
        assertEquals("t", info.device);
    }

    @Test
    public void manifestWithoutReportingHasNone() throws Exception {
        // An empty reporting string leaves the reporting field null, while the files and the
        // version are still read.
        ManifestResponse.Manifest manifest = manifest("");
        assertNull(manifest.reporting);
        assertEquals(1, manifest.files.size());
        assertEquals(7, manifest.latestVersionCode);
    }
}
