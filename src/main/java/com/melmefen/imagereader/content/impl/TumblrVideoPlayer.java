/*
 * Holds one video player row (a width and an embed code) tied to a blog and a post, along with the
 * table, column and URI constants a content provider uses. The URI builders place entries under a
 * blog id and a post id, and readCursor copies a query row into an instance. The Parcel methods
 * carry _id, width, embed_code, id_post and id_blog in one fixed order. The post URI is not kept
 * in a field; it is rebuilt from the two parent ids.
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

public class TumblrVideoPlayer implements BaseColumns, Parcelable {
	final public static String WIDTH = "width";
	final public static String EMBED_CODE = "embed_code";
	final public static String ID_POST = "id_post";
	final public static String ID_BLOG = "id_blog";
	final public static String POST_URI = "post_uri";

	/**
	 * Taken from the hash of the canonical class name, so the value is the same on every run while
	 * the class name stays unchanged.
	 */
	final public static int PARCELABLE_TYPE = TumblrVideoPlayer.class
			.getCanonicalName().hashCode();

	final public static String TABLE_NAME = "t_video_player";
	final public static String[] TABLE_COLUMNS = { _ID, WIDTH, EMBED_CODE,
			ID_POST, ID_BLOG, POST_URI };

	/**
	 * Identity map from each listed column to itself, filled once by the static block when the
	 * class loads.
	 */
	final public static Map<String, String> DEFAULT_PROJECTION = new HashMap<String, String>();

	static {
		for (int i = 0; i < TABLE_COLUMNS.length; i++)
			DEFAULT_PROJECTION.put(TABLE_COLUMNS[i], TABLE_COLUMNS[i]);
	}

	final public static String CONTENT_URI_PATH = "tumblrvideoplayer";
	/**
	 * Resolves to "vnd.melmefen.tumblrvideoplayer".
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
	 * Adds the entry's own id after the collection path, so (5, 9, 3) ends in
	 * /9/tumblrvideoplayer/3.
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
	 * Does nothing unless the cursor has an _id column. Width is read as an int, embed_code as a
	 * string and the two parent ids as longs, each looked up by column name through CursorTools.
	 */
	public static void readCursor(Cursor in, TumblrVideoPlayer te) {
		int colId = in.getColumnIndex(_ID);
		if (colId >= 0) {
			te._id = in.getLong(colId);
			te.width = CursorTools.readIntColumn(WIDTH, in);
			te.embed_code = CursorTools.readStringColumn(EMBED_CODE, in);
			te.id_post = CursorTools.readLongColumn(ID_POST, in);
			te.id_blog = CursorTools.readLongColumn(ID_BLOG, in);
		}
	}

	public TumblrVideoPlayer() {
	}

	public TumblrVideoPlayer(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Must match the writeToParcel order field for field, including width as an int; a mismatch
	 * shifts every later value.
	 */
	public void readFromParcel(Parcel in) {
		this._id = in.readLong();
		this.width = in.readInt();
		this.embed_code = in.readString();
		this.id_post = in.readLong();
		this.id_blog = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeInt(width);
		dest.writeString(embed_code);
		dest.writeLong(id_post);
		dest.writeLong(id_blog);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public final static Parcelable.Creator<TumblrVideoPlayer> CREATOR = new Parcelable.Creator<TumblrVideoPlayer>() {
		@Override
		public TumblrVideoPlayer createFromParcel(Parcel in) {
			return new TumblrVideoPlayer(in);
		}

		@Override
		public TumblrVideoPlayer[] newArray(int size) {
			return new TumblrVideoPlayer[size];
		}
	};

	/**
	 * The ids start at -1 to mean not set, while width starts at 0 and embed_code at null until
	 * they are filled.
	 */
	long _id = -1;
	int width;
	String embed_code;

	long id_post = -1;
	long id_blog = -1;

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getEmbed_code() {
		return embed_code;
	}

	public void setEmbed_code(String embed_code) {
		this.embed_code = embed_code;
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
	 * Derived rather than stored: for id_blog 5 and id_post 9 it returns TumblrPost's entry URI
	 * for those ids, so it follows any later change to either id.
	 */
	public Uri getPost_uri() {
		return TumblrPost.buildEntryUri(getId_blog(),getId_post());
	}

	/**
	 * Built from the current fields, so an unfilled instance yields -1 in each id segment.
	 */
	public Uri getEntryUri() {
		return buildEntryUri(getId_blog(), getId_post(), get_id());
	}
}
