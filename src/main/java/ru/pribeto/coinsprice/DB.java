/*
 * Stores categories, items with their price columns, photos, news and a full-text search index in
 * one SQLite database, and hands out Cursors over them. A caller constructs DB, calls open() to
 * get a writable database through DbOpenHelper, runs query methods, then calls close(). Each query
 * method first calls checkDBOpen and throws an Error if open() has not succeeded or close() has
 * already run. create_tables builds the whole schema from scratch and is run by DbOpenHelper on
 * creation and upgrade. Searches and per-section item lists read the items_search view, which
 * joins the FTS table to items and categories.
 */
package ru.pribeto.coinsprice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DB {
	
	public static final String DATABASE_NAME = "coinsprice.sqlite";
	/**
	 * Raising this makes DbOpenHelper.onUpgrade run create_tables, which drops and recreates every
	 * table, so all stored rows are lost.
	 */
	public static final int    DATABASE_VERSION = 17;
	public static final String DB_CATEGORIES_TABLE = "categories";
	public static final String CATEGORY_COLUMN_ID = "_id";	
	public static final String CATEGORY_COLUMN_SECTION_ID = "section_id";
	public static final String CATEGORY_COLUMN_NAME = "name";
	public static final String CATEGORY_COLUMN_PARENT_ID = "parent_id";
	public static final String CATEGORY_COLUMN_DESC = "description";
	/**
	 * Eighteen price columns named priceN_M, N from 1 to 6 and M from 1 to 3; items uses the same
	 * names, so the search view renames the category copies with a cat_ prefix to keep them apart.
	 */
	public static final String CATEGORY_COLUMN_PRICE1_1 = "price1_1";
	public static final String CATEGORY_COLUMN_PRICE2_1 = "price2_1";
	public static final String CATEGORY_COLUMN_PRICE3_1 = "price3_1";
	public static final String CATEGORY_COLUMN_PRICE4_1 = "price4_1";
	public static final String CATEGORY_COLUMN_PRICE5_1 = "price5_1";
	public static final String CATEGORY_COLUMN_PRICE6_1 = "price6_1";
	public static final String CATEGORY_COLUMN_PRICE1_2 = "price1_2";
	public static final String CATEGORY_COLUMN_PRICE2_2 = "price2_2";
	public static final String CATEGORY_COLUMN_PRICE3_2 = "price3_2";
	public static final String CATEGORY_COLUMN_PRICE4_2 = "price4_2";
	public static final String CATEGORY_COLUMN_PRICE5_2 = "price5_2";
	public static final String CATEGORY_COLUMN_PRICE6_2 = "price6_2";
	public static final String CATEGORY_COLUMN_PRICE1_3 = "price1_3";
	public static final String CATEGORY_COLUMN_PRICE2_3 = "price2_3";
	public static final String CATEGORY_COLUMN_PRICE3_3 = "price3_3";
	public static final String CATEGORY_COLUMN_PRICE4_3 = "price4_3";
	public static final String CATEGORY_COLUMN_PRICE5_3 = "price5_3";
	public static final String CATEGORY_COLUMN_PRICE6_3 = "price6_3";
	public static final String CATEGORY_COLUMN_CHGDATE   = "change_date";
	public static final String CATEGORY_COLUMN_SORT   = "sort";
	/**
	 * Holds at most one row after setLastChangedPriceList runs, carrying the newest change date
	 * recorded so far.
	 */
	public static final String DB_PRICELIST_TABLE = "pricelist";
	public static final String PRICELIST_COLUMN_CHGDATE   = "change_date";
	public static final String DB_ITEMS_TABLE  = "items";
	public static final String ITEMS_COLUMN_ID    = "_id";
	public static final String ITEMS_COLUMN_COIN_ID   = "coin_id";
	public static final String ITEMS_COLUMN_SECTION_ID = "section_id";
	public static final String ITEMS_COLUMN_NAME = "name";
	public static final String ITEMS_COLUMN_YEAR = "year";
	public static final String ITEMS_COLUMN_DESC = "description";
	public static final String ITEMS_COLUMN_PRICE1_1 = "price1_1";
	public static final String ITEMS_COLUMN_PRICE2_1 = "price2_1";
	public static final String ITEMS_COLUMN_PRICE3_1 = "price3_1";
	public static final String ITEMS_COLUMN_PRICE4_1 = "price4_1";
	public static final String ITEMS_COLUMN_PRICE5_1 = "price5_1";
	public static final String ITEMS_COLUMN_PRICE6_1 = "price6_1";
	public static final String ITEMS_COLUMN_PRICE1_2 = "price1_2";
	public static final String ITEMS_COLUMN_PRICE2_2 = "price2_2";
	public static final String ITEMS_COLUMN_PRICE3_2 = "price3_2";
	public static final String ITEMS_COLUMN_PRICE4_2 = "price4_2";
	public static final String ITEMS_COLUMN_PRICE5_2 = "price5_2";
	public static final String ITEMS_COLUMN_PRICE6_2 = "price6_2";
	public static final String ITEMS_COLUMN_PRICE1_3 = "price1_3";
	public static final String ITEMS_COLUMN_PRICE2_3 = "price2_3";
	public static final String ITEMS_COLUMN_PRICE3_3 = "price3_3";
	public static final String ITEMS_COLUMN_PRICE4_3 = "price4_3";
	public static final String ITEMS_COLUMN_PRICE5_3 = "price5_3";
	public static final String ITEMS_COLUMN_PRICE6_3 = "price6_3";
	public static final String ITEMS_COLUMN_CHGDATE   = "change_date";
	public static final String ITEMS_COLUMN_SORT   = "sort";
	public static final String DB_FOTOS_TABLE = "fotos";
	public static final String FOTOS_COLUMN_ID = "_id";
	public static final String FOTOS_COLUMN_ITEM_ID = "item_id";
	public static final String FOTOS_COLUMN_ITEM_TYPE = "item_type";
	/**
	 * Values stored in fotos.item_type; getFotos matches on the pair of type and item_id, so the
	 * same item_id can carry separate photo sets under different types.
	 */
	public static final long FOTO_ITEM_TYPE = 0;
	public static final long FOTO_NEWS_TYPE = 1;
	public static final long FOTO_CATEGORY_TYPE = 2;
	public static final String FOTOS_COLUMN_URL = "url";
	public static final String FOTOS_COLUMN_DESC = "description";
	public static final String DB_NEWS_TABLE = "news";
	public static final String NEWS_COLUMN_ID = "_id";
	public static final String NEWS_COLUMN_PUBDATE = "pubDate";
	public static final String NEWS_COLUMN_CHGDATE = "chgDate";
	public static final String NEWS_COLUMN_TITLE = "title";
	public static final String NEWS_COLUMN_DESC = "desc";
	public static final String NEWS_COLUMN_SECTION_ID = "section_id";
	public static final String NEWS_COLUMN_COIN_ID = "coin_id";
	public static final String NEWS_COLUMN_IMGS = "imgs";
	public static final String NEWS_COLUMN_TYPE = "type";
	/**
	 * Values meant for the news.type column.
	 */
	public static final long NEWS_COMMON_TYPE = 0; 
	public static final long NEWS_DEALER_TYPE = 1;
	/**
	 * FTS4 table whose item_id is joined to items._id in the search view; an item appears in
	 * items_search only if it has a row here.
	 */
	public static final String DB_ITEMS_FTS_TABLE  = "items_fts";
	public static final String ITEMS_FTS_COLUMN_ID    = "item_id";
	public static final String ITEMS_FTS_COLUMN_CONTEXT    = "context";	
	public static final String DB_ITEMS_SEARCH_VIEW  = "items_search";

	/**
	 * Null until open() succeeds and again after close(); isOpen and checkDBOpen decide everything
	 * from this field.
	 */
	private SQLiteDatabase mDB;
	private DbOpenHelper mDBHelper;
	String sql = null;
	/**
	 * Filter of the most recent getItems, getItemByCoin or getFotos call; each of those overwrites
	 * both fields before querying, so nothing carries over between calls.
	 */
	String selection = null;
	String [] selectionArgs = null;

	private final Context mCtx;

	/**
	 * Takes the application-wide context from UILApplication instead of a caller-supplied one.
	 */
	public DB() {
		mCtx = UILApplication.getContext();
	}

	public DB(Context ctx) {
		mCtx = ctx;
	}

	public boolean isOpen() {
		return mDB != null;
	}

	/**
	 * Builds a new helper on each call; getWritableDatabase may run DbOpenHelper.onCreate or
	 * onUpgrade before returning, so the first open after a version change wipes the data.
	 */
	public void open() {
		mDBHelper = new DbOpenHelper(mCtx);
		try {
			mDB = mDBHelper.getWritableDatabase();
			Log.d(Config.LOG_TAG, "Open DB");
		} catch (SQLException e) {
			Log.e(toString(), "Error while getting database");
			// Error is not a subclass of Exception, so callers catching Exception do not intercept
			// a failed open.
			throw new Error(UILApplication.getContext().getString(R.string.db_open_error), e);
		}
	}

	/**
	 * Returns the current handle, or null before open() or after close().
	 */
	public SQLiteDatabase getWritableDatabase() {
		return mDB;
	}

	public void checkDBOpen() throws Error
	{
		if (mDB == null) {
			Log.e(toString(), "DB is not opened");
			throw new Error(UILApplication.getContext().getString(R.string.db_is_not_open));
		}
	}

	/**
	 * Clearing mDB makes every later query fail in checkDBOpen until open() is called again; if
	 * open() never ran, nothing happens.
	 */
	public void close() {
		if (mDBHelper != null) {
			mDBHelper.close();
			mDB = null;
		}
	}

	/**
	 * All columns are returned, and the selection, order and limit strings are passed to SQLite
	 * unchanged; the caller owns and must close the Cursor.
	 */
	public Cursor getNews(String selection, String[] args, String orderby, String limit) {
		checkDBOpen();
		return mDB.query(DB_NEWS_TABLE, null, selection, args, null, null,
				orderby, limit);
	}

	/**
	 * Top-level categories are those with parent_id 0 or NULL; the table declares parent_id NOT
	 * NULL, so 0 is what marks a root row in practice. Rows come back ordered by sort.
	 */
	public Cursor getCategories() {
		checkDBOpen();
		String where = CATEGORY_COLUMN_PARENT_ID + " is null OR " +
				CATEGORY_COLUMN_PARENT_ID + "=0";
		return mDB.query(DB_CATEGORIES_TABLE, null, where, null, null, null,
				CATEGORY_COLUMN_SORT);
	}

	public Cursor getCategories(long parent_id) {
		Cursor cur;
		checkDBOpen();
		// Delegating for 0 makes the root query also include rows with NULL parent_id, which
		// "parent_id = 0" alone would miss.
		if (parent_id == 0) {
			cur = getCategories();
		} else {
			String where = CATEGORY_COLUMN_PARENT_ID + " = ?";
			String[] params = new String[] { String.valueOf(parent_id) };
			cur = mDB.query(DB_CATEGORIES_TABLE, null, where, params, null, null,
					CATEGORY_COLUMN_SORT);
		}
		return cur;
	}

	/**
	 * Looks up by section_id rather than _id; the unique index idx_categories_section limits the
	 * result to at most one row.
	 */
	public Cursor getCategory(long section_id) {
		checkDBOpen();
		// Zero is rejected with an Error instead of returning an empty Cursor.
		if (section_id == 0) {
			Log.e(toString(), "section_id is 0");
			throw new Error("wrong section_id");
		}
		String where = CATEGORY_COLUMN_SECTION_ID + "=?";
		String[] params = new String[] { String.valueOf(section_id) };
		return mDB.query(DB_CATEGORIES_TABLE, null, where, params, null, null,
				CATEGORY_COLUMN_SORT);
	}

	/**
	 * Reads the search view rather than items, so each row also carries the cat_ columns and
	 * context; because the view starts from items_fts, an item without an FTS row is not returned
	 * here.
	 */
	public Cursor getItems(long section_id) {
		checkDBOpen();
		selection = ITEMS_COLUMN_SECTION_ID + "=?";
		selectionArgs = new String[] { String.valueOf(section_id) };
		// year is stored as VARCHAR, so within equal sort values it orders as text.
		String sort = ITEMS_COLUMN_SORT + ", " + ITEMS_COLUMN_YEAR + ", " + ITEMS_COLUMN_NAME;  
		return mDB.query(DB_ITEMS_SEARCH_VIEW, null, selection, selectionArgs, null, null, sort);

	}

	/**
	 * search_text must be non-null. It is lowercased and each word quoted before matching, e.g.
	 * Rubl becomes "rubl*", which matches any word beginning with "rubl".
	 */
	public Cursor getItems(String search_text) {
		checkDBOpen();
		// Trace: input ` Rubl "1961 ` lowercases and loses the quote to ` rubl  1961 `, trims to
		// `rubl  1961`, the whitespace run becomes `" "`, giving `"rubl" "1961*"`; only the last
		// word gets the prefix star, and both quoted words must match.
		selection = ITEMS_FTS_COLUMN_CONTEXT + " MATCH ?";
		// Each word is quoted, so quotes and operators in the text are matched as plain text; the
		// trailing "*" makes an FTS prefix search
		selectionArgs = new String[] { "\"" + search_text.toLowerCase().replace('"', ' ').trim().replaceAll("\\s+", "\" \"") + "*\""} ;
		// Orders results by their category's sort first, so matches are grouped in category order,
		// then by section, item sort, year and name.
		String sort = "cat_" + CATEGORY_COLUMN_SORT + ", " + 
					  ITEMS_COLUMN_SECTION_ID + ", " + 
					  ITEMS_COLUMN_SORT + ", " + 
					  ITEMS_COLUMN_YEAR + ", " + 
					  ITEMS_COLUMN_NAME;
		return mDB.query(DB_ITEMS_SEARCH_VIEW, null, selection, selectionArgs, null, null, sort);
	}
	
	/**
	 * Reads items directly, so no cat_ or context columns; the unique index on (coin_id,
	 * section_id) limits the result to at most one row.
	 */
	public Cursor getItemByCoin(long coin_id, long section_id) {
		checkDBOpen();
		selection       = ITEMS_COLUMN_COIN_ID + "=? AND " +
						  ITEMS_COLUMN_SECTION_ID + "=?";
		selectionArgs   = new String[] { String.valueOf(coin_id), String.valueOf(section_id)};
		return mDB.query(DB_ITEMS_TABLE, null, selection, selectionArgs, null, null, null);
	}
		
	/**
	 * The index idx_fotos_item_type covers (item_id, item_type); both are equality tests, so the
	 * order they are written in the WHERE clause does not matter.
	 */
	public Cursor getFotos(long item_id, long type) {
		checkDBOpen();
		selection = FOTOS_COLUMN_ITEM_TYPE+"=? AND "+ 
				FOTOS_COLUMN_ITEM_ID + "=? ";
		selectionArgs = new String[] { String.valueOf(type), String.valueOf(item_id) };

		return mDB.query(DB_FOTOS_TABLE, null, selection, selectionArgs, null, null, null);	
	}

	/**
	 * Returns 0 when the pricelist table is empty, otherwise the largest change_date it holds.
	 */
	public long getLastChangedPriceList() {
		long chgDate = 0;
		checkDBOpen();
		// Ordering descending with limit 1 picks the newest date even if several rows exist.
		Cursor c = mDB.query(DB_PRICELIST_TABLE, null, null, null, null, null, PRICELIST_COLUMN_CHGDATE + " DESC", "1");
        if (c.moveToFirst())
        	chgDate = c.getLong(c.getColumnIndex(PRICELIST_COLUMN_CHGDATE));
		c.close();
        return chgDate;
	}
	
	/**
	 * Only moves the stored date forward: with 1000 stored, 900 is ignored and 1200 deletes every
	 * row and inserts 1200, leaving a single row.
	 */
	public void setLastChangedPriceList(long chgDate) {
		checkDBOpen();
		long old = getLastChangedPriceList();
		if (chgDate > old) {
			mDB.execSQL("DELETE FROM " + DB_PRICELIST_TABLE);
			ContentValues values = new ContentValues();
			values.put(PRICELIST_COLUMN_CHGDATE, chgDate);
			mDB.insert(DB_PRICELIST_TABLE, null, values);
		}
	}
	
	/**
	 * Uses the instance handle; if open() has not run, mDB is null and the static overload throws
	 * an Error.
	 */
	public void create_tables() {
		create_tables(mDB);
	}
	
	/**
	 * Drops and recreates each table, so every stored row is erased. The items_search view is
	 * rebuilt last, after the three tables it reads from exist.
	 */
	public static void create_tables(SQLiteDatabase db) {
		if (db == null) {
			Log.e(Config.LOG_TAG, "DB is not opened");
			throw new Error(UILApplication.getContext().getString(R.string.db_is_not_open));
		}
		// The pricelist table keeps only change_date plus its own key.
		db.execSQL("DROP TABLE IF EXISTS " + DB_PRICELIST_TABLE + ";");
		db.execSQL("CREATE TABLE " + DB_PRICELIST_TABLE + " (" +
				"_id"                     + " INTEGER PRIMARY KEY AUTOINCREMENT, "    +
				PRICELIST_COLUMN_CHGDATE  + " INTEGER NOT NULL); "              );
		
		db.execSQL("DROP TABLE IF EXISTS " + DB_CATEGORIES_TABLE + ";");
		db.execSQL("CREATE TABLE " + DB_CATEGORIES_TABLE + " (" +
				CATEGORY_COLUMN_ID        + " INTEGER PRIMARY KEY AUTOINCREMENT, "    +
				CATEGORY_COLUMN_SECTION_ID   + " INTEGER NOT NULL, "                    +
				CATEGORY_COLUMN_NAME      + " VARCHAR NULL, "                    +
				CATEGORY_COLUMN_DESC      + " TEXT NULL, "                       +
				CATEGORY_COLUMN_PARENT_ID + " INTEGER NOT NULL, "                  +
				CATEGORY_COLUMN_PRICE1_1 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE2_1 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE3_1 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE4_1 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE5_1 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE6_1 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE1_2 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE2_2 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE3_2 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE4_2 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE5_2 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE6_2 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE1_3 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE2_3 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE3_3 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE4_3 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE5_3 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_PRICE6_3 + " VARCHAR NULL, "                   +
				CATEGORY_COLUMN_CHGDATE   + " INTEGER NOT NULL, "               +
				CATEGORY_COLUMN_SORT   + " INTEGER NOT NULL); "               );
		// Unique index: inserting a second category with the same section_id fails, and
		// getCategory relies on section_id being unique.
		db.execSQL("CREATE UNIQUE INDEX idx_categories_section "               +
				"ON " + DB_CATEGORIES_TABLE + " (" + CATEGORY_COLUMN_SECTION_ID + "); ");
		db.execSQL("CREATE INDEX idx_categories_sort "               +
				"ON " + DB_CATEGORIES_TABLE + " (" + CATEGORY_COLUMN_SORT + "); ");

		db.execSQL("DROP TABLE IF EXISTS " + DB_ITEMS_TABLE + ";");
		db.execSQL("CREATE TABLE " + DB_ITEMS_TABLE + " (" +
				ITEMS_COLUMN_ID    + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				ITEMS_COLUMN_SECTION_ID      + " INTEGER NOT NULL, "          +
				ITEMS_COLUMN_COIN_ID   + " INTEGER NOT NULL, "          +
				ITEMS_COLUMN_YEAR  + " VARCHAR NULL, "              +
				ITEMS_COLUMN_NAME  + " VARCHAR NULL, "              +
				ITEMS_COLUMN_DESC  + " TEXT NULL, "                 +
				ITEMS_COLUMN_PRICE1_1 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE2_1 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE3_1 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE4_1 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE5_1 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE6_1 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE1_2 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE2_2 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE3_2 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE4_2 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE5_2 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE6_2 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE1_3 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE2_3 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE3_3 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE4_3 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE5_3 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_PRICE6_3 + " VARCHAR NULL, "  +
				ITEMS_COLUMN_CHGDATE   + " INTEGER NOT NULL, " +
				ITEMS_COLUMN_SORT   + " INTEGER NOT NULL); " +
				"");
		// Unique index on the pair, so one coin may appear in several sections but only once per
		// section; getItemByCoin relies on this.
		db.execSQL("CREATE UNIQUE INDEX idx_items_coin_section "  +
				"ON " + DB_ITEMS_TABLE + " (" + ITEMS_COLUMN_COIN_ID + ", " + ITEMS_COLUMN_SECTION_ID + "); ");
		// Matches the filter and first sort key used by getItems(long).
		db.execSQL("CREATE INDEX idx_items_section_sort "  +
				"ON " + DB_ITEMS_TABLE + " (" + ITEMS_COLUMN_SECTION_ID + ", " + ITEMS_COLUMN_SORT + "); ");
				
		db.execSQL("DROP TABLE IF EXISTS " + DB_FOTOS_TABLE + ";");
		db.execSQL("CREATE TABLE " + DB_FOTOS_TABLE + " (" +
				FOTOS_COLUMN_ID      + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				FOTOS_COLUMN_ITEM_ID        + " INTEGER NOT NULL, "          +
				FOTOS_COLUMN_ITEM_TYPE + " INTEGER NOT NULL, "          +				
				FOTOS_COLUMN_URL + " VARCHAR NULL, "                 +
				FOTOS_COLUMN_DESC + " TEXT NULL); "); 
		db.execSQL("CREATE INDEX idx_fotos_item_type " +
				"ON " + DB_FOTOS_TABLE + " (" + FOTOS_COLUMN_ITEM_ID + ", " + FOTOS_COLUMN_ITEM_TYPE +"); ");

		db.execSQL("DROP TABLE IF EXISTS " + DB_NEWS_TABLE + ";");		
		// _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid and ids
		// supplied on insert are kept as given.
		db.execSQL("CREATE TABLE " + DB_NEWS_TABLE + " (" +
				NEWS_COLUMN_ID      + " INTEGER PRIMARY KEY , " +
				NEWS_COLUMN_PUBDATE     + " INTEGER NULL, "          +
				NEWS_COLUMN_CHGDATE + " INTEGER NULL, "          +                    
				NEWS_COLUMN_TITLE + " TEXT NULL, "          +
				NEWS_COLUMN_DESC  + " TEXT NULL, "          +
				NEWS_COLUMN_SECTION_ID  + " INTEGER NULL, "          +
				NEWS_COLUMN_COIN_ID  + " INTEGER NULL, "          +
				NEWS_COLUMN_IMGS  + " INTEGER NULL, "          +
				NEWS_COLUMN_TYPE  + " INTEGER NULL); "                 );

		db.execSQL("DROP TABLE IF EXISTS " + DB_ITEMS_FTS_TABLE + ";");
		// FTS4 lets context be searched with MATCH in getItems(String); item_id links each row
		// back to items.
		db.execSQL("CREATE VIRTUAL TABLE " + DB_ITEMS_FTS_TABLE + 
				" USING FTS4 (" +
				ITEMS_FTS_COLUMN_ID    + " INTEGER PRIMARY KEY, " +
				ITEMS_FTS_COLUMN_CONTEXT + " TEXT NULL); ");
		
		db.execSQL("DROP VIEW IF EXISTS " + DB_ITEMS_SEARCH_VIEW + ";");
		// Rows start from items_fts and LEFT JOIN items on item_id, then categories on section_id;
		// an FTS row with no matching item yields NULL item columns, and an item whose section has
		// no category yields NULL cat_ columns. Category columns are aliased with cat_ because
		// _id, name, description, the price columns, change_date and sort exist in both tables.
		db.execSQL("CREATE VIEW " + DB_ITEMS_SEARCH_VIEW + " AS " + 
					" SELECT " + 
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_ID + ", " + 
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_SECTION_ID + ", " + 
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_COIN_ID + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_YEAR + ", " + 
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_NAME + ", " + 
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_DESC + ", " + 
					
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE1_1 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE2_1 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE3_1 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE4_1 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE5_1 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE6_1 + ", " +

					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE1_2 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE2_2 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE3_2 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE4_2 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE5_2 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE6_2 + ", " +

					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE1_3 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE2_3 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE3_3 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE4_3 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE5_3 + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_PRICE6_3 + ", " +

					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_CHGDATE + ", " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_SORT + ", " +
					
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_ID  + " as cat_id, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_SECTION_ID  + 
					" as cat_section_id, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_NAME  + 
					" as cat_name, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_DESC  + 
					" as cat_description, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PARENT_ID  + 
					" as cat_parent_id, " + 
					
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE1_1  + 
					" as cat_price1_1, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE2_1  + 
					" as cat_price2_1, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE3_1  + 
					" as cat_price3_1, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE4_1  + 
					" as cat_price4_1, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE5_1  + 
					" as cat_price5_1, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE6_1  + 
					" as cat_price6_1, " + 
					
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE1_2  + 
					" as cat_price1_2, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE2_2  + 
					" as cat_price2_2, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE3_2  + 
					" as cat_price3_2, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE4_2  + 
					" as cat_price4_2, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE5_2  + 
					" as cat_price5_2, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE6_2  + 
					" as cat_price6_2, " + 
					
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE1_3  + 
					" as cat_price1_3, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE2_3  + 
					" as cat_price2_3, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE3_3  + 
					" as cat_price3_3, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE4_3  + 
					" as cat_price4_3, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE5_3  + 
					" as cat_price5_3, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_PRICE6_3  + 
					" as cat_price6_3, " + 
					
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_CHGDATE  + 
					" as cat_change_date, " + 
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_SORT  + 
					" as cat_sort, " + 
					
					DB_ITEMS_FTS_TABLE + "." + ITEMS_FTS_COLUMN_CONTEXT + 
					" as context " +
					
					" FROM " + DB_ITEMS_FTS_TABLE + " LEFT JOIN " + DB_ITEMS_TABLE + 
					" ON " +
					DB_ITEMS_FTS_TABLE + "." + ITEMS_FTS_COLUMN_ID + 
					" = " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_ID  + 
					" LEFT JOIN " + DB_CATEGORIES_TABLE +
					" ON " +
					DB_ITEMS_TABLE + "." + ITEMS_COLUMN_SECTION_ID + 
					" = " +
					DB_CATEGORIES_TABLE + "." + CATEGORY_COLUMN_SECTION_ID + ";");
	}	
	
	/**
	 * Rebuilds only the news table and erases its rows; the column list must stay identical to the
	 * news definition in create_tables, since either path may have created the table.
	 */
	public void create_table_news() {
		checkDBOpen();
		mDB.execSQL("DROP TABLE IF EXISTS " + DB_NEWS_TABLE + ";");		
		mDB.execSQL("CREATE TABLE " + DB_NEWS_TABLE + " (" +
				NEWS_COLUMN_ID      + " INTEGER PRIMARY KEY , " +
				NEWS_COLUMN_PUBDATE     + " INTEGER NULL, "          +
				NEWS_COLUMN_CHGDATE + " INTEGER NULL, "          +                    
				NEWS_COLUMN_TITLE + " TEXT NULL, "          +
				NEWS_COLUMN_DESC  + " TEXT NULL, "          +
				NEWS_COLUMN_SECTION_ID  + " INTEGER NULL, "          +
				NEWS_COLUMN_COIN_ID  + " INTEGER NULL, "          +
				NEWS_COLUMN_IMGS  + " INTEGER NULL, "          +
				NEWS_COLUMN_TYPE  + " INTEGER NULL); "                 );		
	}
}
