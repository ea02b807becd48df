/*
 * Holds one photo record: its own id, the id and type of the item it belongs to, a URL and a
 * description. It passes between Android components as a Parcelable, with writeToParcel and the
 * private Parcel constructor as the two halves of that round trip.
 */
package ru.pribeto.coinsprice.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Foto implements Parcelable {
    static final String LOG_TAG = "coins:models:Foto";

    private long m_id;
    private long m_item_id;
    private long mItemType;
    private String m_url;
    private String m_description;

    public Foto(long m_id, long m_item_id, long item_type, String m_url, String m_description) {
        this.m_id = m_id;
        this.m_item_id = m_item_id;
        mItemType = item_type;
        this.m_url = m_url;
        this.m_description = m_description;
    }

    public long getId()
    {
        return m_id;
    }

    public long getItemId()
    {
        return m_item_id;
    }

    public long getItemType() { return mItemType; }

    public String getUrl() { return m_url; }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String d)
    {
        m_description = d;
    }

    public void setItemId(long item_id) { m_item_id = item_id; }

    public void setItemType(long type) { mItemType = type; }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor: id, item id, item type, URL,
     * description.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(m_id);
        parcel.writeLong(m_item_id);
        parcel.writeLong(mItemType);
        parcel.writeString(m_url);
        parcel.writeString(m_description);
    }

    public static final Creator<Foto> CREATOR = new Creator<Foto>() {
        @Override
        public Foto createFromParcel(Parcel source) {
            return new Foto(source);
        }

        @Override
        public Foto[] newArray(int size) {
            return new Foto[size];
        }
    };

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them.
     */
    private Foto(Parcel parcel) {
        m_id = parcel.readLong();
        m_item_id = parcel.readLong();
        mItemType = parcel.readLong();
        m_url = parcel.readString();
        m_description = parcel.readString();
    }

}
