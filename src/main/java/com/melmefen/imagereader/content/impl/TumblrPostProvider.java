package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrPostProvider extends AbstractProvider{


    public TumblrPostProvider(String pathForMatcher, String pathForContentUri, String mimeType) {
        super(pathForMatcher,pathForContentUri, mimeType, 14);
    }
    
    @Override
    public Map<String, String> getProjectionMap() {
        return TumblrPost.DEFAULT_PROJECTION;
    }

    @Override
    public String getTableName() {
        return "t_post";
    }
    
    @Override
    public String getInsertColumnNameForNullHack() {
        return "title";
    }
}
