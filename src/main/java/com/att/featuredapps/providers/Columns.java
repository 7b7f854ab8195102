/*
 * Column names, content URIs and default sort order for two provider tables, promotions and
 * applications. Application reuses Promotion's names for the columns they share and adds promo_id
 * and cache_id of its own. Each class is Parcelable, but writeToParcel writes the column-name
 * constants in a fixed order rather than any per-object data.
 */
package com.att.featuredapps.providers;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public class Columns {


	public static class Application implements BaseColumns, Parcelable {
		/**
		 * The authority differs from Promotion's, so the two tables are reached through separate
		 * content URIs.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.att.featuredapps.promowidget2/applications");
		/**
		 * Shares Promotion's default sort, which orders rows by the "position" column.
		 */
		public static final String DEFAULT_SORT_ORDER = Columns.Promotion.DEFAULT_SORT_ORDER;

		/**
		 * Shared columns point at Promotion's constants, so renaming one there renames it here
		 * too.
		 */
		public static final String ID = Columns.Promotion.ID;
		public static final String ORDER = Columns.Promotion.ORDER;
		public static final String BITMAP_URI = Columns.Promotion.BITMAP_URI;
		public static final String CATEGORY = Columns.Promotion.CATEGORY;
		public static final String PROMOTION_URL = Columns.Promotion.PROMOTION_URL;
		public static final String TITLE = Columns.Promotion.TITLE;
		/**
		 * Only applications carry this column; promotions have slice and type instead.
		 */
		public static final String PROMO_ID = "promo_id";
		public static final String CACHE_ID = "cache_id";
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes the eight name constants in declared order; a reader has to read them back in
			// this same order.
			dest.writeString(ID);
			dest.writeString(ORDER);
			dest.writeString(BITMAP_URI);
			dest.writeString(CATEGORY);
			dest.writeString(PROMOTION_URL);
			dest.writeString(TITLE);
			dest.writeString(PROMO_ID);
			dest.writeString(CACHE_ID);
		}
		
		
	}
	
	public static class Promotion implements BaseColumns, Parcelable {

		public static final Uri CONTENT_URI = Uri.parse("content://com.att.featuredapps.promowidget/promotions");
		/**
		 * Uses the column name held by ORDER, so rows sort by position, lowest first.
		 */
		public static final String DEFAULT_SORT_ORDER = "position ASC";

		public static final String ID = "id";
		public static final String ORDER = "position";
		public static final String BITMAP_URI = "bitmap_uri";
		public static final String SLICE = "slice";
		public static final String CATEGORY = "category";
		public static final String PROMOTION_URL = "promotion_url";
		public static final String TITLE = "title";
		public static final String TYPE = "type";
		public static final String CACHE_ID = "cache_id";
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes nine strings, one more than Application, in declared order.
			dest.writeString(ID);
			dest.writeString(ORDER);
			dest.writeString(BITMAP_URI);
			dest.writeString(SLICE);
			dest.writeString(CATEGORY);
			dest.writeString(PROMOTION_URL);
			dest.writeString(TITLE);
			dest.writeString(TYPE); 
			dest.writeString(CACHE_ID);
		}
	}

}
