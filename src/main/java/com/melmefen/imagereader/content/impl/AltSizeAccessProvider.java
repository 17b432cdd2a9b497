/*
 * Provider for a single alt-size access history entry, enabling delete, query and update (no
 * insert), over the same table, projection and insert column as the list provider.
 */
package com.melmefen.imagereader.content.impl;

import com.melmefen.imagereader.content.libs.AbstractProvider;

import java.util.Map;

public class AltSizeAccessProvider extends AbstractProvider {

	public AltSizeAccessProvider(String patternForUri, String mimePath,
			String mimeType) {
		super(patternForUri, mimePath, mimeType, FLAG_DELETE | FLAG_QUERY | FLAG_UPDATE);
	}

	@Override
	public Map<String, String> getProjectionMap() {
		return AltSizeAccessHistory.DEFAULT_PROJECTION;
	}

	@Override
	public String getTableName() {
		return AltSizeAccessHistory.TABLE_NAME;
	}

	@Override
	public String getInsertColumnNameForNullHack() {
		return AltSizeAccessHistory.ID_ALTSIZE;
	}


}
