/*
 * Maps a single-post path onto the post table with the default projection. It registers the
 * delete, query and update flags, leaving every operation to the base class.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrPostProvider extends AbstractProvider{


    public TumblrPostProvider(String pathForMatcher, String pathForContentUri, String mimeType) {
        super(pathForMatcher,pathForContentUri, mimeType, FLAG_DELETE | FLAG_QUERY | FLAG_UPDATE);
    }
    
    @Override
    public Map<String, String> getProjectionMap() {
        return TumblrPost.DEFAULT_PROJECTION;
    }

    @Override
    public String getTableName() {
        return TumblrPost.TABLE_NAME;
    }
    
    @Override
    public String getInsertColumnNameForNullHack() {
        return "title";
    }
}
