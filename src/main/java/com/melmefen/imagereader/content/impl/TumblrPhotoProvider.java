/*
 * Serves single photo entries on top of AbstractProvider, with delete, query and update but no
 * insert.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrPhotoProvider extends AbstractProvider {

	public TumblrPhotoProvider(String pathForMatcher, String pathForContentUri, String mime) {
		super(pathForMatcher,pathForContentUri,mime,FLAG_DELETE | FLAG_QUERY | FLAG_UPDATE);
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
		// Matches the list provider, so both photo providers pass the base class the same insert
		// column.
		return TumblrPhoto.CAPTION;
	}
	

}
