/*
 * Supplies SQL text kept as string resources, found either by resource id or by resource name
 * within the app's package. One shared instance is handed out by getInstance.
 */
package com.melmefen.imagereader.content.libs;

import android.content.Context;

/**
 * Implements SQL request factory from text on android resource file string.xml
 */
public class AndroidResourceQueryFactory implements SQLiteQueryFactory {

	private static final String TAG = "AndroidResourceQueryFactory";
	private static final boolean DEBUG = false;
	
	private static AndroidResourceQueryFactory instance;

	/**
	 * singleton getter
	 */
	public static AndroidResourceQueryFactory getInstance() {
		// Created on the first call, then reused.
		if (instance == null)
			instance = new AndroidResourceQueryFactory();

		return instance;
	}

	public String buildQuery(int resId, Context context) {
		return context.getString(resId);
	}

	
	public String buildQuery(String queryId, Context context)
	{
		int stringId;
		// getIdentifier returns 0 when no string resource has that name, and the caller then gets
		// null.
		if((stringId = context.getResources().getIdentifier(queryId, "string", context.getPackageName())) == 0)
			return null;
		else
			return context.getResources().getString(stringId);
	}
}
