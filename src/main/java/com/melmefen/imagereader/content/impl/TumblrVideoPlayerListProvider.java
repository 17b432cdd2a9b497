/*
 * Binds the video player table to the base provider for the collection URI and enables only insert
 * and query. The column it hands over for the insert null hack is id_post, where the tag providers
 * use the tag column.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrVideoPlayerListProvider extends AbstractProvider {
	public TumblrVideoPlayerListProvider(String pathForMatcher,
			String pathForContentUri, String mimeType) {
		super(pathForMatcher, pathForContentUri, mimeType, FLAG_INSERT | FLAG_QUERY);
	}

	@Override
	public String getTableName() {
		return TumblrVideoPlayer.TABLE_NAME;
	}

	@Override
	public Map<String, String> getProjectionMap() {
		return TumblrVideoPlayer.DEFAULT_PROJECTION;
	}

	@Override
	public String getInsertColumnNameForNullHack() {
		return TumblrVideoPlayer.ID_POST;
	}
}
