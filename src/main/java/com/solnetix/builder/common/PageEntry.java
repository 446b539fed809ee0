/*
 * Holds one page row as final fields, with mutable extras and syncState, and passes it between
 * Android components as a Parcelable. Several values are derived lazily on first request and then
 * cached: the JSON in data, its "style" and "styleMerge" objects, and the flags built from
 * visibility. Later calls return the same objects.
 */
package com.solnetix.builder.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PageEntry implements Parcelable
{
    private PageFlags pageFlags;
    public final String pageId;
    public final long createDate;
    public final long timestamp;
    public final String parent;
    public final String type;
    public final String data;
    public final int visibility;
    public final float order;
    public final String ref;
    public final String state;
    /**
     * Not written to the parcel; an unparcelled entry starts with null extras and syncState 0.
     */
    public Bundle extras;
    public int syncState;
    private JSONObject dataJson;
    private JSONObject styleJson;
    private JSONObject styleMergeJson;

    public static final Parcelable.Creator<PageEntry> CREATOR;

    public PageEntry(final String pageId, final long createDate, final long timestamp, final String type, final String parent, final float order, final int visibility, final String data, final String ref, final String state) {
        this.extras = null;
        this.syncState = 0;
        this.pageId = pageId;
        this.createDate = createDate;
        this.timestamp = timestamp;
        this.type = type;
        this.parent = parent;
        this.order = order;
        this.visibility = visibility;
        this.data = data;
        this.ref = ref;
        this.state = state;
    }

    /**
     * Shorthand for an entry with createDate and visibility 0 and with null parent, data, ref and
     * state.
     */
    public PageEntry(final String id, final String type, final long timestamp, final float order) {
        this(id, 0L, timestamp, type, null, order, 0, null, null, null);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (parent before type, data before
     * visibility), which differs from the main constructor's argument order; changing one side
     * alone would scramble fields.
     */
    protected PageEntry(final Parcel in) {
        this.extras = null;
        this.syncState = 0;
        this.pageId = in.readString();
        this.createDate = in.readLong();
        this.timestamp = in.readLong();
        this.parent = in.readString();
        this.type = in.readString();
        this.data = in.readString();
        this.visibility = in.readInt();
        this.order = in.readFloat();
        this.ref = in.readString();
        this.state = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.pageId);
        dest.writeLong(this.createDate);
        dest.writeLong(this.timestamp);
        dest.writeString(this.parent);
        dest.writeString(this.type);
        dest.writeString(this.data);
        dest.writeInt(this.visibility);
        dest.writeFloat(this.order);
        dest.writeString(this.ref);
        dest.writeString(this.state);
    }

    /**
     * Parses data once; if parseJson returns null, an empty object is cached instead, so callers
     * never get null. The returned object is shared and mutable, and changes to it are not written
     * back to data.
     */
    public JSONObject getDataJson() {
        if (this.dataJson == null) {
            this.dataJson = StringUtils.parseJson(this.data);
            if (this.dataJson == null) {
                this.dataJson = new JSONObject();
            }
        }
        return this.dataJson;
    }

    public JSONObject getStyleJson() {
        if (this.styleJson == null) {
            // optJSONObject returns the nested object itself, so edits here show in getDataJson;
            // the empty fallback is not attached to it.
            this.styleJson = this.getDataJson().optJSONObject("style");
            if (this.styleJson == null) {
                this.styleJson = new JSONObject();
            }
        }
        return this.styleJson;
    }

    public JSONObject getStyleMergeJson() {
        if (this.styleMergeJson == null) {
            this.styleMergeJson = this.getDataJson().optJSONObject("styleMerge");
            if (this.styleMergeJson == null) {
                this.styleMergeJson = new JSONObject();
            }
        }
        return this.styleMergeJson;
    }

    /**
     * Built once from visibility; setters on the returned flags change only this cached object,
     * not the visibility field.
     */
    public PageFlags getPageFlags() {
        if (this.pageFlags == null) {
            this.pageFlags = new PageFlags(this.visibility);
        }
        return this.pageFlags;
    }

    /**
     * Lists every field except syncState and the cached JSON, one per line.
     */
    public String toString() {
        return " - pageId: " + this.pageId + "\n" + " - createDate: " + this.createDate + "\n" + " - timestamp: " + this.timestamp + "\n" + " - type: " + this.type + "\n" + " - parent: " + this.parent + "\n" + " - order: " + this.order + "\n" + " - visibility: " + this.visibility + "\n" + " - data: " + this.data + "\n" + " - ref: " + this.ref + "\n" + " - state: " + this.state + "\n" + " - extras: " + this.extras + "\n";
    }

    static {
        CREATOR = new Parcelable.Creator<PageEntry>() {
            public PageEntry createFromParcel(final Parcel in) {
                return new PageEntry(in);
            }

            public PageEntry[] newArray(final int size) {
                return new PageEntry[size];
            }
        };
    }
}
