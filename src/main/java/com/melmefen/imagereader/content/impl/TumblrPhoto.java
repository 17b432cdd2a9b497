/*
 * Holds one photo of a post: its caption, the ids of its post and blog, a list of alternate sizes
 * and an original size. readCursor fills only the scalar columns from a database row, while
 * writeToParcel and readFromParcel also carry both kinds of size. The static URI builders nest the
 * photo path under the blog and post segments, with the authority taken from the app
 * configuration. TABLE_COLUMNS is the source of DEFAULT_PROJECTION, which maps each column name to
 * itself.
 */
package com.melmefen.imagereader.content.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.melmefen.imagereader.ImageReaderConfig;
import com.melmefen.imagereader.content.libs.CursorTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Tumblr photo with its available sizes.
 */
public class TumblrPhoto implements BaseColumns, Parcelable {
    public static final String TABLE_NAME="t_photo";
    public static final String MIME_ITEM_TYPE="vnd.melmefen.tumblrphoto";    
    public static final String CONTENT_URI_PATH="tumblrphoto";
    /**
     * Derived from the hash of the canonical class name, so it is the same on every run as long as
     * the class keeps its name and package.
     */
    public static final int PARCELABLE_TYPE=TumblrPhoto.class.getCanonicalName().hashCode();

    public static final String CAPTION="caption";
    public static final String ID_POST="id_post";
	public static final String ID_BLOG="id_blog";

	public static final String POST_URI="post_uri";
	
    /**
     * POST_URI is listed as a column, but no field stores it; getPost_uri derives it from the two
     * ids.
     */
    public static final String[] TABLE_COLUMNS=new String[] { _ID,CAPTION,ID_POST,ID_BLOG,POST_URI };
	public static final Map<String, String> DEFAULT_PROJECTION;
	static {
		// Each column name maps to itself, so adding a column to TABLE_COLUMNS is enough to put it
		// in the projection.
		DEFAULT_PROJECTION=new HashMap<String, String>();
		for (int i=0;i<TABLE_COLUMNS.length;i++) {
			DEFAULT_PROJECTION.put(TABLE_COLUMNS[i], TABLE_COLUMNS[i]);
		}
	}

	/**
	 * The Parcelable.Creator that instantiates Photo objects
	 */
	public static final Parcelable.Creator<TumblrPhoto> CREATOR = new Parcelable.Creator<TumblrPhoto>() {
		public TumblrPhoto createFromParcel(Parcel in) {

			return new TumblrPhoto(in);
		}

		public TumblrPhoto[] newArray(int size) {
			return new TumblrPhoto[size];
		}
	};



	/**
	 * -1 marks an id that has not been assigned; an unassigned id still goes into built URIs as
	 * the segment "-1".
	 */
	long _id=-1;

	String caption;
	List<TumblrPhotoAltSize> alt_sizes;
	long id_post=-1;
	long id_blog=-1;
	TumblrPhotoAltSize original_size;
	
	public TumblrPhoto() {
	}
	/**
	 * Create a new photo object using the parcel provided.
	 *
	 * @param in the parcel containing the photo data
	 */
	public TumblrPhoto(final Parcel in) {
		readFromParcel(in);
	}

	public static Uri buildTableUri(long idBlog,long idPost) {
		Uri.Builder b=new Uri.Builder();
		b.scheme("content");
		String authority=ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority();
		b.authority(authority);
		b.appendPath(TumblrBlog.CONTENT_URI_PATH);
		b.appendPath(""+idBlog);
		b.appendPath(TumblrPost.CONTENT_URI_PATH);
		b.appendPath(""+idPost);
		b.appendPath(CONTENT_URI_PATH);
		return b.build();
	}

	/**
	 * The same path as buildTableUri with the photo's own id added as the last segment, for
	 * example .../7/tumblrphoto/12.
	 */
	public static Uri buildEntryUri(long idBlog,long idPost,long _id) {
		Uri.Builder b=new Uri.Builder();
		b.scheme("content");
		String authority=ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority();
		b.authority(authority);
		b.appendPath(TumblrBlog.CONTENT_URI_PATH);
		b.appendPath(""+idBlog);
		b.appendPath(TumblrPost.CONTENT_URI_PATH);
		b.appendPath(""+idPost);
		b.appendPath(CONTENT_URI_PATH);
		b.appendPath(""+_id);
		return b.build();
	}
	
	
	
	/**
	 * Reads the data from the cursor and transfers these data to a photo.
	 *
	 * @param in the cursor containing the photo data
	 * @param te the photo to receive the data
	 */
	public static void readCursor(final Cursor in, final TumblrPhoto te){	    
		// If the cursor has no _ID column, te is left unchanged; alt_sizes and original_size are
		// never read here, so they keep whatever te already held.
		int colId=in.getColumnIndex(TumblrPhoto._ID);
		if (colId>=0) {
			te._id=in.getLong(colId);
			te.caption=CursorTools.readStringColumn(TumblrPhoto.CAPTION,in);
			te.id_post=CursorTools.readLongColumn(TumblrPhoto.ID_POST,in);
			te.id_blog=CursorTools.readLongColumn(TumblrPhoto.ID_BLOG,in);			
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The write order must match readFromParcel field for field, or every later value is read
		// from the wrong offset.
		dest.writeLong(_id);
		dest.writeString(caption);
		dest.writeLong(id_post);
		dest.writeLong(id_blog);
		dest.writeTypedList(alt_sizes);
		dest.writeParcelable(original_size, 0);
	}

	/**
	 * Read the data from the parcel into this photo.
	 *
	 * @param in the parcel to read the data from
	 */
	public void readFromParcel(final Parcel in) {
		_id=in.readLong();
		caption=in.readString();

		id_post=in.readLong();
		id_blog=in.readLong();

		// An empty list is stored as null, so after a round trip callers see null, not an empty
		// list.
		List<TumblrPhotoAltSize> altsizes=new ArrayList<TumblrPhotoAltSize>();
		in.readTypedList(altsizes, TumblrPhotoAltSize.CREATOR);
		if (altsizes!=null && altsizes.size()>0) {
			alt_sizes=altsizes;
		} else {
			alt_sizes=null;
		}
		// Uses this class's loader to resolve the TumblrPhotoAltSize type; a null written by
		// writeToParcel comes back as null.
		original_size=(TumblrPhotoAltSize) in.readParcelable(this.getClass().getClassLoader());
	}

	/**
	 * @return the _id of this TumblrPhoto
	 */
	public long get_id() {
		return _id;
	}

	/**
	 * @param id Sets the _id of this TumblrPhoto
	 */
	public void set_id(final long id) {
		this._id=id;
	}


	public String getCaption() {
		return caption;
	}
	public void setCaption(String caption) {
		this.caption=caption;
	}
	public List<TumblrPhotoAltSize> getAlt_sizes() {
		return alt_sizes;
	}
	public void setAlt_sizes(List<TumblrPhotoAltSize> alt_sizes) {
		this.alt_sizes=alt_sizes;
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
	public Uri getPost_uri() {
		return TumblrPost.buildEntryUri(getId_blog(),getId_post());
	}
	

	public Uri getEntryUri() {
		return buildEntryUri(getId_blog(), getId_post(), get_id());
	}
	public TumblrPhotoAltSize getOriginal_size() {
		return original_size;
	}
	public void setOriginal_size(TumblrPhotoAltSize original_size) {
		this.original_size=original_size;
	}


}
