/*
 * Downloads every stored size of one photo to local storage and records each new local file URI in
 * the content provider, reporting progress through a ResultBundleVisitor. Both
 * downloadImagesByPhotoUri overloads build the visitor from the intent's extras and receiver, then
 * call downloadImages. One loads the photo from the intent's data URI; the other takes a photo the
 * caller already holds. downloadImages handles the original size first, then each alt size,
 * passing each to checkAndDownloadAltSize and sending one progress message after each.
 */
package com.melmefen.imagereader.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.melmefen.imagereader.content.images.TumblrPictureSaver;
import com.melmefen.imagereader.content.impl.DownloadStatus;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imagereader.utils.ConnectivityUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageDownloader
{
    private static final String TAG = "ImageDownloader";

    private static final boolean DEBUG = false;

    void downloadImages (Context context, TumblrPhoto aPhoto, ResultBundleVisitor result)
    {
        // The first message reports 0 of 1 and goes out before the photo's entry URI and id are
        // checked.
        result.sendOk("Download start", 0, 1, DownloadStatus.IMAGE_IS_BEING_DOWNLOADED, aPhoto.getEntryUri ());

        if (aPhoto != null && aPhoto.getEntryUri() != null && aPhoto.get_id() > -1)
        {
            // The total counts every alt size plus one for the original. With 3 alt sizes, end is
            // 4: the original reports 1 of 4 and the alt sizes report 2, 3 and 4 of 4. When the
            // original size is null, the slot is still counted, so the alt sizes report 1 to 3 of
            // 4.
            int end = 0;
            if (aPhoto.getAlt_sizes() != null)
            {
                end += aPhoto.getAlt_sizes().size();
            }
            
            // add original size
            end++;

            int progress = 1;

            boolean needToSave = false;

            if (aPhoto.getOriginal_size() != null)
            {
                TumblrPhotoAltSize altSize = aPhoto.getOriginal_size();

                needToSave = checkAndDownloadAltSize (context, aPhoto, altSize) || needToSave;

                String jobstatus = "Download original complete " + altSize.getWidth();
                result.sendOk(jobstatus, (progress++), end, DownloadStatus.IMAGE_IS_BEING_DOWNLOADED,
                        aPhoto.getEntryUri ());
            }

            if (aPhoto.getAlt_sizes() != null && aPhoto.getAlt_sizes().size() > 0)
            {
                for (TumblrPhotoAltSize altSize : aPhoto.getAlt_sizes())
                {
                    needToSave = checkAndDownloadAltSize (context, aPhoto, altSize) || needToSave;

                    String jobstatus = "Download altsize complete " + altSize.getWidth();
                    result.sendOk(jobstatus, (progress++), end, DownloadStatus.IMAGE_IS_BEING_DOWNLOADED,
                            aPhoto.getEntryUri ());
                }
            }
        }

        // Sent whether or not the guard above passed, so a receiver always gets the
        // IMAGE_SAVED_END event as 1 of 1.
        result.sendOk("Download complete", 1, 1, DownloadStatus.IMAGE_SAVED_END, aPhoto.getEntryUri ());
    }

    void downloadImagesByPhotoUri (Context context, Intent intent)
    {
        ResultBundleVisitor result = new ResultBundleVisitor ();

        // When the intent carries no receiver this is null, and the visitor then sends nothing.
        ResultReceiver aReceiver = intent.getParcelableExtra (DownloadStatus.BUNDLE_ITEM_RESULT_RECEIVER);

        // A new Bundle is built from the intent's extras, so status keys are written to it rather
        // than to the intent. Every message from this download starts from those extras.
        Bundle returnBundle = new Bundle (intent.getExtras ());

        result.setTarget (returnBundle);
        result.setDefaultReceiver (aReceiver);

        Uri anUri = intent.getData ();

        TumblrPhoto aPhoto = new TumblrPhoto ();
        // The empty photo is passed to queryForContent with the data URI. downloadImages then
        // requires a non-null entry URI and an id above -1 before it downloads anything.
        TumblrHelper.queryForContent (context, anUri, aPhoto);

        downloadImages(context, aPhoto, result);

    }

    void downloadImagesByPhotoUri (Context context, Intent intent, TumblrPhoto aPhoto)
    {
        ResultBundleVisitor result = new ResultBundleVisitor ();

        ResultReceiver aReceiver = intent.getParcelableExtra (DownloadStatus.BUNDLE_ITEM_RESULT_RECEIVER);

        Bundle returnBundle = new Bundle (intent.getExtras ());

        result.setTarget (returnBundle);
        result.setDefaultReceiver (aReceiver);

        downloadImages(context, aPhoto, result);

    }

    /**
     * Returns true only when a local file URI was newly obtained and written to the provider row
     * for this size.
     */
    boolean checkAndDownloadAltSize (Context context, TumblrPhoto aPhoto, TumblrPhotoAltSize altSize)
    {
        boolean needToSave = false;

        // First case: on Wi-Fi, with a valid id and no local copy recorded, the image is fetched.
        // The result is judged by whether saveImage left a local URI on altSize.
        if (isWifi(context) && (altSize != null) && (altSize.get_id() > -1) && (altSize.getLocal_file_uri () == null))
        {
            TumblrPictureSaver.saveImage (context, aPhoto, altSize);

            if (altSize.getLocal_file_uri () != null)
            {
                ContentValues values = new ContentValues ();
                values.put (TumblrPhotoAltSize.LOCAL_FILE_URI, altSize.getLocal_file_uri ().toString ());
                // Writes the URI string to the provider row whose _id matches this size.
                context.getContentResolver().update(altSize.getEntryUri(), values, "_id=?",
                        new String[]
                        { ""
                                + altSize.get_id() });
                needToSave = true;                
            }
        } else
        {
            // check that the stored local copy can still be opened

            Uri imageUri = (altSize != null) ? altSize.getLocal_file_uri () : null;
            InputStream aStream = null;
            boolean shouldGetImage = false;
            if (imageUri == null)
            {
                shouldGetImage = true;
            } else
            {
                try
                {
                    aStream = context.getContentResolver ().openInputStream (imageUri);
                    // The stream is closed at once, because opening it is only a check that the
                    // stored file still resolves.
                    aStream.close ();
                } catch (FileNotFoundException notFound)
                {
                    shouldGetImage = true;
                } catch (IOException closeException)
                {
                    shouldGetImage = true;
                }
            }

            // Re-fetching still needs Wi-Fi and a valid size. Offline, a missing file is left as
            // it is and false is returned.
            if (shouldGetImage && isWifi(context) && (altSize != null) && (altSize.get_id() > -1))
            {
                // The old URI is cleared first, so a non-null URI after saveImage can only come
                // from this save.
                altSize.setLocal_file_uri (null);
                TumblrPictureSaver.saveImage (context, aPhoto, altSize);
                if (altSize.getLocal_file_uri () != null)
                {

                        ContentValues values = new ContentValues ();
                        values.put (TumblrPhotoAltSize.LOCAL_FILE_URI, altSize.getLocal_file_uri ().toString ());
                        context.getContentResolver().update(altSize.getEntryUri(), values, "_id=?",
                                new String[]
                                { ""
                                        + altSize.get_id() });
                        needToSave = true;            
                }

            }

        }

        return needToSave;
    }

    final boolean isWifi (Context context)
    {
        return ConnectivityUtils.isWifi(context);
    }

    final boolean isOnline (Context context)
    {
        return ConnectivityUtils.isOnline(context);
    }
}
