/*
 * Loads a photo's image into a view for two screens, a gallery that prefers the original size and
 * a carousel that only uses the best-fit size. Each request is wrapped in a background task and
 * handed to DisplayImagePool, which runs one task per photo at a time and queues the rest until it
 * finishes. A task first re-reads the photo and size records, then walks a chain: show a locally
 * stored file, otherwise show a progress bar, try the other stored size, then download over the
 * network. Every step of the chain checks the task's BitmapManager first and stops once it has
 * been cancelled. All view changes are posted as runnables to the caller's Handler, which swap the
 * ViewAnimator child and give the image view a stream callable to read.
 */
package com.melmefen.imagereader.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import com.melmefen.imagereader.PreferenceKeys;
import com.melmefen.imagereader.client.components.FairyGifImageView;
import com.melmefen.imagereader.client.components.InputStreamCallables;
import com.melmefen.imagereader.content.images.TumblrPictureSaver;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imaginator.FairyImaginator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DrawableManager {
  
  /**
   * Shared by every touch listener installed by the display runnables. Because
   * GalleryImageGestureListener returns true from onSingleTapUp, onTouchEvent returns true on the
   * finger-up event of a single tap, which is what the listeners treat as a tap.
   */
  private final GestureDetector galleryGestureDetector = new GestureDetector(new GalleryImageGestureListener());
  /**
   * Every log call in this class, including those in the inner classes, is wrapped in a check of
   * this flag. Being static, one setting applies to all instances.
   */
  static boolean DEBUG = false;
  /**
   * Keyed by the image Uri. Only the three fetch methods read and write it, so a bitmap decoded by
   * any one of them is returned by the others for the same Uri.
   */
  private final BitmapCache softBitmapCache = new BitmapCache();
  
  /**
   * Returns the cached bitmap when one exists and has not been recycled; otherwise decodes the Uri
   * and caches the result. A failed decode returns null and is not cached, so the next call for
   * that Uri tries to decode again.
   */
  private Bitmap fetchFullSizeOriginalDrawable(Context context, Uri bitmapUri) {
    Bitmap bmp = this.softBitmapCache.get(bitmapUri);
    if (bmp == null || bmp.isRecycled()) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "image url:" + bitmapUri);// debug
      bmp = BitmapUtils.decodeFullSizeUri(bitmapUri, context, null);
      if (bmp != null) {
        this.softBitmapCache.put(bitmapUri, bmp);
      } else {
        if (DEBUG) Log.w(this.getClass().getSimpleName(), "could not get fullsize");
      }
    }
    return bmp;
  }
  
  /**
   * Same lookup, decode and cache steps as fetchFullSizeOriginalDrawable, against the same cache,
   * with the same null result when the decode fails.
   */
  @SuppressWarnings("unused")
  private Bitmap fetchFullSizeBestFitDrawable(Context context, Uri bitmapUri) {
    Bitmap bmp = this.softBitmapCache.get(bitmapUri);
    if (bmp == null || bmp.isRecycled()) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "image url:" + bitmapUri);// debug
      bmp = BitmapUtils.decodeFullSizeUri(bitmapUri, context, null);
      if (bmp != null) {
        this.softBitmapCache.put(bitmapUri, bmp);
      } else {
        if (DEBUG) Log.w(this.getClass().getSimpleName(), "could not get fullsize");
      }
    }
    return bmp;
  }
  
  /**
   * Same lookup, decode and cache steps as the other two fetch methods; a recycled cached bitmap
   * is treated as a miss and replaced by a fresh decode.
   */
  private Bitmap fetchFullSizeDrawable(Context context, Uri bitmapUri) {
    Bitmap bmp = this.softBitmapCache.get(bitmapUri);
    if (bmp == null || bmp.isRecycled()) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "image url:" + bitmapUri);// debug
      bmp = BitmapUtils.decodeFullSizeUri(bitmapUri, context, null);
      if (bmp != null) {
        this.softBitmapCache.put(bitmapUri, bmp);
      } else {
        if (DEBUG) Log.w(this.getClass().getSimpleName(), "could not get fullsize");
      }
    }
    return bmp;
  }
  
  /**
   * Returns at once: the pool is created on first use, then it either starts the new task or
   * queues it behind a task already running for the same photo.
   */
  private void displayAsyncInGallery(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize originalSize,
      TumblrPhotoAltSize bestFitSize, FairyGifImageView imageView, ProgressBar progressBar, ViewAnimator animator, View parentOfImageViewInAnimator,
      View parentOfProgressBarInAnimator, boolean playAnimation) {
    if (this.displayImagePool == null) this.displayImagePool = new DisplayImagePool();
    displayImagePool.addTaskGallery(photo, new DisplayAsyncInGalleryTask(context, handler, photo, originalSize, bestFitSize, imageView, progressBar,
        animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, playAnimation));
  }
  
  /**
   * Carousel counterpart of displayAsyncInGallery. It takes no original size, because the carousel
   * chain only ever loads the best-fit image.
   */
  private void displayAsyncInCarousel(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize bestFitSize,
      FairyGifImageView imageView, ProgressBar progressBar, ViewAnimator animator, View parentOfImageViewInAnimator, View parentOfProgressBarInAnimator,
      boolean playAnimation) {
    if (this.displayImagePool == null) this.displayImagePool = new DisplayImagePool();
    displayImagePool.addTaskCarousel(photo, new DisplayAsyncInCarouselTask(context, handler, photo, bestFitSize, imageView, progressBar, animator,
        parentOfImageViewInAnimator, parentOfProgressBarInAnimator, playAnimation));
  }
  
  /**
   * Runs on a task's background thread and may block on disk and network work. Null photo or size
   * records, or a cancelled manager, end it before any view work is posted.
   */
  private void displayGallery(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize originalSize, TumblrPhotoAltSize bestFitSize,
      FairyGifImageView imageView, ProgressBar progressBar, ViewAnimator animator, View parentOfImageViewInAnimator, View parentOfProgressBarInAnimator,
      BitmapManager bitmapManager, boolean playAnimation) {
    if (photo == null) return;
    if (originalSize == null) return;
    if (bestFitSize == null) return;
    
    if (bitmapManager.isCancelled()) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "displayGallery cancelled on " + photo.get_id());
      return;
    }
    
    // All three records are re-read from their content entries before any local file uri is read,
    // so the checks below see the uris most recently written back by the download steps.
    TumblrHelper.queryForContent(context, photo.getEntryUri(), photo);
    TumblrHelper.queryForContent(context, originalSize.getEntryUri(), originalSize);
    TumblrHelper.queryForContent(context, bestFitSize.getEntryUri(), bestFitSize);
    
    // Doubles as a flag. It is set whenever the original has a local uri, whether or not that file
    // opens. The fallback block below therefore runs only when the original has no local uri at
    // all.
    Callable<InputStream> bmp = null;
    if (DEBUG) Log.d(this.getClass().getSimpleName(), "displayGallery called on " + photo.get_id());
    
    // try to get the original
    Uri originalUri = originalSize.getLocal_file_uri();
    if (originalUri != null) {
      bmp = new InputStreamCallables.ContentInputStreamCallable(context, originalUri);
      // When the stored original opens, it is shown straight away and the access history is
      // updated; nothing further is loaded for this photo.
      if (isStored(context, originalUri)) {
        if (DEBUG) Log.d(this.getClass().getSimpleName(), "displayGallery : large bitmap for " + photo.get_id() + " is in cache, displaying it");
        TumblrHelper.updateAccessHistory(context, originalSize);
        if (playAnimation) {
          // View changes are posted because this method runs off the handler's thread. Both
          // runnable classes take the same arguments, and playAnimation only decides which one is
          // built.
          handler.post(new DisplayBitmapInImageViewRunnable(context, originalUri, imageView, bmp, animator, parentOfImageViewInAnimator));
        } else {
          handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, originalUri, imageView, bmp, animator, parentOfImageViewInAnimator));
        }
      }
    }
    
    // no large
    // try to get the bestfit
    if (bmp == null) {
      Uri bestFitUri = bestFitSize.getLocal_file_uri();
      if (bestFitUri != null) {
        bmp = new InputStreamCallables.ContentInputStreamCallable(context, bestFitUri);
        if (isStored(context, bestFitUri)) {
          if (DEBUG) Log.d(this.getClass().getSimpleName(), "displayGallery : bestfit bitmap for " + photo.get_id() + " is in cache, displaying it");
          TumblrHelper.updateAccessHistory(context, bestFitSize);
          if (playAnimation) {
            handler.post(new DisplayBitmapInImageViewRunnable(context, bestFitUri, imageView, bmp, animator, parentOfImageViewInAnimator));
          } else {
            handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, bestFitUri, imageView, bmp, animator, parentOfImageViewInAnimator));
          }
        }
      } else {
        // load progress bar while we wait for bestfit load
        if (DEBUG) Log.d(this.getClass().getSimpleName(), "displayGallery : no downloaded bestfit bitmap to display " + photo.get_id()
            + ", displaying progress bar");
        // A progress bar is posted only when the best-fit has no local uri. If it has one whose
        // file no longer opens, neither an image nor a progress bar is posted here.
        handler.post(new DisplayProgressBarInImageViewRunnable(imageView, progressBar, animator, parentOfProgressBarInAnimator));
      }
      
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "displayGallery : large bitmap for " + photo.get_id() + " is not in cache, loading from SD");
      // Reached whether or not a best-fit image was just shown, so the original is still looked
      // for on disk and, failing that, fetched from the network.
      loadOriginalImageFromSdGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator,
          parentOfProgressBarInAnimator, bitmapManager, playAnimation);
    }
    
  }
  
  /** Whether the stored file behind the uri can still be opened. */
  private static boolean isStored(Context context, Uri uri) {
    // The stream is opened and closed again straight away without reading it. The answer depends
    // only on whether a stream was returned, not on whether the file decodes.
    InputStream stored = BitmapUtils.fetchLocalInputStream(uri, context);
    StreamUtils.closeInputStream(stored);
    return stored != null;
  }
  
  /**
   * Shows the stored original when its file opens. Otherwise it runs two steps in order on this
   * same thread: the stored best-fit failover, then the network download of the original.
   */
  private void loadOriginalImageFromSdGallery(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize originalSize,
      TumblrPhotoAltSize bestFitSize, FairyGifImageView imageView, ProgressBar progressBar, ViewAnimator animator, View parentOfImageViewInAnimator,
      View parentOfProgressBarInAnimator, BitmapManager bitmapManager, boolean playAnimation) {
    if (bitmapManager.isCancelled()) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "loadOriginalImageFromSdGallery cancelled on " + photo.get_id());
      return;
    }
    
    if (DEBUG) Log.d(this.getClass().getSimpleName(), "loadOriginalImageFromSdGallery called on " + photo.get_id());
    Uri bmpUri = originalSize.getLocal_file_uri();
    
    if (bmpUri != null) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "image url:" + bmpUri);// debug
      Callable<InputStream> bmp = new InputStreamCallables.ContentInputStreamCallable(context, bmpUri);
      // The Uri is passed to the display runnable so it can install the long-press and tap
      // listeners that open this file.
      if (isStored(context, bmpUri)) {
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "loadOriginalImageFromSdGallery : large bitmap loaded for " + photo.get_id()
                                                     + " adding to large cache");
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "loadOriginalImageFromSdGallery : large bitmap loaded for " + photo.get_id()
                                                     + " displaying it");
        TumblrHelper.updateAccessHistory(context, originalSize);
        if (playAnimation) {
          handler.post(new DisplayBitmapInImageViewRunnable(context, bmpUri, imageView, bmp, animator, parentOfImageViewInAnimator));
        } else {
          handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, bmpUri, imageView, bmp, animator, parentOfImageViewInAnimator));
        }
      } else {
        if (DEBUG) Log.w(this.getClass().getSimpleName(), "could not get fullsize");
        if (DEBUG) Log.d(this.getClass().getSimpleName(), "loadOriginalImageFromSdGallery : large bitmap not correct for " + photo.get_id()
            + " loading bestfit from sd");
        // The failover runs before the download, so a stored best-fit can be on screen while the
        // download blocks this thread. The download's own post then replaces it.
        loadBestImageFailoverFromSdGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator,
            parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "loadOriginalImageFromSdGallery : large bitmap not correct for " + photo.get_id()
                                                     + " downloading large from net");
        downloadOriginalImageFromNetGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator,
            parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
      }
    } else {
      if (DEBUG)
        Log.d(this.getClass().getSimpleName(), "loadOriginalImageFromSdGallery : large bitmap not saved on SD for " + photo.get_id()
                                                   + " loading bestfit from sd");
      // Same two steps as when the original file fails to open: show a stored best-fit if there is
      // one, then fetch the original from the network.
      loadBestImageFailoverFromSdGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator,
          parentOfProgressBarInAnimator, bitmapManager, playAnimation);
      if (DEBUG)
        Log.d(this.getClass().getSimpleName(), "loadOriginalImageFromSdGallery : large bitmap not saved on SD for " + photo.get_id()
                                                   + " downloading large from net");
      downloadOriginalImageFromNetGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator,
          parentOfProgressBarInAnimator, bitmapManager, playAnimation);
    }
    
  }
  
  /**
   * Only displays; it never downloads. When the best-fit has no uri or its file does not open,
   * nothing is posted, and the view keeps whatever it already shows.
   */
  private void loadBestImageFailoverFromSdGallery(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize originalSize,
      TumblrPhotoAltSize bestFitSize, FairyGifImageView imageView, ProgressBar progressBar, ViewAnimator animator, View parentOfImageViewInAnimator,
      View parentOfProgressBarInAnimator, BitmapManager bitmapManager, boolean playAnimation) {
    if (bitmapManager.isCancelled()) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "loadBestImageFailoverFromSdGallery cancelled on " + photo.get_id());
      return;
    }
    
    if (DEBUG) Log.d(this.getClass().getSimpleName(), "loadBestImageFailoverFromSdGallery called on " + photo.get_id());
    Uri bmpUri = bestFitSize.getLocal_file_uri();
    
    if (bmpUri != null) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "image url:" + bmpUri);// debug
      Callable<InputStream> bmp = new InputStreamCallables.ContentInputStreamCallable(context, bmpUri);
      // On success the access history of the best-fit record is updated, just as the original's is
      // when the original is shown.
      if (isStored(context, bmpUri)) {
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "loadBestImageFailoverFromSdGallery : bestfit bitmap loaded for " + photo.get_id()
                                                     + " adding to bestfit cache");
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "loadBestImageFailoverFromSdGallery : bestfit bitmap loaded for " + photo.get_id()
                                                     + " displaying it");
        TumblrHelper.updateAccessHistory(context, bestFitSize);
        if (playAnimation) {
          handler.post(new DisplayBitmapInImageViewRunnable(context, bmpUri, imageView, bmp, animator, parentOfImageViewInAnimator));
        } else {
          handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, bmpUri, imageView, bmp, animator, parentOfImageViewInAnimator));
        }
      } else {
        if (DEBUG) Log.w(this.getClass().getSimpleName(), "could not get bestfit failover");
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "loadBestImageFailoverFromSdGallery : didnt work for " + photo.get_id()
                                                     + " doing nothing");
      }
    }
  }
  
  /**
   * Chooses by connectivity. Offline, nothing more is loaded. Online but not on wifi, only the
   * best-fit is downloaded. On wifi, the original is downloaded first, and the best-fit is
   * downloaded instead if saving or reopening the original fails.
   */
  private void downloadOriginalImageFromNetGallery(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize originalSize,
      TumblrPhotoAltSize bestFitSize, FairyGifImageView imageView, ProgressBar progressBar, ViewAnimator animator, View parentOfImageViewInAnimator,
      View parentOfProgressBarInAnimator, BitmapManager bitmapManager, boolean playAnimation) {
    if (bitmapManager.isCancelled()) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "downloadOriginalImageFromNetGallery cancelled on " + photo.get_id());
      return;
    }
    
    if (DEBUG) Log.d(this.getClass().getSimpleName(), "downloadOriginalImageFromNetGallery called on " + photo.get_id());
    boolean connected = ConnectivityUtils.isOnline(context);
    if (connected == true) {
      if (DEBUG)
        Log.d(this.getClass().getSimpleName(), "downloadOriginalImageFromNetGallery : for " + photo.get_id()
                                                   + ", device is online");
      boolean wifiConnected = ConnectivityUtils.isWifi(context);
      if (wifiConnected == true) {
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "downloadOriginalImageFromNetGallery : for " + photo.get_id()
                                                     + ", device is on wifi, saving large");
        // download and save then display
        TumblrPictureSaver.saveImageDrawableManager(context, photo, originalSize, bitmapManager);
        Uri bmpUri = originalSize.getLocal_file_uri();
        if (bmpUri != null) {
          ContentValues values = new ContentValues();
          values.put(TumblrPhotoAltSize.LOCAL_FILE_URI, bmpUri.toString());
          // The new uri is written back to the row whose _id matches this record. This lets a
          // later queryForContent find the file on disk instead of downloading it again.
          context.getContentResolver().update(originalSize.getEntryUri(), values, "_id=?", new String[] { originalSize.get_id() + "" });
          if (DEBUG)
            Log.d(this.getClass().getSimpleName(), "downloadOriginalImageFromNetGallery : for " + photo.get_id()
                                                       + ", large save complete, decoding bmp " + bmpUri);
          if (DEBUG) Log.d(this.getClass().getSimpleName(), "image url:" + bmpUri);// debug
          Callable<InputStream> bmp = new InputStreamCallables.ContentInputStreamCallable(context, bmpUri);
          // The file is reopened after the save so that a file that cannot be opened falls through
          // to the best-fit download instead of reaching the view.
          if (isStored(context, bmpUri)) {
            if (DEBUG)
              Log.d(this.getClass().getSimpleName(), "downloadOriginalImageFromNetGallery : for " + photo.get_id()
                                                         + ", bmp decoded, pushing to large cache");
            if (DEBUG)
              Log.d(this.getClass().getSimpleName(), "downloadOriginalImageFromNetGallery : for " + photo.get_id()
                                                         + ", displaying large bmp");
            TumblrHelper.updateAccessHistory(context, originalSize);
            if (playAnimation) {
              handler.post(new DisplayBitmapInImageViewRunnable(context, bmpUri, imageView, bmp, animator, parentOfImageViewInAnimator));
            } else {
              handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, bmpUri, imageView, bmp, animator, parentOfImageViewInAnimator));
            }
          } else {
            if (DEBUG)
              Log.w(this.getClass().getSimpleName(), "could not get fullsize after download - downloading bestfit for " + photo.get_id());
            // cancel and download and save bestfit
            downloadBestFitImageFromNetGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator,
                parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
          }
          
        } else {
          if (DEBUG)
            Log.w(this.getClass().getSimpleName(), "download and save of original failed - downloading bestfit for " + photo.get_id());
          // cancel and download and save bestfit
          downloadBestFitImageFromNetGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator,
              parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
        }
      } else {
        if (DEBUG)
          Log.w(this.getClass().getSimpleName(), "device is not on wifi, downloading best fit for " + photo.get_id());
        // else download and save bestfit
        downloadBestFitImageFromNetGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator,
            parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
      }
    } else {
      if (DEBUG)
        Log.w(this.getClass().getSimpleName(), "device is offline. Displaying nothing. for " + photo.get_id());
    }
  }
  
  /**
   * Last step of the gallery chain. It saves the best-fit, writes its uri back to its row, reopens
   * the file and displays it. If the save or the reopen fails, the chain ends with nothing new
   * posted.
   */
  private void downloadBestFitImageFromNetGallery(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize originalSize,
      TumblrPhotoAltSize bestFitSize, FairyGifImageView imageView, ProgressBar progressBar, ViewAnimator animator, View parentOfImageViewInAnimator,
      View parentOfProgressBarInAnimator, BitmapManager bitmapManager, boolean playAnimation) {
    if (bitmapManager.isCancelled()) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "downloadBestFitImageFromNetGallery cancelled on " + photo.get_id());
      return;
    }
    
    if (DEBUG) Log.d(this.getClass().getSimpleName(), "downloadBestFitImageFromNetGallery called on " + photo.get_id());
    // download and save bestfit then display
    TumblrPictureSaver.saveImageDrawableManager(context, photo, bestFitSize, bitmapManager);
    Uri bmpUri = bestFitSize.getLocal_file_uri();
    if (bmpUri != null) {
      ContentValues values = new ContentValues();
      values.put(TumblrPhotoAltSize.LOCAL_FILE_URI, bmpUri.toString());
      // Same write-back as for the original, keyed by the best-fit record's _id, so later requests
      // find the stored copy.
      context.getContentResolver().update(bestFitSize.getEntryUri(), values, "_id=?", new String[] { bestFitSize.get_id() + "" });
      if (DEBUG)
        Log.d(this.getClass().getSimpleName(), "downloadOriginalImageFromNetGallery : for " + photo.get_id()
                                                   + ", bestfit saved, " + bmpUri);
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "image url:" + bmpUri);// debug
      Callable<InputStream> bmp = new InputStreamCallables.ContentInputStreamCallable(context, bmpUri);
      if (isStored(context, bmpUri)) {
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "downloadOriginalImageFromNetGallery : for " + photo.get_id()
                                                     + ", bestfit bitmap decoded, adding to bestfit cache");
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "downloadOriginalImageFromNetGallery : for " + photo.get_id()
                                                     + ", bestfit bitmap decoded, displaying it");
        TumblrHelper.updateAccessHistory(context, bestFitSize);
        if (playAnimation) {
          handler.post(new DisplayBitmapInImageViewRunnable(context, bmpUri, imageView, bmp, animator, parentOfImageViewInAnimator));
        } else {
          handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, bmpUri, imageView, bmp, animator, parentOfImageViewInAnimator));
        }
      } else {
        if (DEBUG)
          Log.w(this.getClass().getSimpleName(), "could not get bestfit after download - cancelling for " + photo.get_id());
      }
      
    } else {
      if (DEBUG)
        Log.w(this.getClass().getSimpleName(), "download and save of best fit failed - cancelling for " + photo.get_id());
    }
  }
  
  /**
   * Does nothing until some async gallery display has created the pool, or when the photo is null.
   * Otherwise it cancels the running task and the queued tasks for that photo.
   */
  private void cancelDisplayGallery(TumblrPhoto photo) {
    if (this.displayImagePool == null) return;
    if (photo == null) return;
    displayImagePool.cancelTasksGallery(photo);
  }
  
  /**
   * Carousel chain entry, on a task's background thread. It only ever deals with the best-fit
   * size, and it refreshes just the photo and best-fit records before reading the local uri.
   */
  private void displayCarousel(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize bestFitSize, FairyGifImageView imageView,
      ProgressBar progressBar, ViewAnimator animator, View parentOfImageViewInAnimator, View parentOfProgressBarInAnimator, BitmapManager bitmapManager,
      boolean playAnimation) {
    if (photo == null) return;
    if (bestFitSize == null) return;
    
    if (bitmapManager.isCancelled()) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "displayCarousel cancelled on " + photo.get_id());
      return;
    }
    
    TumblrHelper.queryForContent(context, photo.getEntryUri(), photo);
    TumblrHelper.queryForContent(context, bestFitSize.getEntryUri(), bestFitSize);
    
    // As in displayGallery, this is set whenever the best-fit has a local uri, even if the file
    // fails to open. The SD load at the end therefore runs only when there is no local uri.
    Callable<InputStream> bmp = null;
    if (DEBUG) Log.d(this.getClass().getSimpleName(), "displayCarousel for " + photo.get_id());
    
    // try to get bestfit
    Uri bestFitUri = bestFitSize.getLocal_file_uri();
    if (bestFitUri != null) {
      bmp = new InputStreamCallables.ContentInputStreamCallable(context, bestFitUri);
      if (isStored(context, bestFitUri)) {
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "displayCarousel for " + photo.get_id()
                                                     + " : bitmap found in bestfit cache, displaying it");
        TumblrHelper.updateAccessHistory(context, bestFitSize);
        if (playAnimation) {
          // A null Uri is passed, so the runnable installs no long-press or tap listeners on
          // carousel images.
          handler.post(new DisplayBitmapInImageViewRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
        } else {
          handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
        }
      } else {
        // load progress bar while we wait for bestfit load
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "displayCarousel : bestfit bitmap to display not in cache " + photo.get_id()
                                                     + ", displaying progress bar");
        // The best-fit uri is recorded but its file does not open. The progress bar is shown, and
        // since bmp is already set, the SD load below is skipped for this request.
        handler.post(new DisplayProgressBarInImageViewRunnable(imageView, progressBar, animator, parentOfProgressBarInAnimator));
      }
    } else {
      if (DEBUG)
        Log.d(this.getClass().getSimpleName(), "displayCarousel : no downloaded bestfit bitmap to display " + photo.get_id()
                                                   + ", displaying progress bar");
      // load progress bar while we wait for bestfit load
      handler.post(new DisplayProgressBarInImageViewRunnable(imageView, progressBar, animator, parentOfProgressBarInAnimator));
    }
    
    // nothing displayed yet, load the bestfit from SD
    if (bmp == null) {
      if (DEBUG)
        Log.d(this.getClass().getSimpleName(), "displayCarousel for " + photo.get_id()
                                                   + " : bitmap not found in bestfit cache, loading it from SD");
      loadBestImageFromSdCarousel(context, handler, photo, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator,
          parentOfProgressBarInAnimator, bitmapManager, playAnimation);
    }
    
  }
  
  /**
   * Shows the stored best-fit when its file opens. Otherwise it downloads it; both the
   * missing-file case and the no-uri case lead to the same download.
   */
  private void loadBestImageFromSdCarousel(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize bestFitSize, FairyGifImageView imageView,
      ProgressBar progressBar, ViewAnimator animator, View parentOfImageViewInAnimator, View parentOfProgressBarInAnimator, BitmapManager bitmapManager,
      boolean playAnimation) {
    if (bitmapManager.isCancelled()) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "loadBestImageFromSdCarousel cancelled on " + photo.get_id());
      return;
    }
    
    if (DEBUG) Log.d(this.getClass().getSimpleName(), "loadBestImageFromSdCarousel for " + photo.get_id());
    Uri bmpUri = bestFitSize.getLocal_file_uri();
    Callable<InputStream> bmp = null;
    
    if (bmpUri != null) {
      if (DEBUG)
        Log.d(this.getClass().getSimpleName(), "loadBestImageFromSdCarousel for " + photo.get_id() + " : loading it from SD "
                                                   + bmpUri);
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "image url:" + bmpUri);// debug
      bmp = new InputStreamCallables.ContentInputStreamCallable(context, bmpUri);
      if (isStored(context, bmpUri)) {
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "loadBestImageFromSdCarousel for " + photo.get_id()
                                                     + " : bestfit bmp found on SD, adding to bestfit cache");
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "loadBestImageFromSdCarousel for " + photo.get_id()
                                                     + " : bestfit bmp found on SD, displaying it");
        TumblrHelper.updateAccessHistory(context, bestFitSize);
        if (playAnimation) {
          handler.post(new DisplayBitmapInImageViewRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
        } else {
          handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
        }
      } else {
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "loadBestImageFromSdCarousel for " + photo.get_id()
                                                     + " : bestfit bmp not found on SD, downloading it");
        if (DEBUG) Log.w(this.getClass().getSimpleName(), "could not get fullsize");
        downloadBestImageFromNetCarousel(context, handler, photo, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator,
            parentOfProgressBarInAnimator, bitmapManager, playAnimation);
      }
    } else {
      if (DEBUG)
        Log.d(this.getClass().getSimpleName(), "loadBestImageFromSdCarousel for " + photo.get_id()
                                                   + " : bestfit never saved on SD, downloading it");
      downloadBestImageFromNetCarousel(context, handler, photo, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator,
          parentOfProgressBarInAnimator, bitmapManager, playAnimation);
    }
    
  }
  
  /**
   * Unlike the gallery download, this does not check connectivity first. The download is tried
   * directly, and a save that leaves no uri ends the chain with only a warning logged.
   */
  private void downloadBestImageFromNetCarousel(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize bestFitSize,
      FairyGifImageView imageView, ProgressBar progressBar, ViewAnimator animator, View parentOfImageViewInAnimator, View parentOfProgressBarInAnimator,
      BitmapManager bitmapManager, boolean playAnimation) {
    if (bitmapManager.isCancelled()) {
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "downloadBestImageFromNetCarousel cancelled on " + photo.get_id());
      return;
    }
    
    if (DEBUG) Log.d(this.getClass().getSimpleName(), "downloadBestImageFromNetCarousel for " + photo.get_id());
    TumblrPictureSaver.saveImageDrawableManager(context, photo, bestFitSize, bitmapManager);
    Uri bmpUri = bestFitSize.getLocal_file_uri();
    if (bmpUri != null) {
      ContentValues values = new ContentValues();
      values.put(TumblrPhotoAltSize.LOCAL_FILE_URI, bmpUri.toString());
      // Writes the saved file's uri back to the best-fit row, so later carousel requests for this
      // photo can load it from disk.
      context.getContentResolver().update(bestFitSize.getEntryUri(), values, "_id=?", new String[] { bestFitSize.get_id() + "" });
      if (DEBUG)
        Log.d(this.getClass().getSimpleName(), "downloadBestImageFromNetCarousel for " + photo.get_id()
                                                   + " : bestfit downloaded to SD, loading it " + bmpUri);
      if (DEBUG) Log.d(this.getClass().getSimpleName(), "image url:" + bmpUri);// debug
      Callable<InputStream> bmp = new InputStreamCallables.ContentInputStreamCallable(context, bmpUri);
      if (isStored(context, bmpUri)) {
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "downloadBestImageFromNetCarousel for " + photo.get_id()
                                                     + " : bestfit bmp loaded, adding it to bestcache");
        if (DEBUG)
          Log.d(this.getClass().getSimpleName(), "downloadBestImageFromNetCarousel for " + photo.get_id()
                                                     + " : bestfit bmp loaded, displaying it");
        TumblrHelper.updateAccessHistory(context, bestFitSize);
        if (playAnimation) {
          handler.post(new DisplayBitmapInImageViewRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
        } else {
          handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
        }
      } else {
        if (DEBUG)
          Log.w(this.getClass().getSimpleName(), "downloadBestImageFromNetCarousel: could not get bestfit after download - cancelling for " + photo.get_id());
      }
    } else {
      if (DEBUG)
        Log.w(this.getClass().getSimpleName(), "downloadBestImageFromNetCarousel: download and save of best fit failed - cancelling for " + photo.get_id());
    }
  }
  
  /**
   * Cancels the running carousel task and the queued ones for the photo. Does nothing if no async
   * carousel or gallery display has created the pool yet.
   */
  private void cancelDisplayCarousel(TumblrPhoto photo) {
    if (this.displayImagePool == null) return;
    displayImagePool.cancelTasksCarousel(photo);
  }
  
  /**
   * One carousel display request. The pool sets isActive; only the task that was started as the
   * active one reports back when it finishes.
   */
  private final class DisplayAsyncInCarouselTask extends AsyncTaskCompat<Void, Void, Void> {
    Context context;
    Handler handler;
    TumblrPhoto photo;
    TumblrPhotoAltSize bestFitSize;
    FairyGifImageView imageView;
    ProgressBar progressBar;
    ViewAnimator animator;
    View parentOfImageViewInAnimator;
    View parentOfProgressBarInAnimator;
    /**
     * True only for the task the pool started directly. Queued tasks keep false, so finishing them
     * does not trigger another drain of the queue.
     */
    boolean isActive = false;
    boolean playAnimation = true;
    
    /**
     * Each task has its own manager. The pool cancels it on cancelTasksCarousel, and every step of
     * the chain checks it before doing more work.
     */
    BitmapManager bitmapManager = new BitmapManager();
    
    public DisplayAsyncInCarouselTask(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize bestFitSize, FairyGifImageView imageView,
        ProgressBar progressBar, ViewAnimator animator, View parentOfImageViewInAnimator, View parentOfProgressBarInAnimator, boolean playAnimation) {
      this.context = context;
      this.handler = handler;
      this.photo = photo;
      this.bestFitSize = bestFitSize;
      this.imageView = imageView;
      this.progressBar = progressBar;
      this.animator = animator;
      this.parentOfImageViewInAnimator = parentOfImageViewInAnimator;
      this.parentOfProgressBarInAnimator = parentOfProgressBarInAnimator;
      this.playAnimation = playAnimation;
      if (DEBUG) Log.d(DrawableManager.this.getClass().getSimpleName(), "new DisplayAsyncInCarouselTask for " + photo.get_id());
    }
    
    /**
     * Runs the whole carousel chain synchronously on the background thread. Every view change
     * inside that chain goes through the handler.
     */
    protected Void doInBackground(Void... ignored) {
      if (DEBUG) Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayAsyncInCarouselTask for " + photo.get_id() + " : doInBackground");
      displayCarousel(context, handler, photo, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator,
          bitmapManager, this.playAnimation);
      return null;
    }
    
    /**
     * When the active task finishes, the pool removes it from the active map and starts every task
     * queued for the same photo.
     */
    protected void onPostExecute(Void ignored) {
      if (DEBUG) Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayAsyncInCarouselTask for " + photo.get_id() + " : onPostExecute");
      if (this.isActive) {
        if (DEBUG)
          Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayAsyncInCarouselTask for " + photo.get_id()
                                                                     + " : is active, reporting finished");
        displayImagePool.reportActiveTaskCarouselFinished(this.photo);
      }
    }
  }
  
  /**
   * One gallery display request; same structure as the carousel task, with the original size added
   * for the gallery chain.
   */
  private final class DisplayAsyncInGalleryTask extends AsyncTaskCompat<Void, Void, Void> {
    Context context;
    Handler handler;
    TumblrPhoto photo;
    TumblrPhotoAltSize originalSize;
    TumblrPhotoAltSize bestFitSize;
    FairyGifImageView imageView;
    ProgressBar progressBar;
    ViewAnimator animator;
    View parentOfImageViewInAnimator;
    View parentOfProgressBarInAnimator;
    boolean isActive = false;
    boolean playAnimation = true;

    
    /**
     * Cancelled by cancelTasksGallery so that the chain stops at its next check, including between
     * the failover and the network download.
     */
    BitmapManager bitmapManager = new BitmapManager();
    
    public DisplayAsyncInGalleryTask(Context context, Handler handler, TumblrPhoto photo, TumblrPhotoAltSize originalSize,
        TumblrPhotoAltSize bestFitSize, FairyGifImageView imageView, ProgressBar progressBar, ViewAnimator animator,
        View parentOfImageViewInAnimator, View parentOfProgressBarInAnimator, boolean playAnimation) {
      this.context = context;
      this.handler = handler;
      this.photo = photo;
      this.originalSize = originalSize;
      this.bestFitSize = bestFitSize;
      this.imageView = imageView;
      this.progressBar = progressBar;
      this.animator = animator;
      this.parentOfImageViewInAnimator = parentOfImageViewInAnimator;
      this.parentOfProgressBarInAnimator = parentOfProgressBarInAnimator;
      this.playAnimation = playAnimation;
      if (DEBUG) Log.d(DrawableManager.this.getClass().getSimpleName(), "new DisplayAsyncInGalleryTask for " + photo.get_id());
    }
    
    /**
     * Runs displayGallery and every step it calls on the background thread. A single call can post
     * more than one display runnable, for example a best-fit first and the original later.
     */
    protected Void doInBackground(Void... ignored) {
      if (DEBUG) Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayAsyncInGalleryTask for " + photo.get_id() + " : doInBackground");
      displayGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator,
          parentOfProgressBarInAnimator, bitmapManager, this.playAnimation);
      return null;
    }
    
    /**
     * Only the active task frees the photo's slot in the pool and starts the gallery tasks queued
     * behind it.
     */
    protected void onPostExecute(Void ignored) {
      if (DEBUG) Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayAsyncInGalleryTask for " + photo.get_id() + " : done");
      if (this.isActive) {
        if (DEBUG)
          Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayAsyncInGalleryTask for " + photo.get_id()
                                                                     + " : is active, reporting task finished");
        displayImagePool.reportActiveTaskGalleryFinished(this.photo);
      }
    }
  }
  
  /**
   * Its run body matches DisplayBitmapInImageViewRunnable line for line. The two differ only in
   * which class the caller picks based on playAnimation.
   */
  private final class DisplayBitmapInImageViewNoAnimationRunnable implements Runnable {
    Uri bitmapUri;
    FairyGifImageView imageView;
    Callable<InputStream> bitmapInputStream;
    ViewAnimator animator;
    View parentOfImageViewInAnimator;
    Context context;
    
    public DisplayBitmapInImageViewNoAnimationRunnable(Context context, Uri bitmapUri, FairyGifImageView imageView, Callable<InputStream> bitmapInputStream,
        ViewAnimator animator, View parentOfImageViewInAnimator) {
      this.bitmapUri = bitmapUri;
      this.imageView = imageView;
      this.bitmapInputStream = bitmapInputStream;
      this.animator = animator;
      this.parentOfImageViewInAnimator = parentOfImageViewInAnimator;
      this.context = context;
    }
    
    public void run() {
      // The view is given a callable rather than a bitmap, so opening and reading the stream is
      // left to the view. The animator then switches to the child that holds the image view.
      imageView.setImageInputStreamAsync(bitmapInputStream);
      animator.setDisplayedChild(animator.indexOfChild(parentOfImageViewInAnimator));
      // Listeners are only installed when a Uri is given, so they always have a file to open.
      // Carousel callers pass null and get none.
      if (bitmapUri != null) {
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
          
          @Override
          public boolean onLongClick(View v) {
            // The preference is read on every long press, so changing it takes effect without
            // redisplaying. The press is consumed (returns true) whether or not an activity is
            // started.
            boolean shouldLaunch = PreferenceKeys.shouldLaunchOtherAppOnLongPress(context);
            if (shouldLaunch) {
              Uri displayedFile = bitmapUri;
              if (displayedFile != null) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, displayedFile);
                context.startActivity(intent);
              }
            }
            return true;
          }
        });
        
        imageView.setOnTouchListener(new View.OnTouchListener() {
          
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            
            // A tap is detected by feeding each event to the shared gesture detector. True comes
            // back on the finger-up event of a single tap.
            boolean wasTap = galleryGestureDetector.onTouchEvent(event);
            if (wasTap) {
              boolean shouldLaunch = PreferenceKeys.shouldLaunchImaginatorOnTap(context);
              if (shouldLaunch) {
                Uri displayedFile = bitmapUri;
                if (displayedFile != null) {
                  // An explicit intent that opens the displayed file in the named activity class,
                  // with the file uri as data.
                  Intent intent = new Intent(Intent.ACTION_VIEW, displayedFile, context, FairyImaginator.class);
                  context.startActivity(intent);
                }
              }
            }
            // Returning false lets the view handle the event as well, which its long-press
            // detection depends on, so the long-click listener above can still fire.
            return false;
          }
        });
      }
    }
  }
  
  /**
   * Built when playAnimation is true; it takes the same arguments as the no-animation runnable and
   * installs the same listeners when a Uri is given.
   */
  private final class DisplayBitmapInImageViewRunnable implements Runnable {
    Uri bitmapUri;
    FairyGifImageView imageView;
    Callable<InputStream> bitmapInputStream;
    ViewAnimator animator;
    View parentOfImageViewInAnimator;
    Context context;
    
    public DisplayBitmapInImageViewRunnable(Context context, Uri bitmapUri, FairyGifImageView imageView, Callable<InputStream> bitmapInputStream,
        ViewAnimator animator, View parentOfImageViewInAnimator) {
      this.bitmapUri = bitmapUri;
      this.imageView = imageView;
      this.bitmapInputStream = bitmapInputStream;
      this.animator = animator;
      this.parentOfImageViewInAnimator = parentOfImageViewInAnimator;
      this.context = context;
    }
    
    public void run() {
      // The image stream is set before the animator switches to the image child, so the switch
      // happens after the view has been given the new source.
      imageView.setImageInputStreamAsync(bitmapInputStream);
      animator.setDisplayedChild(animator.indexOfChild(parentOfImageViewInAnimator));
      if (bitmapUri != null) {
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
          
          @Override
          public boolean onLongClick(View v) {
            // Reads the preference at press time and, when enabled, opens the file with
            // ACTION_VIEW in whichever app handles that uri.
            boolean shouldLaunch = PreferenceKeys.shouldLaunchOtherAppOnLongPress(context);
            if (shouldLaunch) {
              Uri displayedFile = bitmapUri;
              if (displayedFile != null) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, displayedFile);
                context.startActivity(intent);
              }
            }
            return true;
          }
        });
        
        imageView.setOnTouchListener(new View.OnTouchListener() {
          
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            
            // Both tap handlers share galleryGestureDetector, so all views with these listeners
            // feed events into the same detector.
            boolean wasTap = galleryGestureDetector.onTouchEvent(event);
            if (wasTap) {
              boolean shouldLaunch = PreferenceKeys.shouldLaunchImaginatorOnTap(context);
              if (shouldLaunch) {
                Uri displayedFile = bitmapUri;
                if (displayedFile != null) {
                  Intent intent = new Intent(Intent.ACTION_VIEW, displayedFile, context, FairyImaginator.class);
                  context.startActivity(intent);
                }
              }
            }
            // The event is not consumed, for the same reason as in the no-animation runnable: the
            // view still needs it for long-press handling.
            return false;
          }
        });
      }
    }
  }
  
  /**
   * Shows the loading state. The runnable does not read the progress bar it holds; it only
   * switches the animator to the child that contains it.
   */
  private final class DisplayProgressBarInImageViewRunnable implements Runnable {
    ImageView imageView;
    ProgressBar progressBar;
    ViewAnimator animator;
    View parentOfProgressBarInAnimator;
    
    public DisplayProgressBarInImageViewRunnable(ImageView imageView, ProgressBar progressBar, ViewAnimator animator, View parentOfProgressBarInAnimator) {
      this.imageView = imageView;
      this.progressBar = progressBar;
      this.animator = animator;
      this.parentOfProgressBarInAnimator = parentOfProgressBarInAnimator;
    }
    
    public void run() {
      // The old bitmap is cleared first, so a reused view does not keep the previous photo's image
      // behind the progress bar.
      imageView.setImageBitmap(null);
      animator.setDisplayedChild(animator.indexOfChild(parentOfProgressBarInAnimator));
    }
  }
  
  /**
   * Keeps at most one running task per photo for each screen, and queues later requests until that
   * task reports back. The maps are keyed by the photo object, so lookups depend on its equals and
   * hashCode. All four maps are created on first use.
   */
  private final class DisplayImagePool {
    Map<TumblrPhoto, List<DisplayAsyncInGalleryTask>> pool;
    Map<TumblrPhoto, DisplayAsyncInGalleryTask> activeTasks;
    Map<TumblrPhoto, List<DisplayAsyncInCarouselTask>> poolCarousel;
    Map<TumblrPhoto, DisplayAsyncInCarouselTask> activeTasksCarousel;
    
    /**
     * Example: the first request for photo P finds no active entry, so it becomes active and
     * starts. A second request for P while the first runs is queued with isActive false. When the
     * first reports back, the queued one is started.
     */
    public synchronized void addTaskGallery(TumblrPhoto photo, DisplayAsyncInGalleryTask download) {
      if (DEBUG) Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id() + " : addTaskGallery");
      // lazy instantiate the map
      if (this.pool == null) {
        this.pool = new HashMap<TumblrPhoto, List<DisplayAsyncInGalleryTask>>();
      }
      // lazy instantiate the active Task map
      if (this.activeTasks == null) {
        this.activeTasks = new HashMap<TumblrPhoto, DisplayAsyncInGalleryTask>();
      }
      
      // get the pool from the pool hashmap. if no pool, init it.
      List<DisplayAsyncInGalleryTask> threadPool = pool.get(photo);
      // A per-photo list is created once and then reused for every later request on the same
      // photo, including after it has been emptied.
      if (threadPool == null) {
        threadPool = Collections.synchronizedList(new ArrayList<DisplayAsyncInGalleryTask>());
        pool.put(photo, threadPool);
      }
      
      // queue the task if one is already running for this photo, otherwise run it
      if (activeTasks.containsKey(photo)) {
        synchronized (threadPool) {
          download.isActive = false;
          threadPool.add(download);
        }
      } else {
        synchronized (activeTasks) {
          download.isActive = true;
          activeTasks.put(photo, download);
        }
        // The first gallery task for a photo starts on the parallel executor. Tasks queued behind
        // it are later started on the serial executor.
        download.executeOnParallelExecutorCompat((Void) null);
      }
    }
    
    /**
     * Stops all work for one photo. cancel and bitmapManager.cancel are both called, so the chain
     * halts at its next cancellation check even if it has already started running.
     */
    public synchronized void cancelTasksGallery(TumblrPhoto photo) {
      if (DEBUG) Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id() + " : cancelTasksGallery");
      // lazy instantiate the map
      if (this.pool == null) {
        this.pool = new HashMap<TumblrPhoto, List<DisplayAsyncInGalleryTask>>();
      }
      // lazy instantiate the active Task map
      if (this.activeTasks == null) {
        this.activeTasks = new HashMap<TumblrPhoto, DisplayAsyncInGalleryTask>();
      }
      
      // cancel the active task
      DisplayAsyncInGalleryTask activeTask = activeTasks.get(photo);
      if (activeTask != null) {
        activeTask.cancel(true);
        activeTask.bitmapManager.cancel();
      }
      // The active entry is removed even when none existed, so the next addTaskGallery for this
      // photo starts at once instead of queuing.
      activeTasks.remove(photo);
      
      // get the pool from the pool hashmap
      List<DisplayAsyncInGalleryTask> threadPool = pool.get(photo);
      if (threadPool != null && threadPool.size() > 0) {
        
        // Each queued task gets both cancel calls before the list is emptied, so none of them can
        // start later and run the chain.
        for (DisplayAsyncInGalleryTask task : threadPool) {
          // for each pending task, cancel it
          task.cancel(true);
          task.bitmapManager.cancel();
        }
        // The list is emptied while holding its own lock, the same lock addTaskGallery holds when
        // it appends to this list.
        synchronized (threadPool) {
          if (threadPool != null && threadPool.size() > 0) {
            Iterator<DisplayAsyncInGalleryTask> i = threadPool.iterator();
            while (i.hasNext()) {
              DisplayAsyncInGalleryTask task = i.next();
              i.remove();
            }
          }
        }
      }
    }
    
    /**
     * Frees the photo's slot and then starts every queued task at once. None of them is marked
     * active, so a new request that arrives after this call starts at once instead of queuing
     * behind them.
     */
    public synchronized void reportActiveTaskGalleryFinished(TumblrPhoto photo) {
      if (DEBUG) Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id() + " : reportActiveTaskGalleryFinished");
      activeTasks.remove(photo);
      
      // get the pool from the pool hashmap
      List<DisplayAsyncInGalleryTask> threadPool = pool.get(photo);
      if (threadPool != null && threadPool.size() > 0) {
        for (DisplayAsyncInGalleryTask task : threadPool) {
          // Queued gallery tasks are started on the serial executor, the opposite of the parallel
          // start used for the active task.
          task.executeOnSerialExecutorCompat((Void) null);
        }
      }
      
      // finally, clear the entire thread pool since we scheduled them all for execution
      if (threadPool != null && threadPool.size() > 0) {
        synchronized (threadPool) {
          if (threadPool != null && threadPool.size() > 0) {
            Iterator<DisplayAsyncInGalleryTask> i = threadPool.iterator();
            while (i.hasNext()) {
              DisplayAsyncInGalleryTask task = i.next();
              i.remove();
            }
          }
        }
      }
    }
    
    /**
     * Same queue-or-start logic as addTaskGallery, on the carousel maps. The first task for a
     * photo starts on the serial executor.
     */
    public synchronized void addTaskCarousel(TumblrPhoto photo, DisplayAsyncInCarouselTask download) {
      if (DEBUG) Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id() + " : addTaskCarousel");
      // lazy instantiate the map
      if (this.poolCarousel == null) {
        this.poolCarousel = new HashMap<TumblrPhoto, List<DisplayAsyncInCarouselTask>>();
      }
      // lazy instantiate the active Task map
      if (this.activeTasksCarousel == null) {
        this.activeTasksCarousel = new HashMap<TumblrPhoto, DisplayAsyncInCarouselTask>();
      }
      
      // get the pool from the pool hashmap. if no pool, init it.
      List<DisplayAsyncInCarouselTask> threadPool = poolCarousel.get(photo);
      if (threadPool == null) {
        threadPool = Collections.synchronizedList(new ArrayList<DisplayAsyncInCarouselTask>());
        poolCarousel.put(photo, threadPool);
      }
      
      // queue the task if one is already running for this photo, otherwise run it
      if (activeTasksCarousel.containsKey(photo)) {
        synchronized (threadPool) {
          download.isActive = false;
          threadPool.add(download);
        }
      } else {
        synchronized (activeTasksCarousel) {
          download.isActive = true;
          activeTasksCarousel.put(photo, download);
        }
        // Carousel tasks that become active are started on the serial executor.
        download.executeOnSerialExecutorCompat((Void) null);
      }
    }
    
    /**
     * Carousel counterpart of cancelTasksGallery: cancels the active task and its manager, drops
     * the active entry, then cancels and clears the queue.
     */
    public synchronized void cancelTasksCarousel(TumblrPhoto photo) {
      if (DEBUG) Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id() + " : cancelTasksCarousel");
      // lazy instantiate the map
      if (this.poolCarousel == null) {
        this.poolCarousel = new HashMap<TumblrPhoto, List<DisplayAsyncInCarouselTask>>();
      }
      // lazy instantiate the active Task map
      if (this.activeTasksCarousel == null) {
        this.activeTasksCarousel = new HashMap<TumblrPhoto, DisplayAsyncInCarouselTask>();
      }
      
      // cancel the active task
      DisplayAsyncInCarouselTask activeTask = activeTasksCarousel.get(photo);
      if (activeTask != null) {
        activeTask.cancel(true);
        activeTask.bitmapManager.cancel();
      }
      activeTasksCarousel.remove(photo);
      
      // get the pool from the pool hashmap
      List<DisplayAsyncInCarouselTask> threadPool = poolCarousel.get(photo);
      if (threadPool != null && threadPool.size() > 0) {
        
        for (DisplayAsyncInCarouselTask task : threadPool) {
          // for each pending task, cancel it
          task.cancel(true);
          task.bitmapManager.cancel();
        }
        synchronized (threadPool) {
          if (threadPool != null && threadPool.size() > 0) {
            Iterator<DisplayAsyncInCarouselTask> i = threadPool.iterator();
            while (i.hasNext()) {
              DisplayAsyncInCarouselTask task = i.next();
              i.remove();
            }
          }
        }
      }
    }
    
    /**
     * Starts the queued carousel tasks on the parallel executor after freeing the slot, then
     * empties the queue.
     */
    public synchronized void reportActiveTaskCarouselFinished(TumblrPhoto photo) {
      if (DEBUG)
        Log.d(DrawableManager.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id()
                                                                   + " : reportActiveTaskCarouselFinished");
      activeTasksCarousel.remove(photo);
      
      // get the pool from the pool hashmap
      List<DisplayAsyncInCarouselTask> threadPool = poolCarousel.get(photo);
      if (threadPool != null && threadPool.size() > 0) {
        for (DisplayAsyncInCarouselTask task : threadPool) {
          task.executeOnParallelExecutorCompat((Void) null);
        }
      }
      
      // finally, clear the entire thread pool since we scheduled them all for execution
      synchronized (threadPool) {
        if (threadPool != null && threadPool.size() > 0) {
          Iterator<DisplayAsyncInCarouselTask> i = threadPool.iterator();
          while (i.hasNext()) {
            DisplayAsyncInCarouselTask task = i.next();
            i.remove();
          }
        }
      }
      
    }
  }
  
  /**
   * Null until the first displayAsync call creates it. Both cancel methods return early while it
   * is still null.
   */
  private DisplayImagePool displayImagePool;
  
  /**
   * onSingleTapUp returning true is what makes the detector report a tap to the touch listeners.
   * onSingleTapConfirmed is called later from the detector's own handler, so its return value does
   * not reach those listeners.
   */
  private final class GalleryImageGestureListener extends GestureDetector.SimpleOnGestureListener {
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      return true;
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return true;
    }
  }
}
