/*
 * Binds the tag table to the base provider for single-entry URIs, enabling delete, query and
 * update but not insert, and reuses the table name, identity projection and tag column from
 * TumblrTag.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrTagProvider extends AbstractProvider {
	public TumblrTagProvider(String pathForMatcher,
			String pathForContentUri, String mimeType) {
		super(pathForMatcher, pathForContentUri, mimeType, FLAG_DELETE | FLAG_QUERY | FLAG_UPDATE);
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
