/*
 * Holds one priced category row: ids, a name and description, a parent link, an eighteen-slot
 * price grid, a change time and a sort key. Instances are built from a database Cursor whose
 * columns follow a fixed order (starting at column 0 or at column 26), from the explicit
 * constructors, or from a Parcel. Prices sit in a 4x7 String array indexed [quality][num], with
 * quality 1..3 and num 1..6; row 0 and column 0 stay null. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package ru.pribeto.coinsprice.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Date;

import ru.pribeto.coinsprice.utils.DateTimeUtils;

public class Category implements Parcelable {
    static final String LOG_TAG = "coins:models:Category";

    private long id;
    private long section_id;
    private String name;
    private String description;
    private long parent_id;
    /**
     * Indexed [quality][num]. The constructor fills only quality 1..3 and num 1..6, so price[0][*]
     * and price[q][0] remain null.
     */
    private String[][] price;
    /**
     * Milliseconds since the epoch, as java.util.Date takes them.
     */
    private long change_date;
    private long sort;

    /**
     * Parameter priceN_Q is stored at price[Q][N]; for example, price4_2 goes to price[2][4]. Any
     * null price becomes an empty string, so isShowQuality can call isEmpty on every filled slot.
     */
    public Category(long cat_id, long section_id, String cat_name, String description, long parent_id,
                    String price1_1, String price2_1, String price3_1, String price4_1, String price5_1, String price6_1,
                    String price1_2, String price2_2, String price3_2, String price4_2, String price5_2, String price6_2,
                    String price1_3, String price2_3, String price3_3, String price4_3, String price5_3, String price6_3,
                    long change_date, long sort)
    {
        id = cat_id;
        this.section_id = section_id;
        name = cat_name;
        this.description = description;
        this.parent_id = parent_id;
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
        this.sort = sort;
    }

    /**
     * Builds a category with no prices: the main constructor turns all eighteen null slots into
     * empty strings.
     */
    public Category(long cat_id, long section_id, String cat_name, String description, long parent_id, long change_date, long sort)
    {
        this(cat_id, section_id, cat_name, description, parent_id, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, change_date, sort);
    }

    public long getSectionId()
    {
        return section_id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public long getParentId()
    {
        return parent_id;
    }

    /**
     * Returns a constructor-filled value only for quality 1..3 and num 1..6. Index 0 returns null,
     * and indexes past 3 or 6 throw ArrayIndexOutOfBoundsException.
     */
    public String getPrice(int quality, int num)
    {
        return price[quality][num];
    }

    /**
     * Formats change_date through DateTimeUtils, building a fresh Date on each call.
     */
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
        return sort;
    }

    public void setSort(long s) { sort = s; }

    /**
     * Stores the epoch milliseconds of chgDate, which must not be null.
     */
    public void setChangeDate(Date chgDate) { change_date = chgDate.getTime(); }

    public void setParentId(long id)
    {
        parent_id = id;
    }

    public void setName(String n)
    {
        name = n;
    }

    public void setDescription(String d)
    {
        description = d;
    }

    /**
     * Writes straight into the grid. A null p is stored as is, unlike in the constructor.
     */
    public void setPrice(int quality, int num, String p)
    {
        price[quality][num] = p;
    }

    /**
     * Returns the live array, so edits made through it change this category.
     */
    public String[][] getPrices()
    {
        return price;
    }

    /**
     * Keeps the given array by reference. getPrice, isShowQuality and writeToParcel index rows
     * 1..3 and columns up to 6, so the array needs at least that shape.
     */
    public void setPrices(String[][] prices)
    {
        price = prices;
    }

    /**
     * True when any of the six prices for this quality is non-empty. For example, a row where only
     * price[2][5] is "100" is shown. Column 0 is not checked.
     */
    public boolean isShowQuality(int quality)
    {
        return !price[quality][1].isEmpty() ||
                !price[quality][2].isEmpty() ||
                !price[quality][3].isEmpty() ||
                !price[quality][4].isEmpty() ||
                !price[quality][5].isEmpty() ||
                !price[quality][6].isEmpty();
    }

    /**
     * Reads columns 0..24 in order: id, section, name, description, parent, then eighteen prices
     * (columns 5..10 for quality 1, 11..16 for quality 2, 17..22 for quality 3), then change date
     * and sort. Column 12, for instance, becomes price[2][2].
     */
    public static Category getCategoryInstance(Cursor cursor)
    {
        return new Category(
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getLong(4),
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
                cursor.getLong(23),
                cursor.getLong(24));
    }

    /**
     * Uses the same layout as getCategoryInstance shifted by 26: column 26+k is read where
     * getCategoryInstance reads column k. So column 28 is the name and column 50 the sort.
     */
    public static Category getCategoryInstanceSearch(Cursor cursor)
    {
        return new Category(
                cursor.getLong(26),
                cursor.getLong(27),
                cursor.getString(28),
                cursor.getString(29),
                cursor.getLong(30),
                cursor.getString(31),
                cursor.getString(32),
                cursor.getString(33),
                cursor.getString(34),
                cursor.getString(35),
                cursor.getString(36),
                cursor.getString(37),
                cursor.getString(38),
                cursor.getString(39),
                cursor.getString(40),
                cursor.getString(41),
                cursor.getString(42),
                cursor.getString(43),
                cursor.getString(44),
                cursor.getString(45),
                cursor.getString(46),
                cursor.getString(47),
                cursor.getString(48),
                cursor.getLong(49),
                cursor.getLong(50));
    }

    /**
     * Logs prices under the same priceN_Q labels the constructor uses, with n the column and q the
     * row.
     */
    public void dump()
    {
        Log.d(LOG_TAG, "Category: section_id = " + section_id);
        Log.d(LOG_TAG, "Category: name = " + name);
        Log.d(LOG_TAG, "Category: parent_id = " + parent_id);
        for (int q = 1; q <= 3; q++)
            for (int n = 1; n <= 6; n++)
                Log.d(LOG_TAG, "Category: price" + n + "_" + q + " = " + price[q][n]);
        Log.d(LOG_TAG, "Category: change_date = " + getChangeDateString());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor. Each price row is written as a full
     * 7-element array, including the null at index 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeLong(section_id);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeLong(parent_id);
        parcel.writeStringArray(price[1]);
        parcel.writeStringArray(price[2]);
        parcel.writeStringArray(price[3]);
        parcel.writeLong(change_date);
        parcel.writeLong(sort);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them. readStringArray fills the supplied row
     * in place, which works because each row has length 7, the same length that was written.
     */
    private Category(Parcel parcel)
    {
        id =parcel.readLong();
        section_id = parcel.readLong();
        name = parcel.readString();
        description = parcel.readString();
        parent_id = parcel.readLong();
        price = new String[4][7];
        parcel.readStringArray(price[1]);
        parcel.readStringArray(price[2]);
        parcel.readStringArray(price[3]);
        change_date = parcel.readLong();
        sort = parcel.readLong();
    }
}
