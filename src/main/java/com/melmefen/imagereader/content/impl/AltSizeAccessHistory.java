/*
 * Describes one row of the alt-size access history table: its column names, table name, MIME
 * suffix and a projection that maps every column to itself. The static URI builders give content
 * URIs under the authority from ImageReaderConfig. readCursor fills an instance from the current
 * cursor row, and writeToParcel and readFromParcel move the same six fields in the same order, so
 * an instance can be passed through a Parcel.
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

public class AltSizeAccessHistory implements BaseColumns, Parcelable {
	
	/**
	 * Creation time. 
	 */
	public static final String TIMESTAMP = "timestamp";
	
	/**
	 * the alternative size Id 
	 */
	public static final String ID_ALTSIZE = "id_altsize";
	/**
	 * the alternative size Uri
	 */
	public static final String ALTSIZE_URI = "altsize_uri";
	/**
	 * the local file Uri
	 */
	public static final String LOCAL_FILE_URI = "local_file_uri";

    /**
     * Identifies Parcelable objects of this type
     */
    public static final int PARCELABLE_TYPE = AltSizeAccessHistory.class.getCanonicalName().hashCode(); 

	
	/** Database table name */
	public static final String TABLE_NAME = "t_alt_size_access_history";
	
	/**
	 * List of table columns
	 */
	public static final String[] TABLE_COLUMNS = new String[] {
			AltSizeAccessHistory._ID,
			TIMESTAMP,
			ID_ALTSIZE,
			ALTSIZE_URI,
			LOCAL_FILE_URI
	};
	
	/**
	 * Default projection (all columns and no others calculated columns)
	 */
	public static final Map<String, String> DEFAULT_PROJECTION = new HashMap<String, String>();
	
	static {
		// Each column maps to itself, so the projection passes names through unchanged; a column
		// added to TABLE_COLUMNS shows up here with no other change.
		for (int i = 0 ; i < TABLE_COLUMNS.length ; i++) 
			DEFAULT_PROJECTION.put(TABLE_COLUMNS[i], TABLE_COLUMNS[i]);
	}
	
	/**
	 * Only a suffix: TumblrContentProvider prefixes it with MIME_DIR for the list provider and
	 * MIME_ITEM for the single-entry provider.
	 */
	public static final String MIME_ITEM_TYPE = "vnd.melmefen.altsizeaccesshistory";
	
	/**
	 * Base path used when building static Uri objects (buildTableUri and buildEntryUri)
	 */
	public static final String CONTENT_URI_PATH = "altsizeaccesshistory";

	// ------------ Instance members
	
	long _id = -1;
	
	long timestamp;
	/**
	 * -1 is the unset value, also restored by the no-argument constructor.
	 */
	long id_altsize = -1;
	Uri altsize_uri;
	Uri local_file_uri;
	
	/**
	 * Set only by readCursor and readFromParcel, so it can go stale if _id is changed by hand.
	 */
	Uri entryUri;
	
	/**
	 * Builds the Uri of the table on the configured content provider authority
	 */
	public static Uri buildTableUri() {
		Uri.Builder uri = new Uri.Builder();
		uri.scheme(ContentResolver.SCHEME_CONTENT);
		// The authority is read from the configuration on every call, so the configurator must be
		// set up before any URI is built.
		uri.authority(ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority());
		uri.appendPath(CONTENT_URI_PATH);
		return uri.build();
	}
	
	public static Uri buildEntryUri(long id) {
		Uri.Builder uri = new Uri.Builder();
		uri.scheme(ContentResolver.SCHEME_CONTENT);
		uri.authority(ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority());
		uri.appendPath(CONTENT_URI_PATH);
		uri.appendPath(""+id);
		return uri.build();
	}
	
	/**
	 * Does nothing when the cursor has no _ID column, so a projection without _ID leaves the entry
	 * unchanged; the other columns are looked up by name through CursorTools.
	 */
	public static void readCursor(Cursor cursor, AltSizeAccessHistory entry) {
    	int idIndex = cursor.getColumnIndex(AltSizeAccessHistory._ID);
    	if (idIndex >= 0) {
    		entry._id = cursor.getLong(idIndex);
    		entry.timestamp = CursorTools.readLongColumn(TIMESTAMP, cursor);
    		entry.id_altsize = CursorTools.readLongColumn(ID_ALTSIZE, cursor);
    		String h = CursorTools.readStringColumn(ALTSIZE_URI, cursor);
    		// A null string gives a null Uri rather than a parse of an empty value.
    		if (h != null)
    			entry.altsize_uri = Uri.parse(h);
    		else
    			entry.altsize_uri = null;
    		h = CursorTools.readStringColumn(LOCAL_FILE_URI, cursor);
    		if (h != null)
    			entry.local_file_uri = Uri.parse(h);
    		else
    			entry.local_file_uri = null;
    		// Rebuilt from the freshly read _id so it always matches this row.
    		entry.entryUri = buildEntryUri(entry._id); 
    	}
	}
	
	public AltSizeAccessHistory() {
		_id = -1;
		id_altsize = -1;
	}
	
    public AltSizeAccessHistory(Parcel p) {
    	this.readFromParcel(p);
    }
    
    /**
     * Must read in exactly the order writeToParcel writes: three longs, then altsize_uri,
     * local_file_uri, entryUri; any mismatch shifts every later field.
     */
    public void readFromParcel(Parcel p) {
    	_id = p.readLong();
    	timestamp = p.readLong();
    	id_altsize = p.readLong();
    	altsize_uri = (Uri)p.readParcelable(this.getClass().getClassLoader());
    	local_file_uri = (Uri)p.readParcelable(this.getClass().getClassLoader());
    	entryUri = (Uri)p.readParcelable(this.getClass().getClassLoader());
    }
    
    @Override
    public void writeToParcel(Parcel p, int flags) {
    	p.writeLong(_id);
    	p.writeLong(timestamp);
    	p.writeLong(id_altsize);
    	// Null Uris are allowed; Parcel writes a null marker and readParcelable returns null for
    	// it.
    	p.writeParcelable(altsize_uri, 0);
    	p.writeParcelable(local_file_uri, 0);
    	p.writeParcelable(entryUri, 0);
    }
    
    @Override
    public int describeContents() {
    	return 0;
    }
    
    public static final Parcelable.Creator<AltSizeAccessHistory> CREATOR = new Parcelable.Creator<AltSizeAccessHistory>() {
    	public AltSizeAccessHistory createFromParcel(Parcel in) {
    		return new AltSizeAccessHistory(in);
    	}
    	
    	public AltSizeAccessHistory[] newArray(int size) {
    		return new AltSizeAccessHistory[size];
    	}
    };    

}
