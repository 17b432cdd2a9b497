package com.melmefen.imagereader.content.libs;

import android.content.Context;

/**
 * Request creator interface.
 * 
 * 
 */
public interface SQLiteQueryFactory {

	/**
	 * return a request to feed queries
	 * 
	 * @param resId
	 *            ressource id that point on a request string
	 * @param context
	 *            context that contain resources
	 * @return request
	 */
	public String buildQuery(int resId, Context context);

	/**
	 * return a request to feed queries
	 * 
	 * @param queryId
	 *            query name
	 * @param context
	 *            context that contain resources
	 * @return request
	 */
	public String buildQuery(String queryId, Context context);
}
