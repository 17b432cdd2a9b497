/*
 * Binds the video player table to the base provider for single-entry URIs, enabling delete, query
 * and update but not insert. It uses the same table, identity projection and id_post insert column
 * as the list provider.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrVideoPlayerProvider extends AbstractProvider {
	public TumblrVideoPlayerProvider(String pathForMatcher,
			String pathForContentUri, String mimeType) {
		super(pathForMatcher, pathForContentUri, mimeType, FLAG_DELETE | FLAG_QUERY | FLAG_UPDATE);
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
