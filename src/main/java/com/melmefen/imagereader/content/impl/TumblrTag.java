/*
 * Holds one tag row tied to a blog and a post, along with the table, column and URI constants that
 * a content provider uses for it. The URI builders place tag paths under a blog id and a post id,
 * and readCursor fills an instance from a query row. The Parcel methods copy the same four fields
 * (_id, tag, id_post, id_blog) in one fixed order, so the write and read sides must change
 * together.
 */
package com.melmefen.imagereader.content.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.melmefen.imagereader.ImageReaderConfig;
import com.melmefen.imagereader.content.libs.CursorTools;

import java.util.HashMap;
import java.util.Map;

public class TumblrTag implements BaseColumns, Parcelable {
	final public static String TAG = "tag";
	final public static String ID_POST = "id_post";
	final public static String ID_BLOG = "id_blog";

	/**
	 * Taken from the hash of the class's canonical name, so it gives the same number on every run
	 * as long as the class name stays unchanged.
	 */
	final public static int PARCELABLE_TYPE = TumblrTag.class
			.getCanonicalName().hashCode();

	final public static String TABLE_NAME = "t_tag";
	final public static String[] TABLE_COLUMNS = { _ID, TAG, ID_POST, ID_BLOG };

	/**
	 * Maps each column name to itself, so a projection built from it passes column names through
	 * unchanged; the static block fills it once, when the class loads.
	 */
	final public static Map<String, String> DEFAULT_PROJECTION = new HashMap<String, String>();

	static {
		for (int i = 0; i < TABLE_COLUMNS.length; i++)
			DEFAULT_PROJECTION.put(TABLE_COLUMNS[i], TABLE_COLUMNS[i]);
	}
	final public static String CONTENT_URI_PATH = "tumblrtag";
	/**
	 * Resolves to "vnd.melmefen.tumblrtag".
	 */
	final public static String MIME_ITEM_TYPE = "vnd.melmefen." + CONTENT_URI_PATH;

	public static Uri buildTableUri(long id_blog, long id_post) {
		Uri.Builder b = new Uri.Builder();

		b.scheme(ContentResolver.SCHEME_CONTENT);
		String authority = ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority();
		b.authority(authority);

		b.appendPath(TumblrBlog.CONTENT_URI_PATH);
		b.appendPath("" + id_blog);
		b.appendPath(TumblrPost.CONTENT_URI_PATH);
		b.appendPath("" + id_post);
		b.appendPath(CONTENT_URI_PATH);
		return b.build();
	}

	/**
	 * Same path as buildTableUri with the tag's own id appended, so (5, 9, 3) ends in
	 * /9/tumblrtag/3.
	 */
	public static Uri buildEntryUri(long id_blog, long id_post, long _id) {
		Uri.Builder b = new Uri.Builder();

		b.scheme(ContentResolver.SCHEME_CONTENT);
		String authority = ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority();
		b.authority(authority);

		b.appendPath(TumblrBlog.CONTENT_URI_PATH);
		b.appendPath("" + id_blog);
		b.appendPath(TumblrPost.CONTENT_URI_PATH);
		b.appendPath("" + id_post);
		b.appendPath(CONTENT_URI_PATH);
		b.appendPath("" + _id);
		return b.build();
	}

	/**
	 * Fills te only when the cursor has an _id column and otherwise leaves it untouched. The other
	 * three columns are looked up by name through CursorTools, so the projection only needs to
	 * include _id for the id to be read.
	 */
	public static void readCursor(Cursor in, TumblrTag te) {
		int colId = in.getColumnIndex(_ID);
		if (colId >= 0) {
			te._id = in.getLong(colId);
			te.tag = CursorTools.readStringColumn(TAG, in);
			te.id_post = CursorTools.readLongColumn(ID_POST, in);
			te.id_blog = CursorTools.readLongColumn(ID_BLOG, in);
		}
	}

	public TumblrTag() {
	}

	public TumblrTag(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Must read in exactly the order writeToParcel writes; changing one side alone shifts every
	 * later value.
	 */
	public void readFromParcel(Parcel in) {
		this._id = in.readLong();
		this.tag = in.readString();
		this.id_post = in.readLong();
		this.id_blog = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeString(tag);
		dest.writeLong(id_post);
		dest.writeLong(id_blog);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A value of -1 means the id is not set yet; new instances keep -1 until a setter, readCursor
	 * or a Parcel fills them.
	 */
	long _id = -1;
	String tag;
	long id_post = -1;
	long id_blog = -1;

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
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
	 * Built from the current fields, so on an unfilled instance every id segment is -1.
	 */
	public Uri getEntryUri() {
		return buildEntryUri(getId_blog(), getId_post(), get_id());
	}

	/**
	 * Lets Android rebuild instances from a Parcel through the Parcel constructor.
	 */
	public final static Parcelable.Creator<TumblrTag> CREATOR = new Parcelable.Creator<TumblrTag>() {
		@Override
		public TumblrTag createFromParcel(Parcel in) {
			return new TumblrTag(in);
		}

		@Override
		public TumblrTag[] newArray(int size) {
			return new TumblrTag[size];
		}
	};
}
