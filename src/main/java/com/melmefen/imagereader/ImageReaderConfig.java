package com.melmefen.imagereader;

/**
 * Holds the configurator of the image reader. The application sets it once, before any of its
 * content providers is created.
 */
public class ImageReaderConfig {

    private static final ImageReaderConfig instance = new ImageReaderConfig();

    private ImageReaderConfigurator configurator;

    public static ImageReaderConfig getInstance() {
        return instance;
    }

    public ImageReaderConfigurator getConfigurator() {
        return configurator;
    }

    public void setConfigurator(ImageReaderConfigurator configurator) {
        this.configurator = configurator;
    }
}
