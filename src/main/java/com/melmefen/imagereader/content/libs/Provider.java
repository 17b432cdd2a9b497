package com.melmefen.imagereader.content.libs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

/**
 * Interface of a provider. Equivalent of ContentProvider class. This interfaces
 * is used to chose a corresponding request method and avoid if/else tree behind
 * content provider implementation.
 * 
 * 
 */
public interface Provider {

	/**
	 * @return Uri root of this content provider like
	 *         content://media/external/images/media
	 * 
	 *         also called root URI
	 */
	public Uri getContentURI(DefaultProvider contentProvider);

	public boolean onCreate(DefaultProvider contentProvider);

	/**
	 * A UriMatcher pattern relative to the authority. AbstractProvider.query treats a pattern
	 * ending in "#" as addressing a single row.
	 */
	public String getPathForMatcher();

	/**
	 * ProviderSwitcher checks these before dispatching. A disallowed call returns 0 or null rather
	 * than throwing.
	 */
	public boolean canInsert();

	public boolean canDelete();

	public boolean canQuery();

	public boolean canUpdate();

	public String getType(Uri uri, DefaultProvider contentProvider);

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, DefaultProvider contentProvider);

	public Uri insert(Uri uri, ContentValues values, DefaultProvider contentProvider);

	public int delete(Uri uri, String selection, String[] selectionArgs, DefaultProvider contentProvider);

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs, DefaultProvider contentProvider);

	/**
	 * previousResults holds the results of the earlier operations in the batch, for back
	 * references. currentIndex is this operation's position.
	 */
	public ContentProviderResult applyBatchOperation(
			ContentProviderOperation operation,
			ContentProviderResult[] previousResults, int currentIndex,
			DefaultProvider contentProvider)
			throws OperationApplicationException;
}
