/*
 * Stores coin price items in the items table and keeps a lowercase search row in items_fts in step
 * with each insert, update and delete. Every public method first calls checkDBOpen, which throws
 * an Error when no DB was given. Deleting an item also removes its item-type photos through
 * FotoDS. Deleting a section goes through CategoryDS to confirm the category exists, then deletes
 * each of its items one by one.
 */
package ru.pribeto.coinsprice.DS;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import ru.pribeto.coinsprice.Config;
import ru.pribeto.coinsprice.DB;
import ru.pribeto.coinsprice.R;
import ru.pribeto.coinsprice.UILApplication;
import ru.pribeto.coinsprice.models.Category;
import ru.pribeto.coinsprice.models.Item;

public class ItemDS {

    private final static String LOG_TAG = "coins:ItemDS";
	private DB mDB;

	public ItemDS(DB aDB) {
		mDB = aDB;
		checkDBOpen();
	}
	
	/**
	 * Only checks for a null DB reference. It throws Error rather than Exception, so a catch of
	 * Exception will not stop it. The message is read from resources through the application
	 * context.
	 */
	public void checkDBOpen() throws Error {
		if (mDB == null) {
			Log.e(LOG_TAG, "DB is not opened");
			throw new Error(UILApplication.getContext().getResources().getString(R.string.db_is_not_open));
		}
	}

	public Item insert_item(Item anitem) {
		checkDBOpen();
		
		ContentValues cv = new ContentValues();
		
		cv.put("year", anitem.getYear());
		cv.put("name", anitem.getName());
		cv.put("section_id", anitem.getSectionId());
		cv.put("coin_id", anitem.getCoinId());
		cv.put("description", anitem.getDescription());

        // Column names put the second getPrice argument first: getPrice(1,2) goes to price2_1 and
        // getPrice(3,6) goes to price6_3, and this mapping must match in insert and update.
        cv.put("price1_1", anitem.getPrice(1,1));
        cv.put("price2_1", anitem.getPrice(1,2));
        cv.put("price3_1", anitem.getPrice(1,3));
        cv.put("price4_1", anitem.getPrice(1,4));
        cv.put("price5_1", anitem.getPrice(1,5));
        cv.put("price6_1", anitem.getPrice(1,6));

        cv.put("price1_2", anitem.getPrice(2,1));
        cv.put("price2_2", anitem.getPrice(2,2));
        cv.put("price3_2", anitem.getPrice(2,3));
        cv.put("price4_2", anitem.getPrice(2,4));
        cv.put("price5_2", anitem.getPrice(2,5));
        cv.put("price6_2", anitem.getPrice(2,6));

        cv.put("price1_3", anitem.getPrice(3,1));
        cv.put("price2_3", anitem.getPrice(3,2));
        cv.put("price3_3", anitem.getPrice(3,3));
        cv.put("price4_3", anitem.getPrice(3,4));
        cv.put("price5_3", anitem.getPrice(3,5));
        cv.put("price6_3", anitem.getPrice(3,6));

        // change_date is stored as epoch milliseconds from Date.getTime(), so getChangeDate must
        // not be null.
        cv.put("change_date", anitem.getChangeDate().getTime());
        cv.put("sort", anitem.getSort());

		// insert returns the new row id, which links the search row below and becomes the id of
		// the returned Item.
		long item_id = mDB.getWritableDatabase().insert("items", null, cv);

        cv = new ContentValues();

        cv.put("item_id", item_id);
        // Search text is the name and description lowercased and joined by one space; for example
        // "Ruble" and "Silver" give "ruble silver". Both must be non-null.
        cv.put("context", anitem.getName().toLowerCase() + " " + anitem.getDescription().toLowerCase());

        mDB.getWritableDatabase().insert("items_fts", null, cv);

		// Returns a new Item carrying the generated id rather than the argument. The price
		// arguments follow getPrice(row, column) row by row.
		return new Item(item_id, anitem.getSectionId(), anitem.getCoinId(),
                anitem.getYear(), anitem.getName(), anitem.getDescription(),
                anitem.getPrice(1,1), anitem.getPrice(1,2), anitem.getPrice(1,3),
                anitem.getPrice(1,4), anitem.getPrice(1,5), anitem.getPrice(1,6),
                anitem.getPrice(2,1), anitem.getPrice(2,2), anitem.getPrice(2,3),
                anitem.getPrice(2,4), anitem.getPrice(2,5), anitem.getPrice(2,6),
                anitem.getPrice(3,1), anitem.getPrice(3,2), anitem.getPrice(3,3),
                anitem.getPrice(3,4), anitem.getPrice(3,5), anitem.getPrice(3,6),
                anitem.getChangeDate().getTime(), anitem.getSort());

	}

	public boolean update_item(Item anitem) {
		checkDBOpen();
		ContentValues cv = new ContentValues();
		
		cv.put("year", anitem.getYear());
		cv.put("section_id", anitem.getSectionId());
		cv.put("coin_id", anitem.getCoinId());
		cv.put("name", anitem.getName());
		cv.put("description", anitem.getDescription());
        cv.put("price1_1", anitem.getPrice(1,1));
        cv.put("price2_1", anitem.getPrice(1,2));
        cv.put("price3_1", anitem.getPrice(1,3));
        cv.put("price4_1", anitem.getPrice(1,4));
        cv.put("price5_1", anitem.getPrice(1,5));
        cv.put("price6_1", anitem.getPrice(1,6));
        cv.put("price1_2", anitem.getPrice(2,1));
        cv.put("price2_2", anitem.getPrice(2,2));
        cv.put("price3_2", anitem.getPrice(2,3));
        cv.put("price4_2", anitem.getPrice(2,4));
        cv.put("price5_2", anitem.getPrice(2,5));
        cv.put("price6_2", anitem.getPrice(2,6));
        cv.put("price1_3", anitem.getPrice(3,1));
        cv.put("price2_3", anitem.getPrice(3,2));
        cv.put("price3_3", anitem.getPrice(3,3));
        cv.put("price4_3", anitem.getPrice(3,4));
        cv.put("price5_3", anitem.getPrice(3,5));
        cv.put("price6_3", anitem.getPrice(3,6));
        cv.put("change_date", anitem.getChangeDate().getTime());
        cv.put("sort", anitem.getSort());

		String whereClause = "_id = ?";
		String[] whereArgs = new String[]{ String.valueOf(anitem.getId()) };
		// Matches on the item's own _id, so section_id and coin_id may change. res is true when at
		// least one row changed.
		boolean res = (mDB.getWritableDatabase().update("items", cv, whereClause, whereArgs ) > 0);

        // The search row is rewritten only when the items row existed, so an unknown id leaves
        // items_fts untouched.
        if (res) {
            cv = new ContentValues();

            cv.put("context", anitem.getName().toLowerCase() + " " + anitem.getDescription().toLowerCase());

            // item_id in the search table is cast to a number before it is compared with the id
            // argument.
            whereClause = "CAST(item_id AS NUMERIC) = ?";
            mDB.getWritableDatabase().update("items_fts", cv, whereClause, new String[]{String.valueOf(anitem.getId())});
        }
		return res;
	}

	public Item getItemByCoin(long coin_id, long section_id) {
		checkDBOpen();
		// Only the first row is used if several match. The cursor is closed in finally even when
		// building the Item throws.
		Cursor cr = mDB.getItemByCoin(coin_id, section_id);

		try {
			if (cr.moveToFirst()) {
                return Item.getItemInstance(cr);
			} else {
				return null;
			}
		} finally {
			cr.close();
		}
	}

	public ArrayList<Item> getItems(long section_id) {
		
		checkDBOpen();
		
		// Returns an empty list, not null, when the section has no rows.
		ArrayList<Item> objects = new ArrayList<Item>();
        Cursor cr = mDB.getItems(section_id);

        try{
            while(cr.moveToNext()){
                objects.add(Item.getItemInstance(cr));
            }
		} finally {
			cr.close();
		}
		return objects;
	}

	public boolean delete_item(long coin_id, long section_id) {
		checkDBOpen();
		boolean res = false;
		FotoDS fotoDS = new FotoDS(mDB);
		// The item is found by coin and section, then deleted by its _id.
		Item item = getItemByCoin(coin_id, section_id);

		if (item != null) {
            Log.d(Config.LOG_TAG, "delete_item: coin_id=" + coin_id + ", section_id=" + section_id + ", item=" + item.getId());
			String whereClause = "_id=?";
			String[] whereArgs = new String[] { String.valueOf(item.getId()) };

			res = (mDB.getWritableDatabase().delete("items", whereClause, whereArgs)>0);
			// Photos and the search row are removed only after the items row was actually deleted.
			// Photos are keyed by the coin id, not the item id.
			if (res) {
				// Photos with type 0 belong to items and are keyed by coin_id; news photos use type 1.
				fotoDS.delete_foto(item.getCoinId(), DB.FOTO_ITEM_TYPE);

                whereClause = "CAST(item_id AS NUMERIC) = ?";
                whereArgs = new String[] { String.valueOf(item.getId()) };
                mDB.getWritableDatabase().delete("items_fts", whereClause, whereArgs);
			}
		}
		return res;
	}
	
	public boolean delete_items(long section_id) {
		checkDBOpen();
		boolean res = false;
		Item item;
		CategoryDS cDS = new CategoryDS(mDB);
		// Returns false without deleting anything when the category is not found.
		Category cat = cDS.getCategory(section_id);

		if (cat != null) {
            // Items are read by the category's section id and each one goes through delete_item,
            // which looks the item up again and removes its photos and search row.
            Cursor cr = mDB.getItems(cat.getSectionId());
            try {
                while(cr.moveToNext()){
                    item = Item.getItemInstance(cr);
                    delete_item(item.getCoinId(), item.getSectionId());
                }
                // Set to true once the loop ends, even if the section had no items or some deletes
                // returned false.
                res = true;
            } finally {
                cr.close();
            }
		}
		return res;
	}
}
