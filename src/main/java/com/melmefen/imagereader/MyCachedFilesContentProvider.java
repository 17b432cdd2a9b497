package com.melmefen.imagereader;

import com.melmefen.imagereader.content.images.CachedFilesContentProvider;

/**
 * The app's private picture cache, under the configurator's cached files authority.
 */
public class MyCachedFilesContentProvider extends CachedFilesContentProvider {

    public MyCachedFilesContentProvider() {
        super(ImageReaderConfig.getInstance().getConfigurator().getCachedFilesContentProviderAuthority());
    }
}
