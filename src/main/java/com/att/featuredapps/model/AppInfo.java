package com.att.featuredapps.model;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Application information
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration", "WeakerAccess"})
public final class AppInfo implements Comparable<AppInfo> {

    /**
     * Package name
     */
    public String id;

    /**
     * Application category
     */
    public String category;
    /**
     * Title localized to the current language
     */
    public String title;
    /**
     * Decoded image data
     */
    public byte[] image;
    /**
     * Action destination
     */
    public String uri;
    /**
     * Decoded widget image data
     */
    public byte[] widget_image;
    /**
     * Presentation order
     */
    public int order;
    /**
     * The promotionInfo that this app is associated with
     */
    public PromotionInfo promotionInfo;

    protected AppInfo() {
    }

    @Override
    public int compareTo(AppInfo another) {
        // Ascending by order. Comparing rather than subtracting keeps the sign right even for
        // far-apart values such as Integer.MIN_VALUE and 1.
        return order > another.order ? 1 : order < another.order ? -1 : 0;
    }

    // Hash and equality use only id, so two apps with the same package name count as one in sets
    // and maps, whatever their order or promotion.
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
        AppInfo other = (AppInfo) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Orders apps by the position of their ids in the list given at construction.
     * Apps whose ids are not in that list compare as equal.
     */
    public static class RandomComparator implements Comparator<AppInfo> {
        /**
         * Ids in the order of the list given at construction. A repeated id takes the position of
         * its first occurrence.
         */
        private ArrayList<String> mIds = new ArrayList<>();
        public String promotionId;

        public RandomComparator(ArrayList<AppInfo> appInfos, String promotionId) {
            for (AppInfo appInfo : appInfos) {
                mIds.add(appInfo.id);
            }
            this.promotionId = promotionId;
        }

        @Override
        public int compare(AppInfo object1, AppInfo object2) {
            // contains and indexOf each scan the whole list, so one comparison costs time linear
            // in the number of apps.
            if (mIds.contains(object1.id) && mIds.contains(object2.id)) {
                int index1 = mIds.indexOf(object1.id);
                int index2 = mIds.indexOf(object2.id);
                if (index1 < index2) {
                    return -1;
                } else if (index1 > index2) {
                    return 1;
                }

            }
            return 0;
        }
    }
}
