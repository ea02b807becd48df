/*
 * Reads and writes rows of the categories table through the shared DB helper and turns them into
 * Category objects. Every public method first calls checkDBOpen, so a missing DB fails with an
 * Error. Writes spread each category's 3-by-6 price grid over eighteen columns. Reads go through
 * DB cursor queries and Category.getCategoryInstance. The parent_id value links a category to its
 * parent, and getCategoryFullName and hasChildren follow that link.
 */
package ru.pribeto.coinsprice.DS;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import ru.pribeto.coinsprice.DB;
import ru.pribeto.coinsprice.R;
import ru.pribeto.coinsprice.UILApplication;
import ru.pribeto.coinsprice.models.Category;

public class CategoryDS {
    private static final String LOG_TAG = "coins:CategoryDS";

    private DB mDB;

    public CategoryDS(DB db) {
        mDB = db;
    }

    /**
     * Throws java.lang.Error rather than an Exception, so a catch of Exception will not stop it;
     * the message comes from the db_is_not_open string resource via the application context.
     */
    public void checkDBOpen() throws Error {
        if (mDB == null) {
            Log.e(LOG_TAG, "DB is not opened");
            throw new Error(UILApplication.getContext().getString(R.string.db_is_not_open));
        }
    }

    /**
     * Columns are named priceN_Q, with N the price slot (1 to 6) and Q the quality (1 to 3), so
     * price2_1 takes getPrice(1, 2). Returns a new Category carrying the id from the insert; the
     * argument itself is left as it was.
     */
    public Category insert_category(Category cat) {
        checkDBOpen();

        ContentValues values = new ContentValues();
        values.put("section_id", cat.getSectionId());
        values.put("name", cat.getName());
        values.put("description", cat.getDescription());
        values.put("parent_id", cat.getParentId());
        values.put("price1_1", cat.getPrice(1, 1));
        values.put("price2_1", cat.getPrice(1, 2));
        values.put("price3_1", cat.getPrice(1, 3));
        values.put("price4_1", cat.getPrice(1, 4));
        values.put("price5_1", cat.getPrice(1, 5));
        values.put("price6_1", cat.getPrice(1, 6));
        values.put("price1_2", cat.getPrice(2, 1));
        values.put("price2_2", cat.getPrice(2, 2));
        values.put("price3_2", cat.getPrice(2, 3));
        values.put("price4_2", cat.getPrice(2, 4));
        values.put("price5_2", cat.getPrice(2, 5));
        values.put("price6_2", cat.getPrice(2, 6));
        values.put("price1_3", cat.getPrice(3, 1));
        values.put("price2_3", cat.getPrice(3, 2));
        values.put("price3_3", cat.getPrice(3, 3));
        values.put("price4_3", cat.getPrice(3, 4));
        values.put("price5_3", cat.getPrice(3, 5));
        values.put("price6_3", cat.getPrice(3, 6));
        values.put("change_date", cat.getChangeDate().getTime());
        values.put("sort", cat.getSort());
        long id = mDB.getWritableDatabase().insert("categories", null, values);

        return new Category(id, cat.getSectionId(), cat.getName(), cat.getDescription(), cat.getParentId(),
                cat.getPrice(1, 1), cat.getPrice(1, 2), cat.getPrice(1, 3), cat.getPrice(1, 4), cat.getPrice(1, 5), cat.getPrice(1, 6),
                cat.getPrice(2, 1), cat.getPrice(2, 2), cat.getPrice(2, 3), cat.getPrice(2, 4), cat.getPrice(2, 5), cat.getPrice(2, 6),
                cat.getPrice(3, 1), cat.getPrice(3, 2), cat.getPrice(3, 3), cat.getPrice(3, 4), cat.getPrice(3, 5), cat.getPrice(3, 6),
                cat.getChangeDate().getTime(), cat.getSort()
        );
    }


    /**
     * Uses the same column mapping as insert_category, but rows are matched on section_id, so
     * every row with that section_id is overwritten; true when at least one row changed.
     */
    public boolean update_category(Category cat) {
        checkDBOpen();

        ContentValues values = new ContentValues();
        values.put("section_id", cat.getSectionId());
        values.put("name", cat.getName());
        values.put("description", cat.getDescription());
        values.put("parent_id", cat.getParentId());
        values.put("price1_1", cat.getPrice(1, 1));
        values.put("price2_1", cat.getPrice(1, 2));
        values.put("price3_1", cat.getPrice(1, 3));
        values.put("price4_1", cat.getPrice(1, 4));
        values.put("price5_1", cat.getPrice(1, 5));
        values.put("price6_1", cat.getPrice(1, 6));
        values.put("price1_2", cat.getPrice(2, 1));
        values.put("price2_2", cat.getPrice(2, 2));
        values.put("price3_2", cat.getPrice(2, 3));
        values.put("price4_2", cat.getPrice(2, 4));
        values.put("price5_2", cat.getPrice(2, 5));
        values.put("price6_2", cat.getPrice(2, 6));
        values.put("price1_3", cat.getPrice(3, 1));
        values.put("price2_3", cat.getPrice(3, 2));
        values.put("price3_3", cat.getPrice(3, 3));
        values.put("price4_3", cat.getPrice(3, 4));
        values.put("price5_3", cat.getPrice(3, 5));
        values.put("price6_3", cat.getPrice(3, 6));
        values.put("change_date", cat.getChangeDate().getTime());
        values.put("sort", cat.getSort());
        int rows = mDB.getWritableDatabase().update("categories", values, "section_id=?",
                new String[]{String.valueOf(cat.getSectionId())});
        return (rows > 0);
    }


    /**
     * Builds the path from the root down, joined by ": ", with one getCategory query per level. A
     * category with parent_id 0 gives just its name. Example: root "A", its child "B" and B's
     * child "C" give "A: B: C" for C.
     */
    public String getCategoryFullName(Category cat) {
        checkDBOpen();

        String name;
        if (cat.getParentId() == 0) {
            name = cat.getName();
        } else {
            Category parent = getCategory(cat.getParentId());
            name = getCategoryFullName(parent) + ": " + cat.getName();
        }
        return name;
    }

    /**
     * Returns the first row of the lookup as a Category, or null when the cursor is empty; the
     * cursor is closed in both cases.
     */
    public Category getCategory(long section_id) {
        checkDBOpen();

        Cursor c = mDB.getCategory(section_id);
        Category cat = null;
        if (c.moveToFirst()) {
            cat = Category.getCategoryInstance(c);
        }
        c.close();

        return cat;
    }

    /**
     * parent_id 0 selects DB's no-argument getCategories query, any other value the query for that
     * parent. The cursor is closed in finally even if building a Category throws; an empty cursor
     * gives an empty list.
     */
    public ArrayList<Category> getCategories(long parent_id) {
        checkDBOpen();

        ArrayList<Category> objects = new ArrayList<Category>();
        Cursor c;
        if (parent_id == 0) {
            c = mDB.getCategories();
        } else {
            c = mDB.getCategories(parent_id);
        }
        try {
            while (c.moveToNext()) {
                objects.add( Category.getCategoryInstance(c) );
            }
        } finally {
            c.close();
        }

        return objects;
    }

    /**
     * Queries categories by this category's section_id and returns true as soon as the cursor
     * yields one row.
     */
    public boolean hasChildren(Category cat) {
        checkDBOpen();

        boolean result;
        Cursor c = mDB.getCategories(cat.getSectionId());
        if (c.moveToNext()) {
            result = true;
        } else {
            result = false;
        }
        c.close();
        return result;
    }


    /**
     * Deletes the section's items through ItemDS first and ignores that result; the return value
     * only tells whether a category row with this section_id was removed.
     */
    public boolean delete_category(Category cat) {
        checkDBOpen();

        ItemDS itemDS = new ItemDS(mDB);
        itemDS.delete_items(cat.getSectionId());

        int rows = mDB.getWritableDatabase().delete("categories", "section_id=?",
                new String[]{String.valueOf(cat.getSectionId())});
        return (rows > 0);
    }

}
