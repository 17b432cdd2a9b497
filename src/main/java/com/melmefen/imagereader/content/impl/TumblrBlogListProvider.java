/*
 * Provider for the Tumblr blog table as a whole, enabling insert and query with TumblrBlog's table
 * name and projection, and "title" as the insert column.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrBlogListProvider extends AbstractProvider {

	public TumblrBlogListProvider(String patternForUri, String mimePath,
			String mimeType) {
		super(patternForUri, mimePath, mimeType, FLAG_INSERT | FLAG_QUERY);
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
