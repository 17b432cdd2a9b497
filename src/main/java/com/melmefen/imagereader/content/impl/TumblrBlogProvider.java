/*
 * Provider for a single Tumblr blog row, enabling delete, query and update on TumblrBlog's table,
 * with "title" as the insert column.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrBlogProvider extends AbstractProvider {

	public TumblrBlogProvider(String patternForUri, String mimePath,
			String mimeType) {
		super(patternForUri, mimePath, mimeType, FLAG_DELETE | FLAG_QUERY | FLAG_UPDATE);
	}

	@Override
	public Map<String, String> getProjectionMap() {
		return TumblrBlog.DEFAULT_PROJECTION;
	}

	@Override
	public String getTableName() {
		return TumblrBlog.TABLE_NAME;
	}

	@Override
	public String getInsertColumnNameForNullHack() {
		return "title";
	}

}
