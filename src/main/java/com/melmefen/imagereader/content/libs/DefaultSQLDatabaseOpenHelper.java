package com.melmefen.imagereader.content.libs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of a DefaultProvider, running the provider's create and upgrade scripts.
 */
public class DefaultSQLDatabaseOpenHelper extends SQLiteOpenHelper {

	private DefaultProvider provider;

	public DefaultSQLDatabaseOpenHelper(Context context, DefaultProvider provider) {
		super(context, provider.getDatabaseName(), provider.getCursorFactory(), provider.getDatabaseVersion());
		this.provider = provider;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		execScript(db, provider.getCreateDatabaseFullScript());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		execScript(db, provider.getUpgradeDatabaseFullScript(oldVersion, newVersion));
		onCreate(db);
	}

	/**
	 * execSQL runs a single statement: the script is run one statement at a time.
	 */
	private static void execScript(SQLiteDatabase db, String script) {
		for (String statement : script.split(";")) {
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
	}
}
