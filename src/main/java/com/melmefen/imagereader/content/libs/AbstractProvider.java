/*
 * Base for one table-backed provider that ProviderSwitcher registers under pathForMatcher. It
 * holds the matcher path, the content path, the mime type and a bit mask of allowed operations.
 * ProviderSwitcher checks that mask through the can methods before it forwards a request. Query,
 * insert, update and delete run SQLite calls on the subclass's table through DefaultProvider's
 * open helper, then notify the content resolver on the uri. Subclasses supply the table name, the
 * projection map and the null-hack column.
 */
package com.melmefen.imagereader.content.libs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.Map;

public abstract class AbstractProvider implements Provider {
	/**
	 * Each flag is a separate bit so flags can be OR-ed, e.g. FLAG_INSERT | FLAG_QUERY = 5 allows
	 * insert and query while ProviderSwitcher answers delete with 0 and update with 0.
	 */
	protected static final int FLAG_INSERT = 1;
	protected static final int FLAG_DELETE = 2;
	protected static final int FLAG_QUERY = 4;
	protected static final int FLAG_UPDATE = 8;

	/**
	 * Registered with the UriMatcher by ProviderSwitcher.addProvider; a trailing "#" also makes
	 * query read the row id from the uri.
	 */
	private String pathForMatcher;
	private String pathForContentUri;
	private String mimeType;

	private int flag;

	/**
	 * Cached by getContentURI after its first call.
	 */
	private Uri contentUri;

	/**
	 * constructor
	 * 
	 * @param pathForMatcher
	 * @param pathForContentUri
	 * @param mimeType
	 * @param flags
	 */
	public AbstractProvider(String pathForMatcher, String pathForContentUri,
			String mimeType, int flags) {
		this.pathForMatcher = pathForMatcher;
		this.pathForContentUri = pathForContentUri;
		this.mimeType = mimeType;
		this.flag = flags;
	}

	/**
	 * return abstract Uri for content
	 */
	public final Uri getContentURI(DefaultProvider contentProvider) {
		// Built once from the switcher's authority plus pathForContentUri; later calls return the
		// cached value whatever provider they pass.
		if (contentUri == null) {
			Uri authorityUri = Uri.parse(contentProvider
					.getProviderSwitcher().getAuthority());
			contentUri = Uri.withAppendedPath(authorityUri, pathForContentUri);
		}
		return contentUri;
	}

	

	/**
	 * Does nothing by default; ProviderSwitcher.onCreate ignores this return value.
	 */
	public boolean onCreate(DefaultProvider contentProvider) {
		
		return false;
	}

	public String getPathForMatcher() {
		return pathForMatcher;
	}
	
	/**
	 * return mime type
	 */
	public String getType(Uri uri, DefaultProvider contentProvider) {
		// The same mime type is returned for every uri routed here.
		return mimeType;
	}

	public boolean canInsert() {
		// Mask test, e.g. flag 5 (binary 0101): 5 & 1 == 1 gives true, while for delete 5 & 2 == 0
		// gives false.
		return (this.flag & FLAG_INSERT) == FLAG_INSERT;
	}

	public boolean canDelete() {
		return (this.flag & FLAG_DELETE) == FLAG_DELETE;
	}

	public boolean canQuery() {
		return (this.flag & FLAG_QUERY) == FLAG_QUERY;
	}

	public boolean canUpdate() {
		return (this.flag & FLAG_UPDATE) == FLAG_UPDATE;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder,
			DefaultProvider contentProvider) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTableName());
		// The builder maps the requested column names through the subclass's map.
		qb.setProjectionMap(getProjectionMap());

		SQLiteDatabase db = contentProvider.getDatabaseOpenHelper()
				.getReadableDatabase();
		// an entry uri without selection arguments addresses the row of its last segment
		if (selectionArgs == null && pathForMatcher.endsWith("#")) {
			// The caller's selection is replaced, e.g. pattern "images/#" with uri ".../images/12"
			// gives _ID=? with argument "12".
			selection = "_ID=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Lets the cursor observe the notifyChange calls made by insert, update and delete.
		c.setNotificationUri(contentProvider.getContext().getContentResolver(),
				uri);
		return c;
	}

	public Uri insert(Uri uri, ContentValues initialValues,
			DefaultProvider contentProvider) {
		ContentValues values;
		if (initialValues != null) {
			// A copy keeps the caller's values untouched; null becomes an empty set, which depends
			// on the null-hack column.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		SQLiteDatabase db = contentProvider.getDatabaseOpenHelper()
				.getWritableDatabase();
		
		// When values is empty, SQLite needs one column named to insert as NULL, which the
		// subclass supplies.
		long rowId = db.insert(getTableName(), getInsertColumnNameForNullHack(),
				values);
		// db.insert returns -1 on failure; e.g. rowId 7 gives the entry uri ".../7", which is both
		// notified and returned.
		if (rowId > 0) {

			Uri entryUri = ContentUris.withAppendedId(uri, rowId);
			contentProvider.getContext().getContentResolver()
					.notifyChange(entryUri, null);
			return entryUri;

		}
		// A failed insert reaches the caller as an exception rather than a null uri.
		throw new SQLException("Failed to insert row into " + uri);
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs, DefaultProvider contentProvider) {
		SQLiteDatabase db = contentProvider.getDatabaseOpenHelper()
				.getWritableDatabase();
		int count;
		// without selection arguments the row id is taken from the last uri segment
		if (selectionArgs == null) {
			// Any selection given without arguments is ignored here.
			count = db.update(getTableName(), values, "_ID=?",
					new String[] { uri.getLastPathSegment() });
		} else {
			count = db.update(getTableName(), values, selection, selectionArgs);
		}
		// Observers are notified even when no row changed.
		contentProvider.getContext().getContentResolver()
				.notifyChange(uri, null);
		return count;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs,
			DefaultProvider contentProvider) {
		SQLiteDatabase db = contentProvider.getDatabaseOpenHelper()
				.getWritableDatabase();

		int count;
		// without selection arguments the row id is taken from the last uri segment
		if (selectionArgs == null) {
			// As in update, any selection passed without arguments is dropped.
			count = db.delete(getTableName(), "_ID=?",
					new String[] { uri.getLastPathSegment() });
		} else {
			count = db.delete(getTableName(), selection, selectionArgs);
		}

		contentProvider.getContext().getContentResolver()
				.notifyChange(uri, null);
		return count;
	}

	/**
	 * abstract methods to implements in every single provider.
	 */
	public abstract String getTableName();

	/**
	 * Used by query as the builder's projection map.
	 */
	public abstract Map<String, String> getProjectionMap();

	/**
	 * Passed to db.insert as the nullColumnHack column.
	 */
	public abstract String getInsertColumnNameForNullHack();

	public ContentProviderResult applyBatchOperation(ContentProviderOperation operation, ContentProviderResult[] previousResults,
			int currentIndex,  DefaultProvider contentProvider) throws OperationApplicationException
	{
		// The operation is applied against the DefaultProvider, so it routes back through
		// ProviderSwitcher by its own uri; previousResults resolves back references to earlier
		// operations.
		return operation.apply(contentProvider, previousResults,currentIndex);
	}
}
