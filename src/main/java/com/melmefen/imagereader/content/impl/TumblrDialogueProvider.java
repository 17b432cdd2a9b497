/*
 * Serves a single dialogue entry through AbstractProvider. It allows delete, query and update, but
 * not insert, on table t_dialogue, using TumblrDialogue's identity projection. ID_POST is still
 * reported as the insert null-hack column.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class TumblrDialogueProvider extends AbstractProvider {

    public TumblrDialogueProvider(String pathForMatcher, String pathForContentUri, String mimeType) {
        super(pathForMatcher, pathForContentUri, mimeType, FLAG_DELETE | FLAG_QUERY | FLAG_UPDATE);
    }

    @Override
    public Map<String, String> getProjectionMap() {
        return TumblrDialogue.DEFAULT_PROJECTION;
    }

    @Override
    public String getTableName() {
        return TumblrDialogue.TABLE_NAME;
    }

    @Override
    public String getInsertColumnNameForNullHack() {
        return TumblrDialogue.ID_POST;
    }

}
