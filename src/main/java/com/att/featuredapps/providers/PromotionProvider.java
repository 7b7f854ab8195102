/*
 * Keeps two SQLite tables, promotions and applications, behind a content provider and picks the
 * table by matching the URI against the authority of each Columns content URI. onCreate builds one
 * DatabaseHelper and stores it in a static field. query, insert, delete, update and the static
 * drop all read that field, so each of them works only after the provider has been created. The
 * schema is version 1, and any version change drops both tables and builds them again empty
 * instead of moving rows across.
 */
package com.att.featuredapps.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the promotions and their related applications of each downloaded package, one table per
 * Columns class, under the two authorities of the Columns content URIs.
 */
public class PromotionProvider extends ContentProvider {

	private static final String PROMOTIONS = "promotions";
	private static final String APPLICATIONS = "applications";

	/**
	 * tableFor switches on codes 0 and 1. A URI whose authority and path match neither pair gets
	 * NO_MATCH, and every provider method then throws IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(Columns.Promotion.CONTENT_URI.getAuthority(), PROMOTIONS, 0);
		sUriMatcher.addURI(Columns.Application.CONTENT_URI.getAuthority(), APPLICATIONS, 1);
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Set by the provider's onCreate and shared by all provider methods and by drop. It is
		 * null until then, so calling drop first fails with a NullPointerException.
		 */
		private static DatabaseHelper sInstance;

		DatabaseHelper(Context context) {
			super(context, "promotions.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each table starts with an AUTOINCREMENT _ID, so SQLite does not reuse row ids after
			// deletes. Rows of several packages can sit side by side, told apart by the TEXT
			// CACHE_ID column.
			db.execSQL("CREATE TABLE " + PROMOTIONS + " (" + Columns.Promotion._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Columns.Promotion.ID + " TEXT, " + Columns.Promotion.ORDER + " INTEGER, "
					+ Columns.Promotion.BITMAP_URI + " TEXT, " + Columns.Promotion.SLICE + " INTEGER, "
					+ Columns.Promotion.CATEGORY + " TEXT, " + Columns.Promotion.PROMOTION_URL + " TEXT, "
					+ Columns.Promotion.TITLE + " TEXT, " + Columns.Promotion.TYPE + " TEXT, "
					+ Columns.Promotion.CACHE_ID + " TEXT)");
			db.execSQL("CREATE TABLE " + APPLICATIONS + " (" + Columns.Application._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Columns.Application.ID + " TEXT, " + Columns.Application.ORDER + " INTEGER, "
					+ Columns.Application.BITMAP_URI + " TEXT, " + Columns.Application.CATEGORY + " TEXT, "
					+ Columns.Application.PROMOTION_URL + " TEXT, " + Columns.Application.TITLE + " TEXT, "
					+ Columns.Application.PROMO_ID + " TEXT, " + Columns.Application.CACHE_ID + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any old and new version pair is handled the same way: the stored rows are discarded
			// and the current schema is rebuilt.
			dropTables(db);
			onCreate(db);
		}

		private static void dropTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + PROMOTIONS);
			db.execSQL("DROP TABLE IF EXISTS " + APPLICATIONS);
		}

		/**
		 * Drops both tables and creates them again empty.
		 */
		public static void drop() {
			// Reuses the helper's writable database, so the drop and the recreate act on the same
			// file the provider methods use. Both tables exist again when this returns, so later
			// inserts succeed.
			SQLiteDatabase db = sInstance.getWritableDatabase();
			dropTables(db);
			sInstance.onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		DatabaseHelper.sInstance = new DatabaseHelper(getContext());
		return true;
	}

	private static String tableFor(Uri uri) {
		// Used by every provider method, so an unknown URI fails before any database is opened.
		switch (sUriMatcher.match(uri)) {
		case 0:
			return PROMOTIONS;
		case 1:
			return APPLICATIONS;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = tableFor(uri);
		// Both tables share the same default order.
		if (sortOrder == null) {
			sortOrder = Columns.Promotion.DEFAULT_SORT_ORDER;
		}
		return DatabaseHelper.sInstance.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The row id that SQLite returns is appended to the caller's URI. For example, the fifth
		// row added to an empty promotions table comes back as .../promotions/5.
		long id = DatabaseHelper.sInstance.getWritableDatabase().insert(tableFor(uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return DatabaseHelper.sInstance.getWritableDatabase().delete(tableFor(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return DatabaseHelper.sInstance.getWritableDatabase().update(tableFor(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// A directory MIME type ending in the table name, for example
		// vnd.android.cursor.dir/vnd.com.att.featuredapps.applications.
		return "vnd.android.cursor.dir/vnd.com.att.featuredapps." + tableFor(uri);
	}
}
