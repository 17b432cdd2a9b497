/*
 * Binds the tag table to the base provider for the collection URI, naming the table, the identity
 * projection and the tag column for inserts, and enabling only insert and query.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrTagListProvider extends AbstractProvider {
	public TumblrTagListProvider(String pathForMatcher,
			String pathForContentUri, String mimeType) {
		super(pathForMatcher, pathForContentUri, mimeType, FLAG_INSERT | FLAG_QUERY);
	}

	@Override
	public String getTableName() {
		return TumblrTag.TABLE_NAME;
	}

	@Override
	public Map<String, String> getProjectionMap() {
		return TumblrTag.DEFAULT_PROJECTION;
	}

	@Override
	public String getInsertColumnNameForNullHack() {
		return TumblrTag.TAG;
	}
}
