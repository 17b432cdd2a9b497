/*
 * Serves the collection of photos on top of AbstractProvider, allowing insert and query against
 * the photo table.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrPhotoListProvider extends AbstractProvider {

	public TumblrPhotoListProvider(String pathForMatcher, String pathForContentUri, String mime) {
		super(pathForMatcher,pathForContentUri,mime,FLAG_INSERT | FLAG_QUERY);
	}
	
	@Override 
	public Map<String,String> getProjectionMap() {
		return TumblrPhoto.DEFAULT_PROJECTION;
	}
	
	@Override
	public String getTableName() {
		
		return TumblrPhoto.TABLE_NAME;
	}
	@Override
	public String getInsertColumnNameForNullHack() {
		// CAPTION is the column named to the base class for inserts whose values are empty.
		return TumblrPhoto.CAPTION;
	}
	

}
