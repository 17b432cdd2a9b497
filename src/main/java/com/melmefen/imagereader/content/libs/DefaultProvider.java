/*
 * Base ContentProvider that forwards each call to the subclass's ProviderSwitcher, passing itself
 * so providers reach the context and the database helper. onCreate builds the open helper before
 * the providers' own onCreate runs. Subclasses supply the database name, version, cursor factory,
 * create and upgrade scripts, and the switcher.
 */
package com.melmefen.imagereader.content.libs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

/**
 * This is a wrapper class implementing a SQLite ContentProvider
 * 
 */
public abstract class DefaultProvider extends ContentProvider {

	/**
	 * Prefixes for Android's directory and single-item cursor mime types.
	 */
	public static String MIME_DIR = "vnd.android.cursor.dir/";
	public static String MIME_ITEM = "vnd.android.cursor.item/";

	/**
	 * Set only in onCreate, so getDatabaseOpenHelper returns null before that.
	 */
	private DefaultSQLDatabaseOpenHelper sqlOpenHelper;

	/**
	 * abstract methods to implements in every single provider itself to give
	 * informations about database
	 */
	public abstract String getDatabaseName();

	public abstract SQLiteDatabase.CursorFactory getCursorFactory();

	public abstract int getDatabaseVersion();

	public abstract ProviderSwitcher getProviderSwitcher();

	protected abstract String getCreateDatabaseFullScript();

	protected abstract String getUpgradeDatabaseFullScript(int fromVersion,
			int currentVersion);

	/**
	 * return sql request orchestrator
	 * 
	 * @return
	 */
	public SQLiteQueryFactory getQueryFactory() {
		// The shared resource-backed factory, which reads SQL from string resources.
		return AndroidResourceQueryFactory.getInstance();
	}

	/**
	 * return sql open helper
	 * 
	 * @return
	 */
	public DefaultSQLDatabaseOpenHelper getDatabaseOpenHelper() {
		return sqlOpenHelper;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	public final String getType(Uri uri) {
		// Gives null when no registered path matches the uri.
		return getProviderSwitcher().getType(uri, this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		// Gives 0 when the uri matches no provider or its provider lacks the delete flag.
		return getProviderSwitcher().delete(uri, selection, selectionArgs, this);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	public final Uri insert(Uri uri, ContentValues values) {
		// Gives null when the uri is unmatched or its provider lacks the insert flag.
		return getProviderSwitcher().insert(uri, values, this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	public final boolean onCreate() {
		// The helper must exist before the providers' onCreate, since they reach the database
		// through it; ProviderSwitcher.onCreate returns false.
		sqlOpenHelper = new DefaultSQLDatabaseOpenHelper(getContext(), this);
		return getProviderSwitcher().onCreate(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Gives null when the uri is unmatched or its provider lacks the query flag.
		return getProviderSwitcher().query(uri, projection, selection,
				selectionArgs, sortOrder, this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	public final int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Gives 0 when the uri is unmatched or its provider lacks the update flag.
		return getProviderSwitcher().update(uri, values, selection,
				selectionArgs, this);
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// Operations are routed one by one by their uri, and an unmatched uri throws
		// OperationApplicationException.
		return getProviderSwitcher().applyBatch(operations,this);
	}

}
