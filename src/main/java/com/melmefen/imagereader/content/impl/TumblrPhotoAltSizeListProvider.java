/*
 * Serves the collection of photo sizes on top of AbstractProvider, allowing only insert and query,
 * and backs them with the alt-size table and its identity projection.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrPhotoAltSizeListProvider extends AbstractProvider {

	private static final boolean DEBUG=false;
	
	public TumblrPhotoAltSizeListProvider(String pathForMatcher, String pathForContentUri, String mime) {
		super(pathForMatcher,pathForContentUri,mime,FLAG_INSERT | FLAG_QUERY);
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
		// ID_PHOTO is the column named to the base class for inserts whose values are empty.
		return TumblrPhotoAltSize.ID_PHOTO;
	}
	

}
