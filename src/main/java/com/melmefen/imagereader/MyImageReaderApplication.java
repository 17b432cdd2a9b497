package com.melmefen.imagereader;

import android.app.Application;
import android.content.Context;

/**
 * Sets the app's configurator before the content providers are created (they are created
 * before Application.onCreate).
 */
public class MyImageReaderApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ImageReaderConfig.getInstance().setConfigurator(new MyImageReaderConfigurator(base));
    }
}
