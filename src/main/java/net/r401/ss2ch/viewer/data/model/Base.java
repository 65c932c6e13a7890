/*
 * Holds the header of one list: its id, name, type, paging, the view settings layout, viewMode and
 * filter, and also mark, position and limit. As a Parcelable it writes each field in a fixed
 * order, sending the type as its string key. copy builds an equal Base through the full
 * constructor.
 */
package net.r401.ss2ch.viewer.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Base implements Parcelable {
    public static final Parcelable.Creator<Base> CREATOR = new Parcelable.Creator<Base>() {
        @Override
        public Base createFromParcel(Parcel source) {
            return new Base(source);
        }

        @Override
        public Base[] newArray(int size) {
            return new Base[size];
        }
    };
    public Integer listId = 0;
    public String name = "";
    /**
     * Defaults to the moment of construction, unlike Item.date, which defaults to 0.
     */
    public Long date = System.currentTimeMillis();
    public ListType type = ListType.ARCHIVES;
    public String layout = "col2";
    public String viewMode = "d";
    public Integer page = 1;
    public Integer pageCount = 1;
    public String filter = "";
    public Integer mark = 0;
    /**
     * JIConverter stores the status code passed to its converters here, on a fresh header.
     */
    public Integer position = 0;
    public Integer limit = 0;

    public Base() {
    }

    /**
     * Takes type as its string key; a key that matches no ListType becomes NULL.
     */
    public Base(int listId, String name, long date, String type, String layout, String viewMode, int page, int pageCount, String filter, int mark, int position, int limit) {
        this.listId = listId;
        this.name = name;
        this.date = date;
        this.type = ListType.fromKey(type);
        this.layout = layout;
        this.viewMode = viewMode;
        this.page = page;
        this.pageCount = pageCount;
        this.filter = filter;
        this.mark = mark;
        this.position = position;
        this.limit = limit;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field
     * means changing both methods, otherwise every later value is read into the wrong field.
     */
    private Base(Parcel in) {
        this.listId = in.readInt();
        this.name = in.readString();
        this.date = in.readLong();
        this.type = ListType.fromKey(in.readString());
        this.layout = in.readString();
        this.viewMode = in.readString();
        this.page = in.readInt();
        this.pageCount = in.readInt();
        this.filter = in.readString();
        this.mark = in.readInt();
        this.position = in.readInt();
        this.limit = in.readInt();
    }

    public Base(ListType type) {
        this.type = type;
    }


    public Base(ListType type, String name) {
        this.name = name;
        this.type = type;
    }

    /**
     * Converts the type with getKey and fromKey; every constant has a distinct key, so the type
     * survives that round trip.
     */
    public Base copy() {
        return new Base(listId, name, date, type.getKey(), layout, viewMode, page, pageCount, filter, mark, position, limit);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.listId);
        dest.writeString(this.name);
        dest.writeLong(this.date);
        dest.writeString(this.type.getKey());
        dest.writeString(this.layout);
        dest.writeString(this.viewMode);
        dest.writeInt(this.page);
        dest.writeInt(this.pageCount);
        dest.writeString(this.filter);
        dest.writeInt(this.mark);
        dest.writeInt(this.position);
        dest.writeInt(this.limit);
    }
}
