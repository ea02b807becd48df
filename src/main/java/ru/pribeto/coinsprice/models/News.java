/*
 * Holds one news entry: its id, publication and change times in epoch milliseconds, a title, a
 * description, the section and coin ids it refers to, an image count, a type and a list of image
 * URLs. Entries come from a database Cursor, from partial constructors that set only the id (and
 * the type), or from a Parcel. Image URLs are collected through addImgURL, which also raises the
 * count. The Parcel carries every field except the URL list.
 */
package ru.pribeto.coinsprice.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import ru.pribeto.coinsprice.utils.DateTimeUtils;

public class News implements Parcelable {
    static final String LOG_TAG = "coins:models:News";

    private long mID;
    private long mSectionID;
    private long mCoinID;
    private long mPubDate;
    private long mChgDate;
    private String mTitle;
    private String mDesc;
    private int mImgCnt;
    private long mType;
    /**
     * Created empty for every constructor, including the Parcel one, so getImgURLs never returns
     * null.
     */
    private ArrayList<String> mImgURLs = new ArrayList<>();

    public News(long news_id, long pub_date, long chg_date, String title, String desc, long section_id, long coin_id, int img_cnt, long type)
    {
        mID = news_id;
        mChgDate = chg_date;
        mPubDate = pub_date;
        mTitle = title;
        mDesc = desc;
        mSectionID = section_id;
        mCoinID = coin_id;
        mImgCnt = img_cnt;
        mType = type;
    }

    /**
     * Sets only the id. The other numbers stay 0 and the strings stay null until their setters
     * run.
     */
    public News(long news_id)
    {
        mID = news_id;
    }

    public News(long news_id, long type)
    {
        mID = news_id;
        mType = type;
    }

    /**
     * Reads in writeToParcel's order, which puts the change date before the publication date. The
     * URL list stays empty, while mImgCnt keeps the written count.
     */
    private News(Parcel parcel)
    {
        mID = parcel.readLong();
        mChgDate = parcel.readLong();
        mPubDate = parcel.readLong();
        mTitle = parcel.readString();
        mDesc = parcel.readString();
        mSectionID = parcel.readLong();
        mCoinID = parcel.readLong();
        mImgCnt = parcel.readInt();
        mType = parcel.readLong();
    }

    /**
     * Column 1 is the publication date and column 2 the change date. Column 8 is read as an int
     * and widened to the long type field.
     */
    public static final News getNewsInstance(Cursor cr) {
        long _id = cr.getLong(0);
        long pubDate = cr.getLong(1);
        long dtChgDate = cr.getLong(2);
        String title = cr.getString(3);
        String desc = cr.getString(4);
        long section_id = cr.getLong(5);
        long coin_id = cr.getLong(6);
        int imgcnt = cr.getInt(7);
        int type = cr.getInt(8);

        return new News(_id, pubDate, dtChgDate, title, desc, section_id, coin_id, imgcnt, type);
    }

    public void setChgDate(long chg_date) { mChgDate = chg_date; }

    public void setPubDate(long pub_date) { mPubDate = pub_date; }

    public void setTitle(String title) { mTitle = title; }

    public void setDesc(String desc) { mDesc = desc; }

    public void setImgCnt(int imgcnt) { mImgCnt = imgcnt; }

    /**
     * Adds to whatever count was already set. An entry built with img_cnt 2 reaches 4 after two
     * calls.
     */
    public void addImgURL(String url) {
        mImgURLs.add(url);
        mImgCnt++;
    }

    public long getId() {
        return mID;
    }

    public long getSectionId() { return mSectionID; }

    public void setSectionId(long section_id) { mSectionID = section_id; }

    public long getCoinId() { return mCoinID; }

    public void setCoinID(long coin_id) { mCoinID = coin_id; }

    public long getImgCnt() { return mImgCnt; }

    public String getChgDateString()
    {
        return DateTimeUtils.DateTimeToString(new Date(mChgDate));
    }

    public Date getChgDate()
    {
        return new Date(mChgDate);
    }

    public String getPubDateString()
    {
        return DateTimeUtils.DateTimeToString(new Date(mPubDate));
    }

    public Date getPubDate()
    {
        return new Date(mPubDate);
    }

    public String getTitle() { return mTitle; }

    public String getDesc() { return mDesc; }

    public long getType() { return mType; }

    /**
     * Returns the live list; adding to it directly does not change mImgCnt.
     */
    public ArrayList<String> getImgURLs() { return mImgURLs; }

    public void dump() {
        Log.d(LOG_TAG, "News: id = " + String.valueOf(mID));
        Log.d(LOG_TAG, "News: pubDate = " + mPubDate);
        Log.d(LOG_TAG, "News: pubDate H = " + getPubDateString());
        Log.d(LOG_TAG, "News: chgDate = " + mChgDate);
        Log.d(LOG_TAG, "News: chgDate H = " + getChgDateString());
        Log.d(LOG_TAG, "News: title = " + mTitle);
        Log.d(LOG_TAG, "News: Desc = " + mDesc);
        Log.d(LOG_TAG, "News: section_id = " + String.valueOf(mSectionID));
        Log.d(LOG_TAG, "News: coin_id = " + String.valueOf(mCoinID));
        Log.d(LOG_TAG, "News: ImgCnt = " + mImgCnt);
        Log.d(LOG_TAG, "News: type = " + mType);
        for (int i = 0; i < mImgURLs.size(); i++) {
            String imgURL = mImgURLs.get(i);
            Log.d(LOG_TAG, "News: img = " + imgURL);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor, change date first, then publication
     * date.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(mID);
        parcel.writeLong(mChgDate);
        parcel.writeLong(mPubDate);
        parcel.writeString(mTitle);
        parcel.writeString(mDesc);
        parcel.writeLong(mSectionID);
        parcel.writeLong(mCoinID);
        parcel.writeInt(mImgCnt);
        parcel.writeLong(mType);
    }

    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };

}
