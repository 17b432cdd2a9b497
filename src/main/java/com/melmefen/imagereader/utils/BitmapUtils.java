package com.melmefen.imagereader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.melmefen.imagereader.MainActivity;
import com.melmefen.imagereader.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a helper class intended to contain all orthogonal and flexible functionalities for loading bitmaps.
 * this class also provides error bitmaps, just in case ...
 * 
 * WARNING WARNING ; Keep utility methods flexible in order to let this class easily re-usable in your next project !
 */
public class BitmapUtils {
	
    /**
     * this value a symbolic icon that can be used in case a down sampled pic could not be found
     */
    public static final int ERROR_BITMAP_SMALL = R.drawable.ic_launcher;
    
    /**
     * this bitmap will be used in case an original picture can't be found
     */
    public static final int ERROR_BITMAP_LARGE = R.drawable.ic_launcher;
	
    /**
     * Decode and resize a Bitmap from uri. 
     * Only call this in background.
     * 
     * @param uri The uri to load
     * @return bitmap - Bitmap loaded or null
     */
    public static Bitmap decodeResizeUri(Uri uri, Context c){
        // Returns null on any IOException, including a missing file, and also when the stream
        // cannot be decoded.
        Bitmap b=null;
        InputStream in = null;
        try {
            
            // Decode bounds
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight, without allocating pixels. It
            // consumes the stream, so the stream is reopened for the real decode.
            opts.inJustDecodeBounds = true;
            in = c.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();

            // Calculate sample size
            int tempSample = 1;
            if(opts.outHeight > 512 || opts.outWidth > 512) {
                // This rounds to the nearest power of two, so the result can fall below 512. A
                // longest side of 2048 gives 512/2048 = 0.25, exponent 2, sample 4 (512 px). A
                // longest side of 1500 gives exponent 1.55, rounded to 2, sample 4 (375 px).
                tempSample = (int) Math.pow(2, (int) Math.round(Math.log(512 / (double) Math.max(opts.outHeight, opts.outWidth)) / Math.log(0.5)));
            }

            // Decode bitmap with sample size set
            opts = new BitmapFactory.Options();
            opts.inSampleSize = tempSample;
            opts.inPurgeable=true;

            in = c.getContentResolver().openInputStream(uri);
            b = BitmapFactory.decodeStream(in, null, opts);
            in.close();

        } catch (IOException e) {
           //TODO stub
        } finally {
            StreamUtils.closeInputStream(in);
        }
        return b;
    }
    
    /**
     * Decode and resize a Bitmap from uri.
     * Only call this in background.
     * On out of memory, retries with half the desired size.
     * 
     * @param uri
     *            The uri to load
     * @return bitmap - Bitmap loaded or null
     */
    public static Bitmap decodeResizeUri(Uri uri, Context c,BitmapManager bitmapController, int desired_width, int desired_height) {
        Bitmap b = null;
        InputStream in = null;
        try {

            // A null controller never cancels. Otherwise cancellation is checked before each read
            // and again after the decode.
            if (bitmapController != null){
                if (bitmapController.isCancelled()) {
                    return null;
                }//else, should we continue ?
            }

            // Decode bounds
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            in = c.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            in = null;
            if (bitmapController != null){
                if (bitmapController.isCancelled()) {
                    return null;
                }//else, should we continue ?
            }

            // Calculate sample size
            int tempSample = 1;
            if (opts.outWidth > desired_width || opts.outHeight > desired_height) {
                // This compares the longest desired side with the longest image side. Example:
                // 800x600 desired for a 3200x2400 image gives 800/3200 = 0.25, exponent 2, sample
                // 4, so 800x600 is decoded.
                tempSample = (int) Math.pow(2,
                        (int) Math.round(Math.log(Math.max(desired_width, desired_height) / (double) Math.max(opts.outHeight, opts.outWidth)) / Math.log(0.5)));
            }

            // Decode bitmap with sample size set
            opts = new BitmapFactory.Options();
            opts.inSampleSize = tempSample;
            opts.inPurgeable = true;

            if (bitmapController != null) {
                bitmapController.setBitmapOptions(opts);
            }

            in = c.getContentResolver().openInputStream(uri);
            b = BitmapFactory.decodeStream(in, null, opts);
            in.close();

            if (bitmapController != null){
                if (bitmapController.isCancelled()) {
                    // A bitmap that finishes decoding after cancellation is recycled, and null is
                    // returned.
                    if (b != null) {
                        b.recycle();
                        b = null;
                    }
                }
            }
            
        }catch (OutOfMemoryError ex) {
            StreamUtils.closeInputStream(in);
            if(b != null){
                b.recycle();
            }
            //we couldnt load picture at expected size
            //we retry with a smaller size
            if(desired_height > 2 && desired_width > 2){
                b = decodeResizeUri(uri,c,bitmapController,desired_width/2,desired_height/2);
            } else 
                b = null;
        }catch(IOException ex){
            //return null, nothing to do more
            b = null;
        }

        return b;
    }
    
    
    
    
    
    /**
     * Returns null when the URI cannot be opened. The caller owns the stream and must close it.
     */
    public static InputStream fetchLocalInputStream(Uri uri, Context c){
        InputStream in = null;
        
        try {
            in = c.getContentResolver().openInputStream(uri);
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        
        return in;
    }
   
  /**
   * Decode uri at its full original size.
   * 
   * if applicable, the bitmapManager will provide a bitmap decoder to allow faster cancelling of decoding
   * 
   * @param url 
   * @param context
   * @param bitmapManager
   * @return the local loaded bitmap
   * 
   */
  public static Bitmap decodeFullSizeUri(Uri url,Context context,BitmapManager bitmapManager) {
      Bitmap bitmap = null;

      // A null context or URI yields null without touching the resolver.
      if(context == null || url == null){
          //TODO : log ?
          bitmap=null;

      } else{
          InputStream in = null;
          try {
              //return if cancelled
              //if do not need to decode bitmap anymore
              if (bitmapManager != null) {
                if(bitmapManager.isCancelled()){
                    return null;
                }
              }

              //call allowing cancelling of decode
              BitmapFactory.Options options = new BitmapFactory.Options();
              // No sample size is set, so the image decodes at full resolution.
              options.inPurgeable = true;
              if (bitmapManager != null) {
                  bitmapManager.setBitmapOptions(options);
              }
              
              in = context.getContentResolver().openInputStream(url);
              bitmap = BitmapFactory.decodeStream(in, null, options);
              in.close();
              in = null;
              //return if cancelled
              //if do not need to decode bitmap anymore
              if (bitmapManager != null) {
                  if(bitmapManager.isCancelled()){
                      if(bitmap != null)
                          bitmap.recycle();
                      bitmap = null;
                  }
              }

              
          } catch (OutOfMemoryError oom) {
              StreamUtils.closeInputStream(in);
              if(bitmap != null){
                  bitmap.recycle();
              }
              // Running out of memory at full size falls back to a decode sized to the pager, and
              // that decode keeps halving on further failures.
              bitmap = decodeResizeUri(url,context,bitmapManager,MainActivity.WIDTH_OF_PAGER,MainActivity.HEIGHT_OF_PAGER);
          }catch (IOException e) {
            if(bitmap != null){
                bitmap.recycle();
            }
            bitmap = null;
          }

      }

      return bitmap;
  }
    
}
