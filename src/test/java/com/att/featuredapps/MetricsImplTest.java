/*
 * Checks the XML that Metrics.toXml builds after a series of increment calls, reading single
 * values back with XPath below /metrics/usage/dataset/promotions. One test also stores the counts
 * and loads them again before counting further. Promotions are keyed by the id passed after the
 * second argument, and related apps by their own ids.
 */
package com.att.featuredapps;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.xpath.XPathFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class MetricsImplTest {

    /**
     * XPath evaluate returns the string value of the first match, or an empty string when nothing
     * matches. The expected "0" values therefore show that toXml writes explicit zero elements.
     */
    private static String count(String path) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate("/metrics/usage/dataset/promotions/" + path,
                new InputSource(new StringReader(Metrics.toXml(null, null))));
    }

    @Before
    public void setUp() {
        // Metrics is used through static calls, so its counts outlive a single test. Clearing them
        // keeps each test independent.
        Metrics.clear();
    }

    @Test
    public void widgetDefaultAndPagedCountsArePerPromotion() throws Exception {
        Metrics.increment(Metrics.METRIC_WIDGET_PRINT_COUNT, "1", "Promo", null);
        Metrics.increment(Metrics.METRIC_WIDGET_PRINT_COUNT, "1", "Promo", null);
        Metrics.increment(Metrics.METRIC_WIDGET_CLICK_COUNT, "1", "Promo", null);
        Metrics.increment(Metrics.METRIC_APP_PRINT_FIRST_COUNT, "1", null, "games", null, "Promo", null);
        Metrics.increment(Metrics.METRIC_CLICK_FIRST_COUNT, "1", "Promo", null);
        Metrics.increment(Metrics.METRIC_CLICK_FIRST_COUNT, "1", "Promo", null);
        Metrics.increment(Metrics.METRIC_APP_PRINT_PAGE_COUNT, "1", null, "games", null, "Promo", null);
        // The second argument here is 2, yet the paged clickthrough count for Other is expected to
        // be 1, so that argument is not added to the count.
        Metrics.increment(Metrics.METRIC_CLICK_PAGE_COUNT, "2", "Other", null);

        // Two widget prints give 2 impressions. The first-count metrics land under main/default
        // and the page-count metrics under main/paged.
        assertEquals("2", count("promotion[id='Promo']/widget/impressions"));
        assertEquals("1", count("promotion[id='Promo']/widget/launches"));
        assertEquals("1", count("promotion[id='Promo']/main/default/impressions"));
        assertEquals("2", count("promotion[id='Promo']/main/default/clickthroughs"));
        assertEquals("1", count("promotion[id='Promo']/main/paged/impressions"));
        assertEquals("0", count("promotion[id='Promo']/main/paged/clickthroughs"));
        assertEquals("1", count("promotion[id='Other']/main/paged/clickthroughs"));
    }

    @Test
    public void storedCountsAreLoadedAndCountedOn() throws Exception {
        Metrics.increment(Metrics.METRIC_WIDGET_PRINT_COUNT, "1", "Promo", null);
        Metrics.store();
        // After store and load, one more print gives 2, so load restores the stored count of 1
        // instead of starting from zero.
        Metrics.load();
        Metrics.increment(Metrics.METRIC_WIDGET_PRINT_COUNT, "1", "Promo", null);
        Metrics.increment(Metrics.METRIC_WIDGET_CLICK_COUNT, "2", "Other", null);

        assertEquals("2", count("promotion[id='Promo']/widget/impressions"));
        assertEquals("1", count("promotion[id='Other']/widget/launches"));
    }

    @Test
    public void relatedAppsAreCountedPerApp() throws Exception {
        Metrics.increment(Metrics.METRIC_RELATED_APP_ID_PRINT_COUNT, "1", "a", "games", "tools", "Promo", "A");
        Metrics.increment(Metrics.METRIC_RELATED_APP_ID_PRINT_COUNT, "1", "a", "games", "tools", "Promo", "A");
        Metrics.increment(Metrics.METRIC_RELATED_APP_ID_CLICK_COUNT, "1", "a", "games", "tools", "Promo", "A");
        Metrics.increment(Metrics.METRIC_RELATED_APP_ID_PRINT_COUNT, "1", "b", "games", "tools", "Promo", "B");

        // Related apps are counted per app id. b was printed once and never clicked, so its
        // clickthroughs come out as 0.
        assertEquals("2", count("promotion/relatedapps/relatedapp[id='a']/impressions"));
        assertEquals("1", count("promotion/relatedapps/relatedapp[id='a']/clickthroughs"));
        // The category element holds the fourth argument, tools, not games.
        assertEquals("tools", count("promotion/relatedapps/relatedapp[id='a']/category"));
        assertEquals("1", count("promotion/relatedapps/relatedapp[id='b']/impressions"));
        assertEquals("0", count("promotion/relatedapps/relatedapp[id='b']/clickthroughs"));
    }
}
