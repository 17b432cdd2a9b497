/*
 * Loads photo bitmaps into gallery and carousel image views, keeping decoded bitmaps in one cache
 * keyed by local file URI and falling back from cache to stored file to network download. The
 * displayAsync methods wrap each request in a task and hand it to DisplayImagePool, which gives
 * one task per photo the active slot and queues later requests for that photo until the active one
 * reports finished from onPostExecute. In the background, the display chain first refreshes the
 * photo rows from the content provider and then walks the cache, stored-file and download steps,
 * each of which checks the task's BitmapManager for cancellation on entry. Each view change is a
 * Runnable posted to the caller's Handler, which switches a ViewAnimator between a progress-bar
 * child and an image child. For gallery images, that Runnable also attaches long-press and tap
 * handlers that open the file. The three fetch methods are synchronous decode-and-cache helpers
 * over the same cache.
 */
package com.melmefen.imagereader.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import com.melmefen.imagereader.PreferenceKeys;
import com.melmefen.imagereader.content.images.TumblrPictureSaver;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imaginator.FairyImaginator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DrawableManagerOld extends DrawableManager {

	/**
	 * Gates every Log call in this class. It is static and not final, so changing it at runtime
	 * switches logging for all instances at once.
	 */
	static boolean DEBUG = false;
	
	//////
	// SIZED BITMAPS
	//////
	
	private final BitmapCache softBitmapCache;
	
	/**
	 * Each instance gets its own BitmapCache. Every fetch method and every gallery and carousel
	 * step below reads and writes this one field.
	 */
	public DrawableManagerOld(){
		super();
		softBitmapCache = new BitmapCache();
	}

	/**
	 * Returns the cached bitmap for imageUri when there is one that has not been recycled.
	 * Otherwise it decodes the URI synchronously on the calling thread, caches a non-null result
	 * and returns it, or returns null when decoding fails. It passes a null BitmapManager where
	 * the display chain passes its task's manager.
	 */
	public Bitmap fetchFullSizeOriginalDrawable(Context context, final Uri imageUri){
		Bitmap drawable = softBitmapCache.get(imageUri);
		// A recycled bitmap counts as a miss because it can no longer be drawn. It is decoded
		// again, and the new bitmap replaces the cache entry.
		if (drawable == null||drawable.isRecycled()) {
			if(DEBUG)Log.d(getClass().getSimpleName(), "image url:" + imageUri);
		    drawable = BitmapUtils.decodeFullSizeUri(imageUri, context, null);
	        if(drawable != null){
			    softBitmapCache.put(imageUri, drawable);
	        }else{	
	        	if(DEBUG)Log.w(getClass().getSimpleName(), "could not get fullsize");
	        }
		}
		return drawable;
	}
	
	/**
	 * Does the same lookup, decode and caching steps as fetchFullSizeOriginalDrawable, on the same
	 * cache and key. A bitmap cached by either method is returned by the other for the same URI.
	 */
	public Bitmap fetchFullSizeBestFitDrawable(Context context, final Uri imageUri){
		Bitmap drawable = softBitmapCache.get(imageUri);
		if (drawable == null||drawable.isRecycled()) {
			if(DEBUG)Log.d(getClass().getSimpleName(), "image url:" + imageUri);
		    drawable = BitmapUtils.decodeFullSizeUri(imageUri, context, null);
	        if(drawable != null){
			    softBitmapCache.put(imageUri, drawable);
	        }else{	
	    		if(DEBUG)Log.w(getClass().getSimpleName(), "could not get fullsize");
	        }
		}
		return drawable;
	}
	
	/**
	 * Again the same cache-then-decode steps with the same key. All three fetch methods are
	 * interchangeable for a given URI.
	 */
	public Bitmap fetchFullSizeDrawable(Context context, final Uri imageUri){
		Bitmap drawable = softBitmapCache.get(imageUri);
		if (drawable == null||drawable.isRecycled()) {
			if(DEBUG)Log.d(getClass().getSimpleName(), "image url:" + imageUri);
		    drawable = BitmapUtils.decodeFullSizeUri(imageUri, context, null);
	        if(drawable != null){
			    softBitmapCache.put(imageUri, drawable);
	        }else{	
	    		if(DEBUG)Log.w(getClass().getSimpleName(), "could not get fullsize");
	        }
		}
		return drawable;
	}
	
	//////
	// GALLERY
	//////
	
	private final GestureDetector galleryGestureDetector = new GestureDetector(new GalleryImageGestureListener());
    
	////////////
	// DISPLAY ASYNC
	////////////
	
	private DisplayImagePool displayImagePool;

    /**
     * Creates the pool on first use and queues a gallery task for photo. The call returns at once;
     * all provider queries, decoding and downloading happen later in the task's doInBackground.
     * The Handler must belong to the thread that owns these views, because every view change is
     * posted through it.
     */
    public void displayAsyncInGallery(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize originalSize, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, final boolean playAnimation) {
    	if(displayImagePool == null){
    		displayImagePool = new DisplayImagePool();
    	}
    	displayImagePool.addTaskGallery(photo, new DisplayAsyncInGalleryTask(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, playAnimation));
    }
    
    /**
     * Carousel counterpart of displayAsyncInGallery. Only the best-fit size is involved, so the
     * task never tries an original-size file or a Wi-Fi-only download.
     */
    public void displayAsyncInCarousel(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, final boolean playAnimation) {
    	if(displayImagePool == null){
    		displayImagePool = new DisplayImagePool();
    	}
    	displayImagePool.addTaskCarousel(photo, new DisplayAsyncInCarouselTask(context, handler, photo, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, playAnimation));
    }
    
	////////////
	// DISPLAY
	////////////
    
    private void displayGallery(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize originalSize, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, BitmapManager bitmapManager, final boolean playAnimation){
    	// A null photo or size ends the task quietly, and the views keep whatever they showed
    	// before.
    	if(photo == null||originalSize == null||bestFitSize == null)return;
    	
		// The cancellation check comes before any provider query, so a task cancelled while queued
		// does no I/O.
		if(bitmapManager.isCancelled()){if(DEBUG)Log.d(getClass().getSimpleName(),"displayGallery cancelled on " + photo.get_id());return;}
		
		// Passes each object with its entry URI to TumblrHelper.queryForContent before their
		// local_file_uri values are read below. The download steps write those URIs back to the
		// provider, so this order is what lets a later task find a file that an earlier task
		// saved.
		TumblrHelper.queryForContent(context, photo.getEntryUri(), photo);
		TumblrHelper.queryForContent(context, originalSize.getEntryUri(), originalSize);
		TumblrHelper.queryForContent(context, bestFitSize.getEntryUri(), bestFitSize);
    	
    	if(DEBUG)Log.d(getClass().getSimpleName(),"displayGallery called on " + photo.get_id());
    	
    	// Set only when the original or the best fit is shown from cache. Only a cached original
    	// keeps the SD and network steps from running.
    	Bitmap foundBmp = null;

    	//look for LARGE bitmap in cache
		Uri localFileUri = originalSize.getLocal_file_uri();
		// Cache entries are keyed by local file URI, not by photo. No cache lookup is possible for
		// a size until a file has been saved for it.
		if(localFileUri != null){
			Bitmap bmp = softBitmapCache.get(localFileUri);
			if(bmp != null&&!bmp.isRecycled()){
				foundBmp = bmp;
				
		    	if(DEBUG)Log.d(getClass().getSimpleName(),"displayGallery : large bitmap for " + photo.get_id() + " is in cache, displaying it");    		
		    	//update the access history
		    	TumblrHelper.updateAccessHistory(context, originalSize);
		    	//display the large bitmap
		    	if(playAnimation){
		    		// Posting keeps the view change on the Handler's thread, while this method
		    		// itself runs inside doInBackground.
		    		handler.post(new DisplayBitmapInImageViewRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
		    	}else{
		    		handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
		    	}
			}
		}
		
		// Reached when the original was not in cache. The best fit from cache, or a progress bar,
		// is posted first as an interim image, and the original is loaded afterwards and replaces
		// it. For example, with the best fit cached and the original only on SD, the view gets the
		// best fit at once and the original after it is decoded.
		if(foundBmp == null){
			//look for BEST FIT bitmap in cache
			localFileUri = bestFitSize.getLocal_file_uri();
			if(localFileUri != null){
				Bitmap bmp = softBitmapCache.get(localFileUri);
				if(bmp != null&&!bmp.isRecycled()){
					foundBmp = bmp;
					
			    	if(DEBUG)Log.d(getClass().getSimpleName(),"displayGallery : bestfit bitmap for " + photo.get_id() + " is in cache, displaying it");    		
			    	//update the access history
			    	TumblrHelper.updateAccessHistory(context, bestFitSize);
			    	//display the best fit bitmap
			    	if(playAnimation){
			    		handler.post(new DisplayBitmapInImageViewRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
			    	}else{
			    		handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
			    	}
				}else{
					//BEST FIT AVAILABLE but not in cache YET...
					
			    	if(DEBUG)Log.d(getClass().getSimpleName(),"displayGallery : bestfit bitmap for " + photo.get_id() + " is not in cache, displaying progress bar");

					//Display progress bar
			    	handler.post(new DisplayProgressBarInImageViewRunnable(imageView, progressBar, animator, parentOfProgressBarInAnimator));					
				}
			}else{

		    	// A null best-fit URI means that size was never saved, so there is nothing to look
		    	// up and loading is shown instead.
		    	if(DEBUG)Log.d(getClass().getSimpleName(),"displayGallery : no downloaded bestfit bitmap to display " + photo.get_id() + ", displaying progress bar");

				//Display progress bar
		    	handler.post(new DisplayProgressBarInImageViewRunnable(imageView, progressBar, animator, parentOfProgressBarInAnimator));				
			}

	    	// This step still runs when the best fit was just shown from cache, so the original
	    	// gets its chance to replace it.
	    	if(DEBUG)Log.d(getClass().getSimpleName(),"displayGallery : large bitmap for " + photo.get_id() + " is not in cache, loading from SD");	    	
			//look for bitmap from SD
	    	loadOriginalImageFromSdGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
		}

    }

    /**
     * Tries the stored original file first: on success it caches the bitmap, records the access
     * and posts it. When there is no stored original, or its file does not decode, it shows the
     * best fit from SD and then downloads the original, always in that order and on the same
     * background thread.
     */
    private void loadOriginalImageFromSdGallery(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize originalSize, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, BitmapManager bitmapManager, final boolean playAnimation){

    	if(bitmapManager.isCancelled()){if(DEBUG)Log.d(getClass().getSimpleName(),"loadOriginalImageFromSdGallery cancelled on " + photo.get_id());return;}
		
    	if(DEBUG)Log.d(getClass().getSimpleName(),"loadOriginalImageFromSdGallery called on " + photo.get_id());
    	
		Uri localFileUri = originalSize.getLocal_file_uri();
    	if(localFileUri != null){
    		
    		if(DEBUG)Log.d(getClass().getSimpleName(), "image url:" + localFileUri);
    		
    		// The local file URI used for decoding is also the cache key written just below, which
    		// matches the lookup in displayGallery.
    		Bitmap bmp = BitmapUtils.decodeFullSizeUri(localFileUri, context, bitmapManager);
            if(bmp != null){
    	    	if(DEBUG)Log.d(getClass().getSimpleName(),"loadOriginalImageFromSdGallery : large bitmap loaded for " + photo.get_id() + " adding to large cache");
            	//add the large bitmap to the cache
    		    softBitmapCache.put(localFileUri, bmp);
    	    	if(DEBUG)Log.d(getClass().getSimpleName(),"loadOriginalImageFromSdGallery : large bitmap loaded for " + photo.get_id() + " displaying it");
    		    //update the access history
    	    	TumblrHelper.updateAccessHistory(context, originalSize);
    		    //display the large bitmap
    	    	if(playAnimation){
    	    		handler.post(new DisplayBitmapInImageViewRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
    	    	}else{
    	    		handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
    	    	}
            }else{
            	//the image is not a valid bitmap
                if(DEBUG)Log.w(getClass().getSimpleName(), "could not get fullsize");
            	if(DEBUG)Log.d(getClass().getSimpleName(),"loadOriginalImageFromSdGallery : large bitmap not correct for " + photo.get_id() + " loading bestfit from sd");

            	// The best-fit step is synchronous and returns before the download starts. Its
            	// post therefore reaches the Handler queue ahead of the original's, and the
            	// Handler runs the two in that order.
            	loadBestImageFailoverFromSdGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
            	

            	if(DEBUG)Log.d(getClass().getSimpleName(),"loadOriginalImageFromSdGallery : large bitmap not correct for " + photo.get_id() + " downloading large from net");   
            	//serious error -> download it again
            	downloadOriginalImageFromNetGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
            }
        }else{

	    	// Same two steps as the decode-failure branch: show the best fit from SD if there is
	    	// one, then fetch the original over the network.
	    	if(DEBUG)Log.d(getClass().getSimpleName(),"loadOriginalImageFromSdGallery : large bitmap not saved on SD for " + photo.get_id() + " loading bestfit from sd");
        	//show the best fit from SD first, then download the large bitmap
	    	loadBestImageFailoverFromSdGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
	    	
	    	
	    	if(DEBUG)Log.d(getClass().getSimpleName(),"loadOriginalImageFromSdGallery : large bitmap not saved on SD for " + photo.get_id() + " downloading large from net");
	    	downloadOriginalImageFromNetGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
        }
    }
    
    /**
     * Shows the stored best-fit file as an interim image while the original is fetched. It has no
     * fallback of its own: a missing URI or an undecodable file leaves the view as it is (a cached
     * bitmap or the progress bar), and the caller goes on to the download.
     */
    private void loadBestImageFailoverFromSdGallery(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize originalSize, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, BitmapManager bitmapManager, final boolean playAnimation){

    	if(bitmapManager.isCancelled()){if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFailoverFromSdGallery cancelled on " + photo.get_id());return;}
		
    	if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFailoverFromSdGallery called on " + photo.get_id());
    	
		Uri localFileUri = bestFitSize.getLocal_file_uri();
    	// A null URI means no best-fit file has been saved yet. The method then does nothing at
    	// all, not even logging.
    	if(localFileUri != null){
    		
    		if(DEBUG)Log.d(getClass().getSimpleName(), "image url:" + localFileUri);
    		
    		// Decoding with the task's BitmapManager links this read to the same cancellation the
    		// pool triggers.
    		Bitmap bmp = BitmapUtils.decodeFullSizeUri(localFileUri, context, bitmapManager);
            if(bmp != null){
    	    	if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFailoverFromSdGallery : bestfit bitmap loaded for " + photo.get_id() + " adding to bestfit cache");
            	//add the best fit bitmap to the cache
    		    softBitmapCache.put(localFileUri, bmp);
    	    	if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFailoverFromSdGallery : bestfit bitmap loaded for " + photo.get_id() + " displaying it");
    		    //update the access history
    	    	TumblrHelper.updateAccessHistory(context, bestFitSize);
    		    //display the best fit bitmap
    	    	if(playAnimation){
    	    		handler.post(new DisplayBitmapInImageViewRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
    	    	}else{
    	    		handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
    	    	}
            }else{
            	//the image is not a valid bitmap
                if(DEBUG)Log.w(getClass().getSimpleName(), "could not get bestfit failover");

            	if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFailoverFromSdGallery : didnt work for " + photo.get_id() + " doing nothing");
            }
        }
    }
    
    /**
     * Downloads the original only on Wi-Fi. On any other connection it goes straight to the best
     * fit, and offline it stops without touching the views, so a progress bar posted earlier stays
     * up. For example, when the device is online over mobile data, isWifi is false and only the
     * best-fit file is fetched.
     */
    private void downloadOriginalImageFromNetGallery(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize originalSize, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, BitmapManager bitmapManager, final boolean playAnimation){
    	
    	if(bitmapManager.isCancelled()){if(DEBUG)Log.d(getClass().getSimpleName(),"downloadOriginalImageFromNetGallery cancelled on " + photo.get_id());return;}

    	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadOriginalImageFromNetGallery called on " + photo.get_id());
    	
    	//check for connection
    	if(ConnectivityUtils.isOnline(context)){
        	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadOriginalImageFromNetGallery : for " + photo.get_id() + ", device is online");
        	
        	//check for WIFI
    		if(ConnectivityUtils.isWifi(context)){
            	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadOriginalImageFromNetGallery : for " + photo.get_id() + ", device is on wifi, saving large");

    			//save it in database and get local file uri back
    			TumblrPictureSaver.saveImageDrawableManager(context, photo, originalSize, bitmapManager);

            	// The saver is given this same originalSize object, and success is judged by
            	// reading its local_file_uri afterwards. A null here is treated as a failed
            	// download or save.
            	Uri localFileUri = originalSize.getLocal_file_uri();
        		
            	if(localFileUri != null){
	        		//save database references
        	    	ContentValues updateValues = new ContentValues();
        	    	updateValues.put(TumblrPhotoAltSize.LOCAL_FILE_URI, localFileUri.toString());
        	    	// Writes the file URI back to this size's provider row, matched by _id with
        	    	// the id passed as a string argument. The next displayGallery call then finds
        	    	// it through queryForContent and can load it from SD instead of downloading
        	    	// it. The update's row count is not checked.
        	    	context.getContentResolver().update(originalSize.getEntryUri(), updateValues, "_id=?", new String[]{originalSize.get_id()+""});
        	    	
                	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadOriginalImageFromNetGallery : for " + photo.get_id() + ", large save complete, decoding bmp " + localFileUri);

	        		//get the bitmap from local file uri
	        		if(DEBUG)Log.d(getClass().getSimpleName(), "image url:" + localFileUri);
    				// Decoded right after saving, so this task shows what it fetched without
    				// waiting for another display request.
    				Bitmap bmp = BitmapUtils.decodeFullSizeUri(localFileUri, context, bitmapManager);
                    if(bmp != null){
                    	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadOriginalImageFromNetGallery : for " + photo.get_id() + ", bmp decoded, pushing to large cache");
                    	//add the large bitmap to the cache
            		    softBitmapCache.put(localFileUri, bmp);

                    	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadOriginalImageFromNetGallery : for " + photo.get_id() + ", displaying large bmp");
            		    //update the access history
            	    	TumblrHelper.updateAccessHistory(context, originalSize);
            		    //display the large bitmap
            	    	if(playAnimation){
            	    		handler.post(new DisplayBitmapInImageViewRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
            	    	}else{
            	    		handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
            	    	}
        	        }else{	
        	        	// A saved file that still fails to decode falls through to the best-fit
        	        	// download, so the view can still get an image instead of staying on the
        	        	// progress bar.
        	        	if(DEBUG)Log.w(getClass().getSimpleName(), "could not get fullsize after download - downloading bestfit for " + photo.get_id());
                    	
                    	//serious error -> fall back to downloading the best fit
                    	downloadBestFitImageFromNetGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
        	        }
            	}else{
            		// A null URI after the save moves on to the best fit as well, so a failed
            		// original download does not end the chain.
            		if(DEBUG)Log.w(getClass().getSimpleName(), "download and save of original failed - downloading bestfit for " + photo.get_id());
            		
                	downloadBestFitImageFromNetGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
            	}
    		}else{
        		// Mobile data never triggers the original download; the best fit is the only
        		// network fetch on this connection.
        		if(DEBUG)Log.w(getClass().getSimpleName(), "device is not on wifi, downloading best fit for " + photo.get_id());
          		
            	//download best fit because we are not on wifi
            	downloadBestFitImageFromNetGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
    		}
    	}else{
    		// Offline ends the whole chain, and nothing is retried within this task.
    		if(DEBUG)Log.w(getClass().getSimpleName(), "device is offline. Displaying nothing. for " + photo.get_id());
      	}
    }
    
    /**
     * Last step of the gallery chain: it saves the best fit, stores its URI in the provider,
     * decodes the file and posts it. It does not check connectivity itself; its only caller
     * reaches it after ConnectivityUtils.isOnline returned true. Every failure here only logs and
     * leaves the view as it is.
     */
    private void downloadBestFitImageFromNetGallery(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize originalSize, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, BitmapManager bitmapManager, final boolean playAnimation){
    	
    	if(bitmapManager.isCancelled()){if(DEBUG)Log.d(getClass().getSimpleName(),"downloadBestFitImageFromNetGallery cancelled on " + photo.get_id());return;}
		
    	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadBestFitImageFromNetGallery called on " + photo.get_id());
    	
		//save it in database and get local file uri back
		TumblrPictureSaver.saveImageDrawableManager(context, photo, bestFitSize, bitmapManager);

    	// As with the original, success is read back from bestFitSize after the saver has been
    	// given that object.
    	Uri localFileUri = bestFitSize.getLocal_file_uri();
		
    	if(localFileUri != null){
    		//save database references
	    	ContentValues updateValues = new ContentValues();
	    	updateValues.put(TumblrPhotoAltSize.LOCAL_FILE_URI, localFileUri.toString());
	    	// Same provider write-back as for the original, matched by bestFitSize's _id, so later
	    	// tasks can load this file from SD.
	    	context.getContentResolver().update(bestFitSize.getEntryUri(), updateValues, "_id=?", new String[]{bestFitSize.get_id()+""});

        	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadOriginalImageFromNetGallery : for " + photo.get_id() + ", bestfit saved, " + localFileUri);
        	
    		//get the bitmap from local file uri
    		if(DEBUG)Log.d(getClass().getSimpleName(), "image url:" + localFileUri);
			Bitmap bmp = BitmapUtils.decodeFullSizeUri(localFileUri, context, bitmapManager);
			// A null bitmap after a successful save ends the chain; there is no smaller size left
			// to try.
			if(bmp != null){
            	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadOriginalImageFromNetGallery : for " + photo.get_id() + ", bestfit bitmap decoded, adding to bestfit cache");
        		//add the best fit bitmap to the cache
			    softBitmapCache.put(localFileUri, bmp);
            	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadOriginalImageFromNetGallery : for " + photo.get_id() + ", bestfit bitmap decoded, displaying it");
			    //update the access history
		    	TumblrHelper.updateAccessHistory(context, bestFitSize);
			    //display the best fit bitmap
		    	if(playAnimation){
		    		handler.post(new DisplayBitmapInImageViewRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
		    	}else{
		    		handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, localFileUri, imageView, bmp, animator, parentOfImageViewInAnimator));
		    	}
	        }else{	
	        	if(DEBUG)Log.w(getClass().getSimpleName(), "could not get bestfit after download - cancelling for " + photo.get_id());
	        }
    	}
    	else{
    		// Reached when the saver left no local URI on bestFitSize. Nothing more is attempted
    		// for this photo in this task.
    		if(DEBUG)Log.w(getClass().getSimpleName(), "download and save of best fit failed - cancelling for " + photo.get_id());
    	}
    }
    
    /**
     * Cancels the running task and every queued gallery task for this photo. It does nothing
     * before the pool exists or when photo is null. Runnables already posted to the Handler are
     * not removed, so a bitmap posted just before cancellation can still appear.
     */
    public void cancelDisplayGallery(TumblrPhoto photo){
    	if(displayImagePool != null&&photo != null){
	    	displayImagePool.cancelTasksGallery(photo);
    	}
    }
    
    /// CAROUSEL
    
    public void displayCarousel(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, BitmapManager bitmapManager, final boolean playAnimation){
    	// Carousel version of displayGallery with only the best-fit size. A null photo or size
    	// ends the call before the cancellation check and the provider refresh.
    	if(photo == null||bestFitSize == null){
    		return;
    	}

		if(bitmapManager.isCancelled()){if(DEBUG)Log.d(getClass().getSimpleName(),"displayCarousel cancelled on " + photo.get_id());return;}
		
		// Refreshes both objects from the provider so that local_file_uri reflects any file saved
		// by an earlier task.
		TumblrHelper.queryForContent(context, photo.getEntryUri(), photo);
		TumblrHelper.queryForContent(context, bestFitSize.getEntryUri(), bestFitSize);
    	
    	if(DEBUG)Log.d(getClass().getSimpleName(),"displayCarousel for " + photo.get_id());
    	    	
    	Bitmap foundBmp = null;
    	
		// Cache hits below are posted with a null bitmapUri, so carousel images get no long-press
		// or tap handlers.
		Uri localFileUri = bestFitSize.getLocal_file_uri();
		if(localFileUri != null){
			Bitmap bmp = softBitmapCache.get(localFileUri);
			if(bmp != null&&!bmp.isRecycled()){
				foundBmp = bmp;

		        if(DEBUG)Log.d(getClass().getSimpleName(),"displayCarousel for " + photo.get_id() + " : bitmap found in bestfit cache, displaying it");
		        //update the access history
		    	TumblrHelper.updateAccessHistory(context, bestFitSize);
		        //display the best fit image
		    	if(playAnimation){
		    		handler.post(new DisplayBitmapInImageViewRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
		    	}else{
		    		handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
		    	}
		        
			}else{
				// A URI with no usable cached bitmap, whether absent or recycled, shows the
				// progress bar while the file is read from SD.
				if(DEBUG)Log.d(getClass().getSimpleName(),"displayCarousel : bestfit bitmap to display not in cache " + photo.get_id() + ", displaying progress bar");
				//Display progress bar
			    handler.post(new DisplayProgressBarInImageViewRunnable(imageView, progressBar, animator, parentOfProgressBarInAnimator));
			}
		}
		else{
			if(DEBUG)Log.d(getClass().getSimpleName(),"displayCarousel : no downloaded bestfit bitmap to display " + photo.get_id() + ", displaying progress bar");
			//Display progress bar
		    handler.post(new DisplayProgressBarInImageViewRunnable(imageView, progressBar, animator, parentOfProgressBarInAnimator));
		}
		
		// Any cache miss, after its progress bar has been posted, continues to the SD step and, if
		// needed, to the network.
		if(foundBmp == null){
	        if(DEBUG)Log.d(getClass().getSimpleName(),"displayCarousel for " + photo.get_id() + " : bitmap not found in bestfit cache, loading it from SD");
	    	//load from SD
	    	loadBestImageFromSdCarousel(context, handler, photo, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
		}
    }
    
    /**
     * Decodes the stored best-fit file and posts it. A missing URI and an undecodable file both
     * lead to a fresh download. It dereferences bitmapManager and bestFitSize without null checks,
     * so callers must supply both.
     */
    public void loadBestImageFromSdCarousel(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, BitmapManager bitmapManager, final boolean playAnimation){

    	if(bitmapManager.isCancelled()){if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFromSdCarousel cancelled on " + photo.get_id());return;}
		
    	if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFromSdCarousel for " + photo.get_id());
    	
    	Uri localFileUri = bestFitSize.getLocal_file_uri();
    	
    	if(localFileUri != null){
    		
	        if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFromSdCarousel for " + photo.get_id() + " : loading it from SD " + localFileUri);
    		//get the bitmap from local file uri    		
    		if(DEBUG)Log.d(getClass().getSimpleName(), "image url:" + localFileUri);
    		// The decoded bitmap is cached under its local file URI, the same key displayCarousel
    		// looks up.
    		Bitmap bmp = BitmapUtils.decodeFullSizeUri(localFileUri, context, bitmapManager);
            if(bmp != null){
            	if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFromSdCarousel for " + photo.get_id() + " : bestfit bmp found on SD, adding to bestfit cache");
            	//add the best fit bitmap to the cache
    		    softBitmapCache.put(localFileUri, bmp);
            	if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFromSdCarousel for " + photo.get_id() + " : bestfit bmp found on SD, displaying it");
    		    //update the access history
            	TumblrHelper.updateAccessHistory(context, bestFitSize);
    		    //display the best fit bitmap
            	if(playAnimation){
            		handler.post(new DisplayBitmapInImageViewRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
            	}else{
            		handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
            	}
            }else{
            	if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFromSdCarousel for " + photo.get_id() + " : bestfit bmp not found on SD, downloading it");
            	//the image is not a valid bitmap
                if(DEBUG)Log.w(getClass().getSimpleName(), "could not get fullsize");
        		
            	//download the best fit bitmap
            	downloadBestImageFromNetCarousel(context, handler, photo, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
            }
        }else{
        	if(DEBUG)Log.d(getClass().getSimpleName(),"loadBestImageFromSdCarousel for " + photo.get_id() + " : bestfit never saved on SD, downloading it");
        	//download the best fit bitmap
        	downloadBestImageFromNetCarousel(context, handler, photo, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
        }
    }
    
    /**
     * Saves the best fit through TumblrPictureSaver, writes its URI to the provider and shows it.
     * This path has no Wi-Fi or connectivity check. When the save or the decode fails it only
     * logs, so the progress bar posted by displayCarousel stays up.
     */
    public void downloadBestImageFromNetCarousel(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, BitmapManager bitmapManager, final boolean playAnimation){
    	
    	if(bitmapManager.isCancelled()){if(DEBUG)Log.d(getClass().getSimpleName(),"downloadBestImageFromNetCarousel cancelled on " + photo.get_id());return;}
		
    	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadBestImageFromNetCarousel for " + photo.get_id());

    	//save it in database and get local file uri back
		TumblrPictureSaver.saveImageDrawableManager(context, photo, bestFitSize, bitmapManager);

    	Uri localFileUri = bestFitSize.getLocal_file_uri();
    	
    	if(localFileUri != null){
    		//save database references
	    	ContentValues updateValues = new ContentValues();
	    	updateValues.put(TumblrPhotoAltSize.LOCAL_FILE_URI, localFileUri.toString());
	    	// Matches the row by _id, with the id converted to a string argument. An update that
	    	// matches no row changes nothing, and the returned count is not checked.
	    	context.getContentResolver().update(bestFitSize.getEntryUri(), updateValues, "_id=?", new String[]{bestFitSize.get_id()+""});
        	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadBestImageFromNetCarousel for " + photo.get_id() + " : bestfit downloaded to SD, loading it " + localFileUri);
    		
    		//get the bitmap from local file uri
    		if(DEBUG)Log.d(getClass().getSimpleName(), "image url:" + localFileUri);
			Bitmap bmp = BitmapUtils.decodeFullSizeUri(localFileUri, context, bitmapManager);
			// Only a non-null decode is cached and shown. A file that saves but will not decode
			// leaves the carousel view on its loading state.
			if(bmp != null){
            	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadBestImageFromNetCarousel for " + photo.get_id() + " : bestfit bmp loaded, adding it to bestcache");
            	//add the best fit bitmap to the cache
			    softBitmapCache.put(localFileUri, bmp);
            	if(DEBUG)Log.d(getClass().getSimpleName(),"downloadBestImageFromNetCarousel for " + photo.get_id() + " : bestfit bmp loaded, displaying it");
			    //update the access history
		    	TumblrHelper.updateAccessHistory(context, bestFitSize);
			    //display the best fit bitmap
		    	if(playAnimation){
		    		handler.post(new DisplayBitmapInImageViewRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
		    	}else{
		    		handler.post(new DisplayBitmapInImageViewNoAnimationRunnable(context, null, imageView, bmp, animator, parentOfImageViewInAnimator));
		    	}
			}else{	
				if(DEBUG)Log.w(getClass().getSimpleName(), "downloadBestImageFromNetCarousel: could not get bestfit after download - cancelling for " + photo.get_id());
			}
    	}else{
    		if(DEBUG)Log.w(getClass().getSimpleName(), "downloadBestImageFromNetCarousel: download and save of best fit failed - cancelling for " + photo.get_id());
    	}
    }
    
    /**
     * Cancels the active and queued carousel tasks for photo once the pool exists. The gallery
     * maps are not touched, so gallery and carousel work for the same photo are cancelled
     * separately.
     */
    public void cancelDisplayCarousel(TumblrPhoto photo){
    	if(displayImagePool != null){
    		displayImagePool.cancelTasksCarousel(photo);
    	}
    }
    
    /**
     * Posted to show the loading state. It clears the image first, so the earlier bitmap is not
     * still there when the image child is shown again.
     */
    private final class DisplayProgressBarInImageViewRunnable implements Runnable{
    	
    	ImageView imageView;
    	ProgressBar progressBar;
    	ViewAnimator animator;
    	View parentOfProgressBarInAnimator;
    	
    	public DisplayProgressBarInImageViewRunnable(ImageView imageView, ProgressBar progressBar, ViewAnimator animator, View parentOfProgressBarInAnimator){
    		this.imageView = imageView;
    		this.progressBar = progressBar;
    		this.animator = animator;
    		this.parentOfProgressBarInAnimator = parentOfProgressBarInAnimator;
    	}
    	
		/**
		 * parentOfProgressBarInAnimator must be a direct child of animator, because its position
		 * is found with indexOfChild.
		 */
		@Override
		public void run() {
        	//reset imageview
			imageView.setImageBitmap(null);
            //display the progress bar
			animator.setDisplayedChild(animator.indexOfChild(parentOfProgressBarInAnimator));
		}
    }
        
    /**
     * Shows a decoded bitmap and switches the animator to the image child. With a non-null
     * bitmapUri it also installs long-press and tap handlers that open that URI. Gallery posts
     * pass the local file URI; carousel posts pass null.
     */
    private final class DisplayBitmapInImageViewRunnable implements Runnable{
    	
    	Bitmap bitmap;
    	ImageView imageView;
    	ViewAnimator animator;
    	View parentOfImageViewInAnimator;
    	Context context;
    	Uri bitmapUri;
    	
    	public DisplayBitmapInImageViewRunnable(Context context, Uri bitmapUri, ImageView imageView, Bitmap bitmap, ViewAnimator animator, View parentOfImageViewInAnimator){
    		this.bitmapUri = bitmapUri;
    		this.imageView = imageView;
    		this.bitmap = bitmap;
    		this.animator = animator;
    		this.parentOfImageViewInAnimator = parentOfImageViewInAnimator;
    		this.context = context;
    	}
    	
		/**
		 * Runs on the Handler's thread. The bitmap is set before the animator switches, so the
		 * image child is not shown with the old image.
		 */
		@Override
		public void run() {
			//set image bitmap
			imageView.setImageBitmap(bitmap);
            //show the image view in the animator
			animator.setDisplayedChild(animator.indexOfChild(parentOfImageViewInAnimator));
            //set gesture listener
			if(bitmapUri != null){
				// A long press opens the file with ACTION_VIEW in whatever app handles it, but
				// only when the preference allows. It returns true either way, so the long press
				// is consumed even when nothing is launched.
				imageView.setOnLongClickListener(new View.OnLongClickListener(){
	
					@Override
					public boolean onLongClick(View v) {
						if(PreferenceKeys.shouldLaunchOtherAppOnLongPress(context)){
							Uri displayedFile = bitmapUri;
							if(displayedFile!=null){
								Intent intent = new Intent(Intent.ACTION_VIEW, displayedFile);
								context.startActivity(intent);
							}
						}
						
						return true;
					}
					
				});
	            
				// Every event goes to the single galleryGestureDetector shared by all image views
				// this manager fills, so touch streams from different views pass through one
				// detector.
				imageView.setOnTouchListener(new View.OnTouchListener(){
	
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						// onTouchEvent reports true on the up event of a single tap, because
						// GalleryImageGestureListener returns true from onSingleTapUp. That is the
						// moment the viewer is launched.
						if(galleryGestureDetector.onTouchEvent(event)){
					    	if(PreferenceKeys.shouldLaunchImaginatorOnTap(context)){
						        //launch image viewer
						        Uri displayedFile = bitmapUri;
						        if(displayedFile!=null){
						        	// An explicit intent: the URI goes to FairyImaginator rather
						        	// than to an app chosen by the system.
						        	Intent intent = new Intent(Intent.ACTION_VIEW, displayedFile, context, FairyImaginator.class);
						        	context.startActivity(intent);
						        }
					    	}
					    }						
						// Returning false lets the ImageView handle the event as well, which is
						// what allows the long-click listener above to fire.
						return false;
					}
					
				});
			}
		}
    }
    
    /**
     * run() does the same steps as DisplayBitmapInImageViewRunnable. Callers choose this class
     * when playAnimation is false.
     */
    private final class DisplayBitmapInImageViewNoAnimationRunnable implements Runnable{
    	
    	Bitmap bitmap;
    	ImageView imageView;
    	ViewAnimator animator;
    	View parentOfImageViewInAnimator;
    	Context context;
    	Uri bitmapUri;
    	
    	public DisplayBitmapInImageViewNoAnimationRunnable(Context context, Uri bitmapUri, ImageView imageView, Bitmap bitmap, ViewAnimator animator, View parentOfImageViewInAnimator){
    		this.bitmapUri = bitmapUri;
    		this.imageView = imageView;
    		this.bitmap = bitmap;
    		this.animator = animator;
    		this.parentOfImageViewInAnimator = parentOfImageViewInAnimator;
    		this.context = context;
    	}
    	
		@Override
		public void run() {
			//set image bitmap
			imageView.setImageBitmap(bitmap);
            //show the image view in the animator
			animator.setDisplayedChild(animator.indexOfChild(parentOfImageViewInAnimator));
            //set gesture listener
			if(bitmapUri != null){
				// Same long-press rule as the other runnable: it depends on the preference and is
				// always consumed.
				imageView.setOnLongClickListener(new View.OnLongClickListener(){
	
					@Override
					public boolean onLongClick(View v) {
						if(PreferenceKeys.shouldLaunchOtherAppOnLongPress(context)){
							Uri displayedFile = bitmapUri;
							if(displayedFile!=null){
								Intent intent = new Intent(Intent.ACTION_VIEW, displayedFile);
								context.startActivity(intent);
							}
						}
						
						return true;
					}
					
				});
	            
				// Same shared detector, single-tap launch and pass-through false return as the
				// other runnable.
				imageView.setOnTouchListener(new View.OnTouchListener(){
	
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						if(galleryGestureDetector.onTouchEvent(event)){
					    	if(PreferenceKeys.shouldLaunchImaginatorOnTap(context)){
						        //launch image viewer
						        Uri displayedFile = bitmapUri;
						        if(displayedFile!=null){
						        	Intent intent = new Intent(Intent.ACTION_VIEW, displayedFile, context, FairyImaginator.class);
						        	context.startActivity(intent);
						        }
					    	}
					    }						
						return false;
					}
					
				});
			}
		}
    }
    
    /**
     * Only the two single-tap callbacks return true; all other gestures keep the
     * SimpleOnGestureListener default of false. One instance backs the shared
     * galleryGestureDetector.
     */
    private final class GalleryImageGestureListener extends GestureDetector.SimpleOnGestureListener {
    	@Override
         public boolean onSingleTapConfirmed(MotionEvent e){
    		return true;
    	}
    	@Override
        public boolean onSingleTapUp(MotionEvent e) {
    		return true;
        }
    }
    
	/**
	 * Gives one task per photo the active slot, kept separately for gallery and carousel so the
	 * two kinds never wait on each other. The maps are created lazily inside the synchronized
	 * methods. Keys are TumblrPhoto objects, so matching depends on that class's equals and
	 * hashCode. Example: add T1 for photo P, and T1 becomes active and starts; add T2 and T3 while
	 * T1 runs, and both are queued; when T1 reports finished, T2 and T3 both start at once,
	 * neither is active, and a T4 added then starts right away.
	 */
	private final class DisplayImagePool{
    	
        //will handle tasks added to be auto delegated to sync executor instead of parallel
        Map<TumblrPhoto, List<DisplayAsyncInGalleryTask>> pool;
        
        //will handle tasks added to be auto delegated to sync executor instead of parallel
        Map<TumblrPhoto, List<DisplayAsyncInCarouselTask>> poolCarousel;
        
        //will handle tasks that are currently being executed to know if we should wait with the current one for the active one to finish
        Map<TumblrPhoto, DisplayAsyncInGalleryTask> activeTasks;
        
        //will handle tasks that are currently being executed to know if we should wait with the current one for the active one to finish
        //used for carousel only
        Map<TumblrPhoto, DisplayAsyncInCarouselTask> activeTasksCarousel;
        
        /**
         * Holds the pool's lock for the whole decision, so two adds for the same photo cannot both
         * become active. The inner blocks also lock the list and the map. The list is a
         * synchronizedList, and its lock is the one the cancel and report methods take while
         * iterating it.
         */
        public synchronized void addTaskGallery(TumblrPhoto photo, DisplayAsyncInGalleryTask download){

	    	if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id() + " : addTaskGallery");

        	if(pool == null){
        		pool = new HashMap<TumblrPhoto, List<DisplayAsyncInGalleryTask>>();
        	}
        	if(activeTasks == null){
        		activeTasks = new HashMap<TumblrPhoto, DisplayAsyncInGalleryTask>();
        	}
        	
        	// The per-photo list is created even when the task will run at once. Lists are never
        	// removed from pool, so cancel and report find one for every photo that has been
        	// added.
        	List<DisplayAsyncInGalleryTask> tasks = pool.get(photo);
        	if(tasks == null){
        		tasks = Collections.synchronizedList(new ArrayList<DisplayAsyncInGalleryTask>());
        		pool.put(photo,tasks);
        	}
        	
        	// An active task for this photo means this one waits. isActive=false keeps its
        	// onPostExecute from reporting and releasing the slot.
        	if(activeTasks.containsKey(photo)){
        		
            	synchronized (tasks) {         			
    		    	//add the bitmap to the download queue
            		download.isActive = false;
            		tasks.add(download);
				}
        	}else{
        		// This task takes the slot. Its onPostExecute will call
        		// reportActiveTaskGalleryFinished to release it.
        		synchronized (activeTasks) {
        			//mark this task as the active task
        			download.isActive = true;
        			activeTasks.put(photo, download);
				}
        		//execute this task in the sync executor pool
                download.executeOnSerialExecutorCompat((Void) null);
        	}

        }
        
        /**
         * Cancels with cancel(true) and also cancels each task's BitmapManager, the object the
         * display chain checks with isCancelled before each step. The active entry is removed here
         * directly, so the next add for this photo starts at once without waiting for a report.
         */
        public synchronized void cancelTasksGallery(TumblrPhoto photo){
	    	if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id() + " : cancelTasksGallery");

        	// Lazy creation lets a cancel come before any add without meeting a null map.
        	if(pool == null){
        		pool = new HashMap<TumblrPhoto, List<DisplayAsyncInGalleryTask>>();
        	}
        	if(activeTasks == null){
        		activeTasks = new HashMap<TumblrPhoto, DisplayAsyncInGalleryTask>();
        	}
        	
        	// A photo with no active entry skips straight to the queued tasks.
        	DisplayAsyncInGalleryTask activeTask = activeTasks.get(photo);
        	if(activeTask != null){
        		activeTask.cancel(true);
        		activeTask.bitmapManager.cancel();
        	}
        	activeTasks.remove(photo);
        	
        	List<DisplayAsyncInGalleryTask> tasksToRefresh = pool.get(photo);
        	
        	if(tasksToRefresh != null&&tasksToRefresh.size()>0){
            	// Queued tasks are cancelled too, including those an earlier report call has
            	// already started.
            	for (DisplayAsyncInGalleryTask task : tasksToRefresh) {
            		task.cancel(true);
            		task.bitmapManager.cancel();
				}
            	
            	// Iterating a synchronizedList needs the list's own lock. The list is emptied but
            	// stays mapped to the photo and is reused by the next add.
            	synchronized (tasksToRefresh) {
	            	if(tasksToRefresh != null&&tasksToRefresh.size()>0){
	    	        	for (Iterator<DisplayAsyncInGalleryTask> iter = tasksToRefresh.iterator(); iter.hasNext( );) {
	    	        		iter.next();
	    	        		iter.remove();
	    	        	}
	            	}
				}
        	}
        	
        	
        }
        
        /**
         * Called from the active task's onPostExecute. It frees the photo's slot, then starts
         * every queued task that is still pending. These run without becoming active, so their
         * completion reports nothing.
         */
        public synchronized void reportActiveTaskGalleryFinished(TumblrPhoto photo){
	    	if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id() + " : reportActiveTaskGalleryFinished");

        	activeTasks.remove(photo);
        	
        	List<DisplayAsyncInGalleryTask> tasksToRefresh = pool.get(photo);
        	
        	if(tasksToRefresh != null&&tasksToRefresh.size()>0){
            	// The status check skips tasks that have already run or were started by an earlier
            	// report, since an AsyncTask can be executed only once.
            	for (DisplayAsyncInGalleryTask task : tasksToRefresh) {
            		//execute this task in the sync executor pool; it stays in the pool to be cancelled
            		if (task.getStatus() == AsyncTask.Status.PENDING)
                    	task.executeOnSerialExecutorCompat((Void) null);
				}
        	}
        	
        	// Only tasks already FINISHED are pruned. Tasks just started are still pending or
        	// running, so they stay listed where cancelTasksGallery can reach them.
        	if(tasksToRefresh != null&&tasksToRefresh.size()>0){
    	        synchronized (tasksToRefresh) {
    	        	if(tasksToRefresh != null&&tasksToRefresh.size()>0){
    		        	for (Iterator<DisplayAsyncInGalleryTask> iter = tasksToRefresh.iterator(); iter.hasNext( );) {
    		        		if (iter.next().getStatus() == AsyncTask.Status.FINISHED)
    		        			iter.remove();
    		        	}
    	        	}
    	        }
        	}
        }
        
        /**
         * Carousel counterpart of addTaskGallery over poolCarousel and activeTasksCarousel, with
         * the same one-active-task rule per photo.
         */
        public synchronized void addTaskCarousel(TumblrPhoto photo, DisplayAsyncInCarouselTask download){
	    	if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id() + " : addTaskCarousel");

        	if(poolCarousel == null){
        		poolCarousel = new HashMap<TumblrPhoto, List<DisplayAsyncInCarouselTask>>();
        	}
        	if(activeTasksCarousel == null){
        		activeTasksCarousel = new HashMap<TumblrPhoto, DisplayAsyncInCarouselTask>();
        	}
        	
        	List<DisplayAsyncInCarouselTask> tasks = poolCarousel.get(photo);
        	if(tasks == null){
        		tasks = Collections.synchronizedList(new ArrayList<DisplayAsyncInCarouselTask>());
        		poolCarousel.put(photo,tasks);
        	}
        	
        	// While a carousel task holds this photo's slot, the new one is queued with
        	// isActive=false.
        	if(activeTasksCarousel.containsKey(photo)){
        		
            	synchronized (tasks) {         			
    		    	//add the bitmap to the download queue
            		download.isActive = false;
            		tasks.add(download);
				}
        	}else{
        		synchronized (activeTasksCarousel) {
        			//mark this task as the active task
        			download.isActive = true;
        			activeTasksCarousel.put(photo, download);
				}
        		//execute this task in the sync executor pool
                download.executeOnSerialExecutorCompat((Void) null);
        	}

        }
        
        /**
         * Same steps as cancelTasksGallery, on the carousel maps and tasks.
         */
        public synchronized void cancelTasksCarousel(TumblrPhoto photo){
	    	if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id() + " : cancelTasksCarousel");
	    	
        	if(poolCarousel == null){
        		poolCarousel = new HashMap<TumblrPhoto, List<DisplayAsyncInCarouselTask>>();
        	}
        	if(activeTasksCarousel == null){
        		activeTasksCarousel = new HashMap<TumblrPhoto, DisplayAsyncInCarouselTask>();
        	}
        	
        	DisplayAsyncInCarouselTask activeTask = activeTasksCarousel.get(photo);
        	if(activeTask != null){
        		activeTask.cancel(true);
        		activeTask.bitmapManager.cancel();
        	}
        	// Removing the active entry directly lets the next carousel add for this photo start
        	// at once.
        	activeTasksCarousel.remove(photo);
        	
        	List<DisplayAsyncInCarouselTask> tasksToRefresh = poolCarousel.get(photo);
        	
        	if(tasksToRefresh != null&&tasksToRefresh.size()>0){
            	for (DisplayAsyncInCarouselTask task : tasksToRefresh) {
            		task.cancel(true);
            		task.bitmapManager.cancel();
				}
            	
            	synchronized (tasksToRefresh) {
	            	if(tasksToRefresh != null&&tasksToRefresh.size()>0){
	    	        	for (Iterator<DisplayAsyncInCarouselTask> iter = tasksToRefresh.iterator(); iter.hasNext( );) {
	    	        		iter.next();
	    	        		iter.remove();
	    	        	}
	            	}
				}
        	}
        	
        	
        }
        
        /**
         * Carousel counterpart of reportActiveTaskGalleryFinished: it frees the slot, starts every
         * pending queued task and prunes the finished ones.
         */
        public synchronized void reportActiveTaskCarouselFinished(TumblrPhoto photo){
	    	if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayImagePool for " + photo.get_id() + " : reportActiveTaskCarouselFinished");
	    	
        	activeTasksCarousel.remove(photo);
        	
        	List<DisplayAsyncInCarouselTask> tasksToRefresh = poolCarousel.get(photo);
        	if(tasksToRefresh != null&&tasksToRefresh.size()>0){
            	for (DisplayAsyncInCarouselTask task : tasksToRefresh) {
            		//execute this task in the sync executor pool; it stays in the pool to be cancelled
            		if (task.getStatus() == AsyncTask.Status.PENDING)
                    	task.executeOnSerialExecutorCompat((Void) null);
				}
        	}
        	
	        // The lock is taken on tasksToRefresh without a null check first. This relies on
	        // addTaskCarousel having mapped a list for every photo it activates, and lists are
	        // never removed from poolCarousel.
	        synchronized (tasksToRefresh) {
	        	if(tasksToRefresh != null&&tasksToRefresh.size()>0){
		        	for (Iterator<DisplayAsyncInCarouselTask> iter = tasksToRefresh.iterator(); iter.hasNext( );) {
		        		if (iter.next().getStatus() == AsyncTask.Status.FINISHED)
		        			iter.remove();
		        	}
	        	}
	        }
        }
    }
    
    /**
     * Holds everything one carousel display needs, plus its own BitmapManager, which the pool
     * cancels along with the task. doInBackground runs the whole carousel chain synchronously, and
     * the views change only through posts to handler.
     */
    private final class DisplayAsyncInCarouselTask extends AsyncTaskCompat<Void, Void, Void> {
        Context context;
    	Handler handler;
    	TumblrPhoto photo;
    	TumblrPhotoAltSize bestFitSize;
    	ImageView imageView;
    	ProgressBar progressBar;
    	ViewAnimator animator;
    	View parentOfImageViewInAnimator;
    	View parentOfProgressBarInAnimator;
    	/**
    	 * Set by the pool before execution. It is true only for the task that holds the photo's
    	 * slot.
    	 */
    	boolean isActive = false;
    	boolean playAnimation = true;
    	/**
    	 * A separate instance per task, given to every step of the chain and cancelled by the pool
    	 * alongside the task.
    	 */
    	BitmapManager bitmapManager = new BitmapManager();

		  public DisplayAsyncInCarouselTask(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, final boolean playAnimation) {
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
			if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "new DisplayAsyncInCarouselTask for " + photo.get_id());
		  }

    	/**
    	 * Returns null to fit the Void result type. The outcome is seen only through the Runnables
    	 * posted during the chain.
    	 */
    	@Override
		  protected Void doInBackground(Void... params) {
    		if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayAsyncInCarouselTask for " + photo.get_id() + " : doInBackground");
			displayCarousel(context, handler, photo, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
		    return null;
		  }

		  @Override
		  protected void onPostExecute(Void result)
		  {
    		if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayAsyncInCarouselTask for " + photo.get_id() + " : onPostExecute");
  		  	// Only the active task reports. Queued tasks started by a report never hold the slot,
  		  	// and a report from one of them would remove whichever task had taken the slot since.
  		  	if(isActive){
          		if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayAsyncInCarouselTask for " + photo.get_id() + " : is active, reporting finished");
        		//report this task as FINISHED to allow other parallel tasks to run or queue
  		  		displayImagePool.reportActiveTaskCarouselFinished(photo);
  		  	}
		  }
    }
    
    /**
     * Gallery counterpart of DisplayAsyncInCarouselTask. It also carries originalSize, so the
     * chain can try the original before falling back to the best fit.
     */
    private final class DisplayAsyncInGalleryTask extends AsyncTaskCompat<Void, Void, Void> {
        Context context;
    	Handler handler;
    	TumblrPhoto photo;
    	TumblrPhotoAltSize originalSize;
    	TumblrPhotoAltSize bestFitSize;
    	ImageView imageView;
    	ProgressBar progressBar;
    	ViewAnimator animator;
    	View parentOfImageViewInAnimator;
    	View parentOfProgressBarInAnimator;
    	/**
    	 * Set by addTaskGallery. Only a task marked true releases the photo's slot when it
    	 * finishes.
    	 */
    	boolean isActive = false;
    	boolean playAnimation = true;
    	BitmapManager bitmapManager = new BitmapManager();

		  public DisplayAsyncInGalleryTask(final Context context, final Handler handler, final TumblrPhoto photo, final TumblrPhotoAltSize originalSize, final TumblrPhotoAltSize bestFitSize, final ImageView imageView, final ProgressBar progressBar, final ViewAnimator animator, final View parentOfImageViewInAnimator, final View parentOfProgressBarInAnimator, final boolean playAnimation) {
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
			if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "new DisplayAsyncInGalleryTask for " + photo.get_id());
		  }

    	@Override
		  protected Void doInBackground(Void... params) {
    		if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayAsyncInGalleryTask for " + photo.get_id() + " : doInBackground");
			// Runs the whole gallery chain on the background thread, from cache through SD to
			// network. It returns only after every step, including any download, has completed or
			// been skipped.
			displayGallery(context, handler, photo, originalSize, bestFitSize, imageView, progressBar, animator, parentOfImageViewInAnimator, parentOfProgressBarInAnimator, bitmapManager, playAnimation);
		    return null;
		  }

		  @Override
		  protected void onPostExecute(Void result)
		  {
    		if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayAsyncInGalleryTask for " + photo.get_id() + " : done");
  		  	// Same rule as the carousel task: a queued task does not report, so it cannot free a
  		  	// slot held by another task.
  		  	if(isActive){
      			if(DEBUG)Log.d(DrawableManagerOld.this.getClass().getSimpleName(), "DisplayAsyncInGalleryTask for " + photo.get_id() + " : is active, reporting task finished");
        		//report this task as FINISHED to allow other parallel tasks to run or queue
  		  		displayImagePool.reportActiveTaskGalleryFinished(photo);
  		  	}
		  }
    }
}
