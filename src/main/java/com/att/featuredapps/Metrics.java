package com.att.featuredapps;

/**
 * Wrapper class for metrics implementation.
 */
public final class Metrics {

    /**
     * Ids handed unchanged to MetricsImpl. Each value must stay distinct so counts do not merge.
     */
    public static final int METRIC_WIDGET_PRINT_COUNT = 0;
    public static final int METRIC_WIDGET_CLICK_COUNT = 1;
    public static final int METRIC_APP_PRINT_FIRST_COUNT = 2;
    public static final int METRIC_APP_PRINT_PAGE_COUNT = 3;
    public static final int METRIC_CLICK_FIRST_COUNT = 4;
    public static final int METRIC_CLICK_PAGE_COUNT = 5;
    public static final int METRIC_RELATED_APP_ID_PRINT_COUNT = 6;
    public static final int METRIC_RELATED_APP_ID_CLICK_COUNT = 7;
    public static final int METRIC_RELATED_APP_ID_CATEGORY = 8;

    private static final String sTag = Metrics.class.getName();

    /**
     * Increments given metric value.
     *
     * @param id         Metric ID
     * @param promoId    Promotion ID
     * @param appId      Application ID
     * @param category   Promotion category
     * @param appCat     Application category
     * @param promoTitle Promotion title
     * @param appTitle   Application title
     */
    public static void increment(int id, String promoId, String appId, String category, String appCat, String promoTitle, String appTitle) {
        // Pure delegation. All counting and storage happen in MetricsImpl.
        MetricsImpl.increment(id, promoId, appId, category, appCat, promoTitle, appTitle);
    }

    /**
     * Stores the updated metric values to persistent storage.
     */
    public static void store() throws Exception {
        // Any persistence failure propagates to the caller.
        MetricsImpl.store();
    }

    /**
     * Loads metric values from persistent storage.
     */
    public static void load() throws Exception {
        // Any load failure propagates to the caller.
        MetricsImpl.load();
    }

    /**
     * Clears all metric values.
     */
    public static void clear() {
        MetricsImpl.clear();
    }

    /**
     * Generates an XML representation of the metrics.
     *
     * @param version    Version passed to the XML export.
     * @param lineNumber Line number passed to the XML export.
     */
    public static String toXml(String version, String lineNumber) {
        // Returns MetricsImpl's string unchanged.
        return MetricsImpl.toXml(version, lineNumber);
    }

    /**
     * Increments given metric value.
     *
     * @param id      Metric ID
     * @param promoId Promotion ID
     * @param title   Promotion title
     * @param appTitle Application title
     */
    public static void increment(int id, String promoId, String title, String appTitle) {
        // Overload for metrics that carry no app id or categories.
        MetricsImpl.increment(id, promoId, title, appTitle);
    }
}
