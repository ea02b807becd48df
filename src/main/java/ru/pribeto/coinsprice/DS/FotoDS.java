/*
 * Writes rows of the fotos table, which tie a url and description to an item by item_id and
 * item_type, through the shared DB helper. The constructor and every method check that a DB was
 * given and throw an Error otherwise.
 */
package ru.pribeto.coinsprice.DS;

import android.content.ContentValues;
import android.util.Log;

import ru.pribeto.coinsprice.DB;
import ru.pribeto.coinsprice.R;
import ru.pribeto.coinsprice.UILApplication;
import ru.pribeto.coinsprice.models.Foto;

public class FotoDS {
    private static final String LOG_TAG = "coins:FotoDS";

    private DB mDB;

    public FotoDS(DB db) {
        mDB = db;
        checkDBOpen();
    }

    public void checkDBOpen() throws Error {
        if (mDB == null) {
            Log.e(LOG_TAG, "DB is not opened");
            throw new Error(UILApplication.getContext().getString(R.string.db_is_not_open));
        }
    }


    /**
     * Matches the row on its _id; true when at least one row changed.
     */
    public boolean update_foto(Foto foto) {
        checkDBOpen();

        ContentValues values = new ContentValues();
        values.put("item_id", foto.getItemId());
        values.put("item_type", foto.getItemType());
        values.put("url", foto.getUrl());
        values.put("description", foto.getDescription());
        int rows = mDB.getWritableDatabase().update("fotos", values, "_id = ?",
                new String[] { String.valueOf(foto.getId()) });
        return (rows > 0);
    }

    /**
     * Returns a new Foto holding the id produced by the insert plus the passed fields.
     */
    public Foto insert_foto(Foto foto) {
        checkDBOpen();

        ContentValues values = new ContentValues();
        values.put("item_id", foto.getItemId());
        values.put("item_type", foto.getItemType());
        values.put("url", foto.getUrl());
        values.put("description", foto.getDescription());
        long id = mDB.getWritableDatabase().insert("fotos", null, values);

        return new Foto(id, foto.getItemId(), foto.getItemType(), foto.getUrl(), foto.getDescription());
    }

    /**
     * Removes every foto for the item_id and item_type pair, not a single one; true when any row
     * was deleted.
     */
    public boolean delete_foto(long item_id, long item_type) {
        checkDBOpen();

        String selection = "item_id = ? AND item_type = ?";
        String[] selectionArgs = { String.valueOf(item_id), String.valueOf(item_type) };
        int rows = mDB.getWritableDatabase().delete("fotos", selection, selectionArgs);
        return (rows > 0);
    }


}
