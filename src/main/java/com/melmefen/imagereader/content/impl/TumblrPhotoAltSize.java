/*
 * Stores one stored size of a photo: pixel width and height, a remote URL, an optional local file
 * URI, a flag for the original size, and the ids of its photo, post and blog. The class moves
 * between a cursor row (readCursor), a Parcel (writeToParcel and readFromParcel, which must keep
 * the same field order), and content URIs nested under blog, post and photo segments.
 * DEFAULT_PROJECTION is built from TABLE_COLUMNS and maps each column name to itself. The URIs of
 * the parent photo and of this entry are derived from the stored ids and are not stored in fields.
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

/**
 * One available size of a Tumblr photo.
 */
public class TumblrPhotoAltSize implements BaseColumns, Parcelable {
	public static final String TABLE_NAME="t_photo_alt_size";
	public static final String MIME_ITEM_TYPE="vnd.melmefen.photoaltsize";    
	public static final String CONTENT_URI_PATH="tumblrphotoaltsize";
	/**
	 * A stable int tag from the hash of the canonical class name; it changes only if the class is
	 * renamed or moved.
	 */
	public static final int PARCELABLE_TYPE=TumblrPhotoAltSize.class.getCanonicalName().hashCode();

	public static final String WIDTH="width";
	public static final String HEIGHT="height";
	public static final String URL="url";
	public static final String ID_PHOTO="id_photo";
	public static final String ID_POST="id_post";
	public static final String ID_BLOG="id_blog";
    public static final String PHOTO_URI="photo_uri";
    public static final String LOCAL_FILE_URI="local_file_uri";
    public static final String IS_ORIGINAL_SIZE="is_original_size";
    
	/**
	 * PHOTO_URI has no field; getPhoto_uri rebuilds it from the blog, post and photo ids.
	 */
	public static final String[] TABLE_COLUMNS=new String[] { _ID,WIDTH,HEIGHT,URL,ID_PHOTO,ID_POST,ID_BLOG,PHOTO_URI, LOCAL_FILE_URI,IS_ORIGINAL_SIZE };
	public static final Map<String, String> DEFAULT_PROJECTION;
	static {
		DEFAULT_PROJECTION=new HashMap<String, String>();
		for (int i=0;i<TABLE_COLUMNS.length;i++) {
			DEFAULT_PROJECTION.put(TABLE_COLUMNS[i], TABLE_COLUMNS[i]);
		}
	}

	/**
	 * The Parcelable.Creator that instantiates TumblrPhotoAltSize objects
	 */
	public static final Parcelable.Creator<TumblrPhotoAltSize> CREATOR = new Parcelable.Creator<TumblrPhotoAltSize>() {
		public TumblrPhotoAltSize createFromParcel(Parcel in) {

			return new TumblrPhotoAltSize(in);
		}

		public TumblrPhotoAltSize[] newArray(int size) {
			return new TumblrPhotoAltSize[size];
		}
	};



	/**
	 * -1 means not yet assigned, and it appears as a "-1" segment in any URI built before the ids
	 * are set.
	 */
	long _id=-1;

	int width;
	int height;
	String url;
	long id_photo=-1;
	long id_post=-1;
	long id_blog=-1;
	/**
	 * Null when no local copy is recorded; readCursor and readFromParcel both leave it null in
	 * that case.
	 */
	Uri local_file_uri;
	boolean is_original_size;
	
	public TumblrPhotoAltSize() {
	}
	/**
	 * Create a new TumblrPhotoAltSize object using the parcel provided.
	 *
	 * @param in the parcel containing the TumblrPhotoAltSize data
	 */
	public TumblrPhotoAltSize(final Parcel in) {
		readFromParcel(in);
	}

	public static Uri buildTableUri(long idBlog,long idPost,long idPhoto) {
		Uri.Builder b=new Uri.Builder();
		b.scheme("content");
		String authority=ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority();
		b.authority(authority);
		b.appendPath(TumblrBlog.CONTENT_URI_PATH);
		b.appendPath(""+idBlog);
		b.appendPath(TumblrPost.CONTENT_URI_PATH);
		b.appendPath(""+idPost);
		b.appendPath(TumblrPhoto.CONTENT_URI_PATH);
		b.appendPath(""+idPhoto);
		b.appendPath(CONTENT_URI_PATH);
		return b.build();
	}

	/**
	 * The same path as buildTableUri with this size's _id appended as the final segment.
	 */
	public static Uri buildEntryUri(long idBlog,long idPost,long idPhoto,long _id) {
		Uri.Builder b=new Uri.Builder();
		b.scheme("content");
		String authority=ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority();
		b.authority(authority);
		b.appendPath(TumblrBlog.CONTENT_URI_PATH);
		b.appendPath(""+idBlog);
		b.appendPath(TumblrPost.CONTENT_URI_PATH);
		b.appendPath(""+idPost);
		b.appendPath(TumblrPhoto.CONTENT_URI_PATH);
		b.appendPath(""+idPhoto);
		b.appendPath(CONTENT_URI_PATH);
		b.appendPath(""+_id);
		return b.build();
	}
	
	
	
	/**
	 * Reads the data from the cursor and transfers these data to an TumblrPhotoAltSize.
	 *
	 * @param in the cursor containing the TumblrPhotoAltSize data
	 * @param te the TumblrPhotoAltSize to receive the data
	 */
	public static void readCursor(final Cursor in, final TumblrPhotoAltSize te){	    
		// Without an _ID column the target object is left untouched; every other column is read by
		// name through CursorTools.
		int colId=in.getColumnIndex(TumblrPhotoAltSize._ID);
		if (colId>=0) {
			te._id=in.getLong(colId);
			te.width=CursorTools.readIntColumn(TumblrPhotoAltSize.WIDTH,in);
			te.height=CursorTools.readIntColumn(TumblrPhotoAltSize.HEIGHT,in);
			te.url=CursorTools.readStringColumn(TumblrPhotoAltSize.URL,in);
			te.id_photo=CursorTools.readLongColumn(TumblrPhotoAltSize.ID_PHOTO,in);
			te.id_post=CursorTools.readLongColumn(TumblrPhotoAltSize.ID_POST,in);
			te.id_blog=CursorTools.readLongColumn(TumblrPhotoAltSize.ID_BLOG,in);			
			// The stored string is parsed back into a Uri only when present, so a null column
			// yields a null field and Uri.parse is not called with null.
			String local_file_uri=CursorTools.readStringColumn(TumblrPhotoAltSize.LOCAL_FILE_URI,in);
			if (local_file_uri!=null) {
				te.local_file_uri=Uri.parse(local_file_uri);
			} else { 
				te.local_file_uri=null;
			}
			// The flag is read with readBooleanIntColumn, and writeToParcel also stores it as an
			// int.
			te.is_original_size=CursorTools.readBooleanIntColumn(TumblrPhotoAltSize.IS_ORIGINAL_SIZE,in);
		}
	}


	/**
	 * Read the data from the parcel into this size.
	 *
	 * @param in the parcel to read the data from
	 */
	public void readFromParcel(final Parcel in) {
		// The read order mirrors writeToParcel exactly, including the Uri parcelable and the int
		// flag at the end.
		_id=in.readLong();
		width=in.readInt();
		height=in.readInt();
		url=in.readString();

		id_photo=in.readLong();
		id_post=in.readLong();
		id_blog=in.readLong();

        // The Uri is read as a Parcelable; a null written by writeToParcel comes back as null.
        local_file_uri=(Uri) in.readParcelable(this.getClass().getClassLoader());
		// Only 1 counts as true; any other int yields false.
		is_original_size=in.readInt()==1;
		
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeLong(_id);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(url);
		dest.writeLong(id_photo);
		dest.writeLong(id_post);
		dest.writeLong(id_blog);
		
        dest.writeParcelable(local_file_uri,0);
		// Written as 1 or 0 because Parcel has no boolean write here, and the reader compares
		// against 1.
		dest.writeInt(is_original_size?1:0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @return the _id of this TumblrPhotoAltSize
	 */
	public long get_id() {
		return _id;
	}

	/**
	 * @param id Sets the _id of this TumblrPhotoAltSize
	 */
	public void set_id(final long id) {
		this._id=id;
	}

	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width=width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height=height;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url=url;
	}
	public long getId_photo() {
		return id_photo;
	}
	public void setId_photo(long id_photo) {
		this.id_photo=id_photo;
	}
	public long getId_post() {
		return id_post;
	}
	public void setId_post(long id_post) {
		this.id_post=id_post;
	}
	public long getId_blog() {
		return id_blog;
	}
	public void setId_blog(long id_blog) {
		this.id_blog=id_blog;
	}
	/**
	 * Points at the parent photo entry, built from this size's blog, post and photo ids.
	 */
	public Uri getPhoto_uri() {
		return TumblrPhoto.buildEntryUri(getId_blog(), getId_post(),getId_photo());
	}
	
	public Uri getLocal_file_uri() {
		return local_file_uri;
	}
	public void setLocal_file_uri(Uri local_file_uri) {
		this.local_file_uri=local_file_uri;
	}
	public Uri getEntryUri() {
		return buildEntryUri(getId_blog(), getId_post(),getId_photo(),get_id());
	}
	public boolean isIs_original_size() {
		return is_original_size;
	}
	public void setIs_original_size(boolean is_original_size) {
		this.is_original_size=is_original_size;
	}


}
