/*
 * Sends a request to save a photo at a chosen size to one of two savers, picked by the
 * offline-private preference: the cache saver when it is set, the gallery saver otherwise. Both
 * entry points read the preference on every call, so a changed setting applies from the next save
 * onward.
 */
package com.melmefen.imagereader.content.images;

import android.content.Context;

import com.melmefen.imagereader.PreferenceKeys;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imagereader.utils.BitmapManager;

public class TumblrPictureSaver {

    private static final boolean DEBUG = false;

    private static final String TAG = "TumblrPictureSaver";

    /**
     * Static synchronized, so this method and saveImageDrawableManager lock the same class object
     * and never run at once across threads.
     */
    public static synchronized void saveImage(Context context, TumblrPhoto photo, TumblrPhotoAltSize altSize) {
        boolean isPrivate = PreferenceKeys.isOfflinePrivate(context);
        if (isPrivate) {
            TumblrPictureSaverToCache.saveImage(context, photo, altSize);
        }
        else {
            TumblrPictureSaverToGallery.saveImage(context, photo, altSize);
        }
    }

    /**
     * Same choice of saver, but passes the caller's BitmapManager through to it.
     */
    public static synchronized void saveImageDrawableManager(Context context, TumblrPhoto photo,
            TumblrPhotoAltSize altSize, BitmapManager bitmapManager) {
        boolean isPrivate = PreferenceKeys.isOfflinePrivate(context);
        if (isPrivate) {
            TumblrPictureSaverToCache.saveImageDrawableManager(context, photo, altSize, bitmapManager);
        }
        else {
            TumblrPictureSaverToGallery.saveImageDrawableManager(context, photo, altSize, bitmapManager);
        }
    }

}
