package com.melmefen.imagereader.utils;

import android.graphics.BitmapFactory;

/**
 * Some kind of bitmap decode maintainer for cancelling quickly bitmap decode thread (Loaders or (a)sync tasks)
 * (when we need to return rapidly to previous fragment)
 * This class requires no LifeCycle (We do not intend to destroy it)
 * 
 */
public class BitmapManager {
    
    /**
     * Should be set at FALSE for production
     */
    private static final boolean DEBUG = false;


    private BitmapFactory.Options mBitmapOptions=null;
    private boolean isCancelled=false;
    
    /**
     * Check if loading/decoding thread should terminate.
     * 
     * @return true once cancel() has been called, false otherwise
     */
    synchronized public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Marks this manager as cancelled and requests the current decode to stop
     */
    synchronized public void cancel() {
        isCancelled=true;
        if (mBitmapOptions != null) {
            mBitmapOptions.requestCancelDecode();
        }
    }
    
    synchronized public void setBitmapOptions(BitmapFactory.Options bitmapOptions) {
        this.mBitmapOptions = bitmapOptions;
    }
    
    synchronized public BitmapFactory.Options getBitmapOptions() {
        return mBitmapOptions;
    }


}
