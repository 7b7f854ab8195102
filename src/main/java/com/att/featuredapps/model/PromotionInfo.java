package com.att.featuredapps.model;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Promotion container
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public final class PromotionInfo implements Comparable<PromotionInfo> {
    /**
     * Globally unique identifier
     */
    public String id;
    /**
     * Decoded background image data
     */
    public byte[] icon;
    /**
     * Decoded widget image data
     */
    public byte[] widget_image;
    /**
     * Promotion Category
     */
    public String category;
    /**
     * Display order
     */
    public int order;
    /**
     * Action destination
     */
    public String promotionUrl;
    /**
     * Localized promotion name
     */
    public String title;
    /**
     * Run length
     */
    public long timeslice;
    /**
     * Touch time
     */
    public long downTime;
    /**
     * MotionEvent (part of touch)
     */
    public MotionEvent currentDownMotionEvent;
    /**
     * Applications associated with this promotion
     */
    public ArrayList<AppInfo> relatedApps;

    @Override
    public int compareTo(PromotionInfo another) {
        // Ascending by order. Comparing rather than subtracting keeps the sign right even for
        // far-apart values.
        return order > another.order ? 1 : order < another.order ? -1 : 0;
    }

    // Hash and equality use only id, so promotions sharing an id collide in sets and maps.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PromotionInfo other = (PromotionInfo) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Orders promotions by the position of their ids in the given array, then by display order
     */
	public static class RandomComparator implements Comparator<PromotionInfo> {
        private ArrayList<String> mIds;

        /**
         * Ids missing from the array get index -1 from indexOf, so they sort ahead of every listed
         * id. For example, with order {"b","a"}, an unlisted "c" comes first, then "b", then "a".
         */
        public RandomComparator(String[] order) {
            mIds = new ArrayList<String>(Arrays.asList(order));
        }

        @Override
        public int compare(PromotionInfo object1, PromotionInfo object2) {
            try {
                int index1 = mIds.indexOf(object1.id);
                int index2 = mIds.indexOf(object2.id);
                if (index1 < index2) {
                    return -1;
                } else if (index1 > index2) {
                    return 1;
                }
            } catch (Exception e) {
            }
            // Reached when both indices are equal, including when neither id is listed. Ties fall
            // back to display order.
            return object1.compareTo(object2);
        }
    }
}
