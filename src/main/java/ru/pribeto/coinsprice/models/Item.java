/*
 * Holds one priced item row: ids for the item, its section and its coin, a year, name,
 * description, sort key, an eighteen-slot price grid and a change time. Instances are built from a
 * database Cursor with a fixed column order, from the explicit constructors, or from a Parcel.
 * Prices live in a 4x7 String array indexed [quality][num], with quality 1..3 and num 1..6,
 * leaving row 0 and column 0 null. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package ru.pribeto.coinsprice.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Date;

import ru.pribeto.coinsprice.utils.DateTimeUtils;

public class Item implements Parcelable {
    static final String LOG_TAG = "coins:models:Item";

    private long id;
    private long section_id;
    private long coin_id;
    private String year;
    private String name;
    private String description;
    private long m_sort;
    /**
     * Indexed [quality][num]. The constructor fills only rows 1..3 and columns 1..6.
     */
    private String[][] price;
    /**
     * Milliseconds since the epoch, turned into a Date on each read.
     */
    private long change_date;

    /**
     * Parameter priceN_Q is stored at price[Q][N]; for example, price6_3 goes to price[3][6]. Null
     * prices become empty strings.
     */
    public Item(long item_id, long section_id, long coin_id, String year, String item_name, String description,
                String price1_1, String price2_1, String price3_1, String price4_1, String price5_1, String price6_1,
                String price1_2, String price2_2, String price3_2, String price4_2, String price5_2, String price6_2,
                String price1_3, String price2_3, String price3_3, String price4_3, String price5_3, String price6_3,
                long change_date, long sort)
    {
        id = item_id;
        this.section_id = section_id;
        this.coin_id = coin_id;
        this.year = year;
        name = item_name;
        this.description = description;
        m_sort = sort;
        price = new String[4][7];
        price[1][1] = (price1_1 == null) ? "" : price1_1;
        price[1][2] = (price2_1 == null) ? "" : price2_1;
        price[1][3] = (price3_1 == null) ? "" : price3_1;
        price[1][4] = (price4_1 == null) ? "" : price4_1;
        price[1][5] = (price5_1 == null) ? "" : price5_1;
        price[1][6] = (price6_1 == null) ? "" : price6_1;
        price[2][1] = (price1_2 == null) ? "" : price1_2;
        price[2][2] = (price2_2 == null) ? "" : price2_2;
        price[2][3] = (price3_2 == null) ? "" : price3_2;
        price[2][4] = (price4_2 == null) ? "" : price4_2;
        price[2][5] = (price5_2 == null) ? "" : price5_2;
        price[2][6] = (price6_2 == null) ? "" : price6_2;
        price[3][1] = (price1_3 == null) ? "" : price1_3;
        price[3][2] = (price2_3 == null) ? "" : price2_3;
        price[3][3] = (price3_3 == null) ? "" : price3_3;
        price[3][4] = (price4_3 == null) ? "" : price4_3;
        price[3][5] = (price5_3 == null) ? "" : price5_3;
        price[3][6] = (price6_3 == null) ? "" : price6_3;
        this.change_date = change_date;
    }

    /**
     * Creates an item whose eighteen prices are all empty strings.
     */
    public Item(long item_id, long section_id, long coin_id, String year, String item_name, String description,
                long change_date, long sort)
    {
        this(item_id, section_id, coin_id, year, item_name, description,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, change_date, sort);
    }

    public long getId()
    {
        return id;
    }

    public long getSectionId()
    {
        return section_id;
    }

    public long getCoinId()
    {
        return coin_id;
    }

    public String getYear() { return year; }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Returns a constructor-filled value only for quality 1..3 and num 1..6. Index 0 yields null,
     * and larger indexes throw ArrayIndexOutOfBoundsException.
     */
    public String getPrice(int quality, int num)
    {
        return price[quality][num];
    }

    public String getChangeDateString()
    {
        return DateTimeUtils.DateTimeToString(new Date(change_date));
    }

    public Date getChangeDate()
    {
        return new Date(change_date);
    }

    public long getSort()
    {
        return m_sort;
    }

    /**
     * Returns the live array, so edits made through it change this item.
     */
    public String[][] getPrices()
    {
        return price;
    }

    public void setYear(String y) { year = y; }

    public void setName(String n)
    {
        name = n;
    }

    public void setDescription(String d)
    {
        description = d;
    }

    /**
     * Stores p unchanged, so a null here stays null rather than becoming an empty string.
     */
    public void setPrice(int quality, int num, String p)
    {
        price[quality][num] = p;
    }

    public void setChangeDate(Date chgDate) { change_date = chgDate.getTime(); }

    public void setSort(long s) { m_sort = s; }

    /**
     * Keeps the array by reference. getPrice, dump and writeToParcel read rows 1..3 and columns
     * 1..6 from it.
     */
    public void setPrices(String[][] prices)
    {
        price = prices;
    }

    /**
     * Column order: 0 id, 1 section, 2 coin, 3 year, 4 name, 5 description, 6..11 quality 1
     * prices, 12..17 quality 2, 18..23 quality 3, 24 change date, 25 sort. So column 13 becomes
     * price[2][2].
     */
    public static Item getItemInstance(Cursor cursor)
    {
        return new Item(
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getLong(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getString(11),
                cursor.getString(12),
                cursor.getString(13),
                cursor.getString(14),
                cursor.getString(15),
                cursor.getString(16),
                cursor.getString(17),
                cursor.getString(18),
                cursor.getString(19),
                cursor.getString(20),
                cursor.getString(21),
                cursor.getString(22),
                cursor.getString(23),
                cursor.getLong(24),
                cursor.getLong(25));
    }

    public void dump()
    {
        Log.d(LOG_TAG, "Item: id = " + id);
        Log.d(LOG_TAG, "Item: section_id = " + section_id);
        Log.d(LOG_TAG, "Item: coin_id = " + coin_id);
        Log.d(LOG_TAG, "Item: name = " + name);
        // Labels follow the constructor's priceN_Q naming, with n the column and q the row.
        for (int q = 1; q <= 3; q++)
            for (int n = 1; n <= 6; n++)
                Log.d(LOG_TAG, "Item: price" + n + "_" + q + " = " + price[q][n]);
        Log.d(LOG_TAG, "Item: change_date = " + getChangeDateString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor. Each price row is written as all 7 elements, index
     * 0 included.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeLong(section_id);
        parcel.writeLong(coin_id);
        parcel.writeString(year);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeStringArray(price[1]);
        parcel.writeStringArray(price[2]);
        parcel.writeStringArray(price[3]);
        parcel.writeLong(change_date);
        parcel.writeLong(m_sort);
    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * Reads back in writeToParcel's order. readStringArray fills each preallocated row, whose
     * length 7 matches what was written.
     */
    private Item(Parcel parcel)
    {
        id =parcel.readLong();
        section_id = parcel.readLong();
        coin_id = parcel.readLong();
        year = parcel.readString();
        name = parcel.readString();
        description = parcel.readString();
        price = new String[4][7];
        parcel.readStringArray(price[1]);
        parcel.readStringArray(price[2]);
        parcel.readStringArray(price[3]);
        change_date = parcel.readLong();
        m_sort = parcel.readLong();
    }
}
