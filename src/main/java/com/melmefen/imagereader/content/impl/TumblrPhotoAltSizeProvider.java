/*
 * Serves single photo-size entries on top of AbstractProvider, using the same table and projection
 * as the list provider.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrPhotoAltSizeProvider extends AbstractProvider {

	public TumblrPhotoAltSizeProvider(String pathForMatcher, String pathForContentUri, String mime) {
		// Entry paths allow delete, query and update but not insert;
		// TumblrPhotoAltSizeListProvider is the one that inserts.
		super(pathForMatcher,pathForContentUri,mime,FLAG_DELETE | FLAG_QUERY | FLAG_UPDATE);
	}
	
	@Override 
	public Map<String,String> getProjectionMap() {
		return TumblrPhotoAltSize.DEFAULT_PROJECTION;
	}
	
	@Override
	public String getTableName() {
		
		return TumblrPhotoAltSize.TABLE_NAME;
	}
	@Override
	public String getInsertColumnNameForNullHack() {
		return TumblrPhotoAltSize.ID_PHOTO;
	}
	

}
