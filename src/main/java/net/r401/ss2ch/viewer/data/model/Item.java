/*
 * Represents one row of a list, filled either from web JSON or from a Base header, and carries a
 * Style that BIConverter fills with display text. The Parcel constructor reads back exactly what
 * writeToParcel writes, in the same fixed order. Every field except style is written, with the
 * type sent as its key string and read sent as an int.
 */
package net.r401.ss2ch.viewer.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Item implements Parcelable {
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
    public Integer itemId = 0;
    public String title = "";
    public Long date = 0L;
    /**
     * The default ARCHIVES is a different constant from ARCHIVE, and BIConverter styles the two
     * differently.
     */
    public ListType type = ListType.ARCHIVES;
    public Integer siteId = 0;
    public String siteName = "";
    public Integer tagId = 0;
    public String tagName = "";
    public String hash = "";
    public Integer authorId = 0;
    public String authorName = "";
    public String userId = "";
    public String cssText = "";
    public String url = "";
    /**
     * Set to the creation time; neither converter changes it.
     */
    public Long updatedAt = System.currentTimeMillis();
    public String layout = "col2";
    public String viewMode = "d";
    public Integer page = 1;
    public String filter = "";
    public Integer mark = 0;
    public Boolean read = false;
    public Integer line = 0;
    /**
     * Style is not written to the parcel, so an unparcelled Item holds empty strings here until a
     * BIConverter style method runs.
     */
    public Style style = new Style();

    /**
     * Must read in the order writeToParcel writes. Here filter comes before page, which differs
     * from the field declarations, and both sides keep that order.
     */
    protected Item(Parcel in) {
        this.itemId = in.readInt();
        this.title = in.readString();
        this.date = in.readLong();
        this.type = ListType.fromKey(in.readString());
        this.siteId = in.readInt();
        this.siteName = in.readString();
        this.tagId = in.readInt();
        this.tagName = in.readString();
        this.hash = in.readString();
        this.authorId = in.readInt();
        this.authorName = in.readString();
        this.userId = in.readString();
        this.cssText = in.readString();
        this.url = in.readString();
        this.updatedAt = in.readLong();
        this.layout = in.readString();
        this.viewMode = in.readString();
        this.filter = in.readString();
        this.page = in.readInt();
        this.mark = in.readInt();
        // read travels as an int: 1 is true, anything else false.
        this.read = in.readInt() == 1;
        this.line = in.readInt();
    }

    public Item(ListType type) {
        this.type = type;
    }

    public Item() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.itemId);
        dest.writeString(this.title);
        dest.writeLong(this.date);
        dest.writeString(this.type.getKey());
        dest.writeInt(this.siteId);
        dest.writeString(this.siteName);
        dest.writeInt(this.tagId);
        dest.writeString(this.tagName);
        dest.writeString(this.hash);
        dest.writeInt(this.authorId);
        dest.writeString(this.authorName);
        dest.writeString(this.userId);
        dest.writeString(this.cssText);
        dest.writeString(this.url);
        dest.writeLong(this.updatedAt);
        dest.writeString(this.layout);
        dest.writeString(this.viewMode);
        dest.writeString(this.filter);
        dest.writeInt(this.page);
        dest.writeInt(this.mark);
        dest.writeInt(this.read ? 1 : 0);
        dest.writeInt(this.line);
    }
}
