/*
 * Describes one dialogue row of table t_dialogue that belongs to a post of a blog, and carries it
 * between components. Static constants name the table, its columns and the URI segment.
 * buildTableUri and buildEntryUri nest dialogue paths beneath a blog path and a post path.
 * readCursor copies a database row into an instance, and writeToParcel and readFromParcel
 * serialize the same six fields in one fixed order.
 */
package com.melmefen.imagereader.content.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.melmefen.imagereader.ImageReaderConfig;
import com.melmefen.imagereader.content.libs.CursorTools;

import java.util.HashMap;
import java.util.Map;

public class TumblrDialogue implements BaseColumns, Parcelable {
    
    public static final String CONTENT_URI_PATH = "tumblrdialogue";

    public static final String MIME_ITEM_TYPE = "vnd.melmefen.tumblrdialogue";
    
    /**
     * Hash of the canonical class name, so its value depends only on that name.
     */
    public static final int PARCELABLE_TYPE = TumblrDialogue.class.getCanonicalName().hashCode();
    
    public static final String TABLE_NAME = "t_dialogue";
    
    public static final String NAME = "name";
    
    public static final String LABEL = "label";
    
    public static final String PHRASE = "phrase";
    
    public static final String ID_POST = "id_post";
    
    public static final String ID_BLOG = "id_blog";
    
    public static final String POST_URI = "post_uri";
    
    /**
     * POST_URI is listed here but has no matching field; getPost_uri computes that URI from
     * id_blog and id_post instead.
     */
    public static final String[] TABLE_COLUMNS = new String[] {
        _ID, NAME, LABEL, PHRASE, ID_POST, ID_BLOG, 
        POST_URI
    };
    
    /**
     * Identity map from each column name to itself, filled once by the static block below, so
     * every listed column is exposed under its own name.
     */
    public static final Map<String, String> DEFAULT_PROJECTION = new HashMap<String, String>();

    static {
        for (int i = 0; i < TABLE_COLUMNS.length; i++) {
            DEFAULT_PROJECTION.put(TABLE_COLUMNS[i], TABLE_COLUMNS[i]);
        }
    }
    
    public static final Parcelable.Creator<TumblrDialogue> CREATOR
        = new Parcelable.Creator<TumblrDialogue>() {
        public TumblrDialogue createFromParcel(Parcel in) {
            return new TumblrDialogue(in);
        }

        public TumblrDialogue[] newArray(int size) {
            return new TumblrDialogue[size];
        }
    };
    
    public static Uri buildTableUri(long id_blog, long id_post) {
        Uri.Builder b = new Uri.Builder();
        b.scheme("content");
        String authority = ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority();
        b.authority(authority);
        b.appendPath(TumblrBlog.CONTENT_URI_PATH);
        b.appendPath("" + id_blog);
        b.appendPath(TumblrPost.CONTENT_URI_PATH);
        b.appendPath("" + id_post);
        b.appendPath(TumblrDialogue.CONTENT_URI_PATH);
        return b.build();
    }
    
    /**
     * Same path as buildTableUri with the dialogue _id appended, so id 9 makes the path end in
     * tumblrdialogue/9.
     */
    public static Uri buildEntryUri(long id_blog, long id_post, long _id) {
        Uri.Builder b = new Uri.Builder();
        b.scheme("content");
        String authority = ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority();
        b.authority(authority);
        b.appendPath(TumblrBlog.CONTENT_URI_PATH);
        b.appendPath("" + id_blog);
        b.appendPath(TumblrPost.CONTENT_URI_PATH);
        b.appendPath("" + id_post);
        b.appendPath(TumblrDialogue.CONTENT_URI_PATH);
        b.appendPath("" + _id);
        return b.build();
    }
    
    /**
     * Fills te from the cursor's current row only when the cursor has an _ID column; otherwise te
     * is left unchanged. The other columns are read by name through CursorTools. POST_URI is not
     * read because no field holds it.
     */
    public static void readCursor(Cursor in, TumblrDialogue te) {
        int colId = in.getColumnIndex(_ID);
        if (colId >= 0) {
            te._id = in.getLong(colId);
            te.name = CursorTools.readStringColumn(NAME, in);
            te.label = CursorTools.readStringColumn(LABEL, in);
            te.phrase = CursorTools.readStringColumn(PHRASE, in);
            te.id_post = CursorTools.readLongColumn(ID_POST, in);
            te.id_blog = CursorTools.readLongColumn(ID_BLOG, in);
        }
    }
    
    /**
     * -1 marks an id that has not been set, as in an instance made by the no-argument constructor.
     */
    long _id = -1;
    
    String name;
    
    String label;
    
    String phrase;
    
    long id_post = -1;
    
    long id_blog = -1;

    public TumblrDialogue(Parcel in) {
        readFromParcel(in);
    }

    public TumblrDialogue() {
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing the order or a type in
     * only one of the two methods assigns values to the wrong fields.
     */
    public void readFromParcel(Parcel in) {
        _id = in.readLong();
        name = in.readString();
        label = in.readString();
        phrase = in.readString();
        id_post = in.readLong();
        id_blog = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(name);
        dest.writeString(label);
        dest.writeString(phrase);
        dest.writeLong(id_post);
        dest.writeLong(id_blog);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public long getId_post() {
        return id_post;
    }

    public void setId_post(long id_post) {
        this.id_post = id_post;
    }

    public long getId_blog() {
        return id_blog;
    }

    public void setId_blog(long id_blog) {
        this.id_blog = id_blog;
    }

    /**
     * Rebuilt on each call from the two parent ids rather than stored.
     */
    public Uri getPost_uri() {
        return TumblrPost.buildEntryUri(getId_blog(), getId_post());
    }
    
    /**
     * Needs id_blog, id_post and _id to be set first; with the -1 defaults, the URI contains -1
     * segments.
     */
    public Uri getEntryUri() {
        return TumblrDialogue.buildEntryUri(getId_blog(), getId_post(), get_id());
    }
}
