package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrBlogListProvider extends AbstractProvider {

	public TumblrBlogListProvider(String patternForUri, String mimePath,
			String mimeType) {
		super(patternForUri, mimePath, mimeType, 5);
	}

	@Override
	public Map<String, String> getProjectionMap() {
		return TumblrBlog.DEFAULT_PROJECTION;
	}

	@Override
	public String getTableName() {
		return "t_blog";
	}

	@Override
	public String getInsertColumnNameForNullHack() {
		return "title";
	}

}
