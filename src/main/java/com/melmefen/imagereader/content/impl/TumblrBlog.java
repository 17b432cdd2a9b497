/*
 * Maps one row of the t_blog table to a blog object and builds the content Uris of the table and
 * of its rows. TABLE_COLUMNS names the columns, and DEFAULT_PROJECTION maps each of them to
 * itself. readCursor fills an instance from the cursor's current row and then derives entryUri
 * from the row id. Both Uris take their authority from the app configuration at the moment they
 * are built.
 */
package com.melmefen.imagereader.content.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.melmefen.imagereader.ImageReaderConfig;
import com.melmefen.imagereader.content.libs.CursorTools;

import java.util.HashMap;
import java.util.Map;

public class TumblrBlog implements BaseColumns {

	/** Database table name */
	public static final String TABLE_NAME = "t_blog";

	/**
	 * List of table columns
	 */
	public static final String[] TABLE_COLUMNS = new String[] {
			TumblrBlog._ID, "title", "name", "updated", "description", "ask", "ask_anon", "likes",
			"posts", "local_directory"
	};

	/**
	 * Default projection (all columns and no others calculated columns)
	 */
	public static final Map<String, String> DEFAULT_PROJECTION = new HashMap<String, String>();

	static {
		// Identity mapping: each column name maps to itself, so a query with this projection
		// returns the stored columns and no computed one.
		for (int i = 0 ; i < TABLE_COLUMNS.length ; i++)
			DEFAULT_PROJECTION.put(TABLE_COLUMNS[i], TABLE_COLUMNS[i]);
	}

	public static final String MIME_ITEM_TYPE = "vnd.melmefen.tumblrblog";

	/**
	 * Base path used when building static Uri objects (buildTableUri and buildEntryUri)
	 */
	public static final String CONTENT_URI_PATH = "tumblrblog";

	// ------------ Instance members

	long _id = -1;

	String title;
	String name;
	long updated;
	String description;
	boolean ask;
	boolean ask_anon;
	int likes;
	int posts;
	String localDirectory;

	/**
	 * Set only by readCursor, from _id, so it stays null for an entry that was not read from a
	 * cursor.
	 */
	Uri entryUri;

	/**
	 * Builds the Uri of the table on the configured content provider authority
	 */
	public static Uri buildTableUri() {
		Uri.Builder uri = new Uri.Builder();
		uri.scheme(ContentResolver.SCHEME_CONTENT);
		// The authority is read from the configuration on every call, so Uris built after a
		// configuration change use the new authority.
		uri.authority(ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority());
		uri.appendPath(CONTENT_URI_PATH);
		return uri.build();
	}

	public static Uri buildEntryUri(long id) {
		return Uri.withAppendedPath(buildTableUri(), "" + id);
	}

	public static void readCursor(Cursor cursor, TumblrBlog entry) {
		int idIndex = cursor.getColumnIndex(TumblrBlog._ID);
		// Without an _id column in the cursor, nothing is read and the entry keeps its previous
		// values; a new entry keeps _id at -1 and entryUri at null.
		if (idIndex >= 0) {
			entry._id = cursor.getLong(idIndex);
			entry.title = CursorTools.readStringColumn("title", cursor);
			entry.name = CursorTools.readStringColumn("name", cursor);
			entry.updated = CursorTools.readLongColumn("updated", cursor);
			entry.description = CursorTools.readStringColumn("description", cursor);
			entry.ask = CursorTools.readBooleanIntColumn("ask", cursor);
			entry.ask_anon = CursorTools.readBooleanIntColumn("ask_anon", cursor);
			entry.likes = CursorTools.readIntColumn("likes", cursor);
			entry.posts = CursorTools.readIntColumn("posts", cursor);
			entry.localDirectory = CursorTools.readStringColumn("local_directory", cursor);
			// Built only after _id has been read, because the Uri is derived from it.
			entry.entryUri = buildEntryUri(entry._id);
		}
	}

	/**
	 * Gives -1 until readCursor has found an _id column.
	 */
	public long get_id() {
		return _id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public int getPosts() {
		return posts;
	}

	public void setPosts(int posts) {
		this.posts = posts;
	}

	public String getLocalDirectory() {
		return localDirectory;
	}

	public Uri getEntryUri() {
		return entryUri;
	}
}
