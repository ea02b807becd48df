/*
 * Ties the database file to DB's schema: first creation and every version change both run
 * DB.create_tables.
 */
package ru.pribeto.coinsprice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbOpenHelper extends SQLiteOpenHelper {

	Context mCtx;

	public DbOpenHelper(Context context) {
		super(context, DB.DATABASE_NAME, null, DB.DATABASE_VERSION); 
		mCtx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(Config.LOG_TAG, "DbOpenHelper: Create DB");
		DB.create_tables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(Config.LOG_TAG, "DbOpenHelper: Drop DB");
		// No migration: all tables are dropped and rebuilt, so an upgrade loses every stored row.
		onCreate(db);
	}
}
