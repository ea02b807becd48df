/*
 * Reads and writes rows in the news table and keeps each news entry's image URLs as photo rows of
 * the news photo type through FotoDS. Unlike items, news rows keep the id given by the caller.
 * Inserts add one photo per URL, and updates drop that news entry's photos and add them again from
 * the current list. Deletes remove photos only when the news row was removed. The getters query
 * through DB.getNews and turn the first row, or every row, into News objects, returning null or an
 * empty list when nothing matches.
 */
package ru.pribeto.coinsprice.DS;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import ru.pribeto.coinsprice.DB;
import ru.pribeto.coinsprice.R;
import ru.pribeto.coinsprice.UILApplication;
import ru.pribeto.coinsprice.models.Foto;
import ru.pribeto.coinsprice.models.News;

public class NewsDS {

	private final static String LOG_TAG = "coins:NewsDS";
	private DB mDB;

	public NewsDS(DB aDB) {
		mDB = aDB;
		checkDBOpen();
	}

	public void checkDBOpen() throws Error {
		if (mDB == null) {
			Log.e(LOG_TAG, "DB is not opened");
			throw new Error(UILApplication.getContext().getResources()
					.getString(R.string.db_is_not_open));
		}
	}
	
	public News insert_news(News aNews) {
		checkDBOpen();
		
		Log.d(LOG_TAG, "NewsDS insert news");
		
		ContentValues cv = new ContentValues();
		// The caller's id is written as _id, and the same id is used as item_id for this entry's
		// photos.
		cv.put("_id", aNews.getId());
		cv.put("pubDate", aNews.getPubDate().getTime());
		cv.put("chgDate", aNews.getChgDate().getTime());
		cv.put("title", aNews.getTitle());
		cv.put("desc", aNews.getDesc());
		cv.put("section_id", aNews.getSectionId());
		cv.put("coin_id", aNews.getCoinId());
		cv.put("imgs", aNews.getImgCnt());
		cv.put("type", aNews.getType());

		mDB.getWritableDatabase().insert("news", null, cv);
		FotoDS fds = new FotoDS(mDB);
		// Store images in db
		for (String str : aNews.getImgURLs()) {
			// Each photo row gets 0 as its own id and null as its last field. getImgURLs must not
			// be null.
			fds.insert_foto(new Foto(0, aNews.getId(), DB.FOTO_NEWS_TYPE, str, null));
		}
		// Returns the argument itself, not a row read back from the table.
		return aNews;
	}

	public boolean delete_news(News aNews) {
        String whereClause;
        String[] whereArgs;
		checkDBOpen();
		FotoDS fotoDS = new FotoDS(mDB);
		whereClause = "_id=?";
		whereArgs = new String[] { String.valueOf(aNews.getId()) };
		boolean res = (mDB.getWritableDatabase().delete("news",
						whereClause, whereArgs) > 0);
		// Photo rows are kept when no news row matched the id.
		if (res)
			fotoDS.delete_foto(aNews.getId(), DB.FOTO_NEWS_TYPE);
		return res;
	}

	public int update_news(News aNews) {
        String whereClause;
        String[] whereArgs;
		ContentValues cv;
		Log.e(LOG_TAG, "NewsDS update_news");
		checkDBOpen();
		cv = new ContentValues();
		cv.put("pubDate", aNews.getPubDate().getTime());
		cv.put("chgDate", aNews.getChgDate().getTime());
		cv.put("title", aNews.getTitle());
		cv.put("desc", aNews.getDesc());
		cv.put("section_id", aNews.getSectionId());
		cv.put("coin_id", aNews.getCoinId());
		cv.put("imgs", aNews.getImgCnt());
		cv.put("type", aNews.getType());

		whereClause = "_id=?";
		whereArgs = new String[] { Long.toString(aNews.getId()) };
		int cnt = mDB.getWritableDatabase().update("news", cv, whereClause, whereArgs);

		// Store images
        whereClause = "item_id=? and item_type=?";
        whereArgs = new String[]{ String.valueOf(aNews.getId()), String.valueOf(DB.FOTO_NEWS_TYPE)};
		// The delete matches both the id and the news photo type, so item photos that share the
		// same number as item_id are left alone.
		mDB.getWritableDatabase().delete(	"fotos", whereClause, whereArgs);

		FotoDS fds = new FotoDS(mDB);
		for (String str : aNews.getImgURLs()) {
			fds.insert_foto(new Foto(0, aNews.getId(), DB.FOTO_NEWS_TYPE, str, null));
		}
		return cnt;
	}

	public News getLastChangedNews() {
		Cursor cr;
		News res = null;
		Log.d(LOG_TAG, "NewsDS getLastChangedNews");
		checkDBOpen();
		// Takes the newest row by chgDate across every type, and limit "1" keeps a single row.
		// Returns null when the table is empty.
		cr = mDB.getNews(null, null, "chgDate DESC", "1");
		if (cr.moveToFirst())
			res = News.getNewsInstance(cr);
		cr.close();
		return res;
	}

	public News getLastPublicNews() {
		Cursor cr;
		News res = null;
		Log.d(LOG_TAG, "NewsDS getLastPublicNews");
		checkDBOpen();
		// Only common-type news are considered, and the newest by pubDate is returned.
		cr = mDB.getNews("type=?", new String[] { String.valueOf(DB.NEWS_COMMON_TYPE) },
				"pubDate DESC", "1");
		if (cr.moveToFirst()) {
            res = News.getNewsInstance(cr);
        }
		cr.close();
		return res;
	}
	
	public News getLastPublicDealerNews() {
		Cursor cr;
		News res = null;
		Log.d(LOG_TAG, "NewsDS getLastPublicDealerNews");
		checkDBOpen();
		// Works like getLastPublicNews but for dealer-type news.
		cr = mDB.getNews("type=?", new String[] { String.valueOf(DB.NEWS_DEALER_TYPE) },
				 "pubDate DESC", "1");
		if (cr.moveToFirst()) {
            res = News.getNewsInstance(cr);
        }
		cr.close();
		return res;
	}

	public News getNews(long news_id) {
		Cursor cr;
		News res = null;
		checkDBOpen();
		// Looks the entry up by primary key and returns null when it is absent.
		cr = mDB.getNews("_id=?", new String[] { String.valueOf(news_id) },
                null, null);

		if (cr.moveToFirst())
			res = News.getNewsInstance(cr);
		cr.close();
		return res;
	}

	public ArrayList<News> getNews(int limit, long type) {
        checkDBOpen();
        String slimit = "";
        // A limit of 0 or below passes an empty limit string. For example, limit 10 passes "10".
        if (limit > 0) { slimit = String.valueOf(limit); }
        ArrayList<News> objects = new ArrayList<News>();
        // Filters on the given type and orders by newest pubDate first. The cursor is closed in
        // finally.
        Cursor cr = mDB.getNews("type=?", new String[] { String.valueOf(type) },
                "pubDate DESC", slimit);
        try{
            while(cr.moveToNext()){
                objects.add(News.getNewsInstance(cr));
            }
        } finally {
            cr.close();
        }
        return objects;
    }
}
