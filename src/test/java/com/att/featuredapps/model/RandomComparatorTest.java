/*
 * Checks the two RandomComparator sorts: promotions follow a stored id order, and apps follow the
 * order in which they were first shown.
 */
package com.att.featuredapps.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RandomComparatorTest {

    private static PromotionInfo promotion(String id, int order) {
        PromotionInfo promotion = new PromotionInfo();
        promotion.id = id;
        promotion.order = order;
        return promotion;
    }

    private static AppInfo app(String id) {
        AppInfo app = new AppInfo();
        app.id = id;
        return app;
    }

    private static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<String>();
        for (Object item : items) {
            // Any item that is not an AppInfo is cast to PromotionInfo, so only these two types
            // may be passed in.
            ids.add(item instanceof AppInfo ? ((AppInfo) item).id : ((PromotionInfo) item).id);
        }
        return ids;
    }

    @Test
    public void promotionsFollowTheStoredOrderWithUnlistedOnesFirstByOrder() {
        List<PromotionInfo> promotions = new ArrayList<PromotionInfo>(Arrays.asList(
                promotion("a", 1), promotion("b", 2), promotion("new2", 4), promotion("c", 3), promotion("new1", 3)));
        Collections.sort(promotions, new PromotionInfo.RandomComparator(new String[] {"c", "a", "b"}));
        // Traced: new1 and new2 are not in the stored list c, a, b, so they come first, sorted by
        // order (3 before 4). The listed ones follow as c, a, b, whatever their own order values.
        assertEquals(Arrays.asList("new1", "new2", "c", "a", "b"), ids(promotions));
    }

    @Test
    public void appsFollowTheOrderTheyWereFirstShownIn() {
        ArrayList<AppInfo> shown = new ArrayList<AppInfo>(Arrays.asList(app("y"), app("x"), app("z")));
        AppInfo.RandomComparator comparator = new AppInfo.RandomComparator(shown, "promo");
        List<AppInfo> apps = new ArrayList<AppInfo>(Arrays.asList(app("x"), app("z"), app("y")));
        Collections.sort(apps, comparator);
        // x, z, y sort back to y, x, z, the order of the shown list given to the comparator.
        assertEquals(Arrays.asList("y", "x", "z"), ids(apps));
        // An id missing from the shown list compares equal to any app, so its place is left to the
        // sort.
        assertEquals(0, comparator.compare(app("x"), app("unknown")));
    }
}
