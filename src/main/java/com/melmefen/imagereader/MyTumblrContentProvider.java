package com.melmefen.imagereader;

import com.melmefen.imagereader.content.impl.TumblrContentProvider;

/**
 * The app's posts database, under the configurator's content provider authority.
 */
public class MyTumblrContentProvider extends TumblrContentProvider {

    public MyTumblrContentProvider() {
        super(ImageReaderConfig.getInstance().getConfigurator().getContentProviderAuthority());
    }
}
