/*
 * Shows the settings screen loaded from an XML resource and, when a preference with key
 * "clearGalleryCache" or "clearAllCache" is tapped, clears cached images on a background task
 * while a progress dialog covers the screen. The background pass queries the alt-size rows of the
 * configured blog, deletes each cached local file through the content resolver, then nulls the
 * local_file_uri column of each row. Afterwards it empties the external and internal caches
 * through CachedFilesContentProvider. A separate helper does the same file-then-record clearing
 * for the photos of one post object.
 */
package com.melmefen.imagereader;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.BaseColumns;

import com.melmefen.imagereader.content.images.CachedFilesContentProvider;
import com.melmefen.imagereader.content.impl.TumblrBlog;
import com.melmefen.imagereader.content.impl.TumblrFastHelper;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imagereader.content.impl.TumblrPost;
import com.melmefen.imagereader.content.libs.CursorTools;
import com.melmefen.imagereader.utils.AsyncTaskCompat;

import java.util.ArrayList;
import java.util.List;

public class MyPreferencesActivity extends PreferenceActivity {

    private static final String TAG = "MyPreferencesActivity";
    private static final boolean DEBUG = false;

    public static final float MAX_INTERNAL_CACHE_RATIO = 0.01f;
    public static final float MAX_EXTERNAL_CACHE_RATIO = 0.05f;

    public static final int MIN_INTERNAL_CAP_MEGABYTES = 12;
    public static final int MIN_EXTERNAL_CAP_MEGABYTES = 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The superclass runs first so its default handling still happens. Either clear-cache key then
     * forces the result to true, so the click counts as consumed even when the superclass returned
     * false.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = super.onPreferenceTreeClick(preferenceScreen, preference);

        // hasKey is checked before getKey so a preference without a key never reaches equals on a
        // null string.
        if (preference.hasKey() && preference.getKey().equals("clearGalleryCache")) {
            doClearCache();
            handled = true;
        }
        else if (preference.hasKey() && preference.getKey().equals("clearAllCache")) {
            doClearCache();
            handled = true;
        }

        return handled;
    }

    public void doClearCache(){
        // The dialog is indeterminate (last argument true) and is captured by the task below, so
        // onPostExecute can dismiss it on the UI thread once clearing has finished.
        final ProgressDialog dialog = ProgressDialog.show(this, "Clearing cache and gallery...", null, true);

        new AsyncTaskCompat<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The clearing does content resolver queries, updates and file deletes, which is
                // why it runs here in the background and not on the UI thread.
                clearAllCache();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                dialog.dismiss();
            }
        }.executeOnParallelExecutorCompat((Void)null);
    }

    /**
     * Collects the original size and every alt size of each photo in a "photo" post that has a
     * local file URI, deletes those files, then clears the URI on the object and in its database
     * row matched by _id. A null post, a missing or non-photo type, or photos with no cached sizes
     * leave both lists null, so nothing is deleted or updated.
     */
    private void clearCachedPicturesInPost(TumblrPost post) {
        List<Uri> uriOfFilesToDelete = null;
        List<TumblrPhotoAltSize> tumblrPhotoAltSizesToDelete = null;

        if (post != null && post.getType() != null && post.getType().equals("photo")) {
            List<TumblrPhoto> photos = post.getPhotos();
            if (photos != null && photos.size() > 0) {

                for (TumblrPhoto photo : photos) {
                    // Clear original
                    TumblrPhotoAltSize original = photo.getOriginal_size();
                    if (original != null && original.getLocal_file_uri() != null) {
                        // Add to list of local files to delete
                        if (uriOfFilesToDelete == null) uriOfFilesToDelete = new ArrayList<Uri>();
                        if (tumblrPhotoAltSizesToDelete == null) tumblrPhotoAltSizesToDelete = new ArrayList<TumblrPhotoAltSize>();
                        tumblrPhotoAltSizesToDelete.add(original);
                        uriOfFilesToDelete.add(original.getLocal_file_uri());
                    }

                    // Clear the alt sizes
                    List<TumblrPhotoAltSize> altSizes = photo.getAlt_sizes();
                    if (altSizes != null && altSizes.size() > 0) {
                        for (TumblrPhotoAltSize altSize : altSizes) {
                            if (altSize != null && altSize.getLocal_file_uri() != null) {
                                // Add to list of local files to delete
                                if (uriOfFilesToDelete == null) uriOfFilesToDelete = new ArrayList<Uri>();
                                if (tumblrPhotoAltSizesToDelete == null) tumblrPhotoAltSizesToDelete = new ArrayList<TumblrPhotoAltSize>();
                                tumblrPhotoAltSizesToDelete.add(altSize);
                                uriOfFilesToDelete.add(altSize.getLocal_file_uri());
                            }
                        }
                    }
                }
            }
        }

        // Now delete the files.
        if (uriOfFilesToDelete != null && uriOfFilesToDelete.size() > 0) {
            for (Uri uri : uriOfFilesToDelete) {
                // Files go before the records are reset, because the record reset below erases the
                // URIs these deletes need.
                getContentResolver().delete(uri, null, null);
            }
        }

        // Now clear records in the db
        if (tumblrPhotoAltSizesToDelete != null && tumblrPhotoAltSizesToDelete.size() > 0) {
            for (TumblrPhotoAltSize altSize : tumblrPhotoAltSizesToDelete) {
                // An entry URI is required because the update is addressed to it; the local URI
                // check skips sizes whose in-memory value is already null.
                if (altSize != null && altSize.getEntryUri() != null && altSize.getLocal_file_uri() != null) {
                    // The in-memory object is cleared as well, so the post the caller holds
                    // matches the reset row.
                    altSize.setLocal_file_uri(null);

                    ContentValues cv = new ContentValues();
                    cv.put(TumblrPhotoAltSize.LOCAL_FILE_URI, (String)null);
                    getContentResolver().update(altSize.getEntryUri(), cv, BaseColumns._ID +"=?", new String[]{altSize.get_id()+""});
                }
            }
        }
    }

    /**
     * Works from database rows rather than objects: every alt-size row of the configured blog's
     * posts is read once, its file queued for deletion and its record URI queued for reset. The
     * two caches are cleared at the end in every case, even when the blog is not stored locally
     * and the row pass is skipped.
     */
    private void clearAllCache() {
        // Collect the cached alt sizes of the configured blog and clear them.
        String configBlogShortName = ImageReaderConfig.getInstance().getConfigurator().getConfigBlogShortName();

        TumblrBlog localBlog = TumblrHelper.queryForBlog(this, configBlogShortName);

        if (localBlog != null) {
            List<Uri> uriOfFilesToDelete = null;
            List<Uri> altSizeUrisToReset = null;

            // Now clear them one by one
            Cursor c = TumblrFastHelper.queryForAltSizeListForCleanupWithLimitOffset(this,
                    Uri.withAppendedPath(localBlog.getEntryUri(), TumblrPost.CONTENT_URI_PATH));

            if (c != null) {
                String altSizePrefix = "photo_alt_size";

                // moveToNext returns false past the last row, which makes isAfterLast true and
                // ends the loop; an empty cursor is already after-last, so the body never runs.
                while ( ! c.isAfterLast()) {
                    if  (c.moveToNext()) {
                        // Column names carry the "photo_alt_size" prefix via TumblrFastHelper.cn;
                        // a row whose prefixed _id column is missing is skipped by the continue,
                        // which goes on to the next row.
                        int idIndex = c.getColumnIndex(TumblrFastHelper.cn(altSizePrefix, BaseColumns._ID));
                        if ( idIndex < 0) continue;

                        long altSizeId = c.getLong(idIndex);
                        long photoId = CursorTools.readLongColumn(TumblrFastHelper.cn(altSizePrefix, "id_photo"), c);
                        long postId = CursorTools.readLongColumn(TumblrFastHelper.cn(altSizePrefix, "id_post"), c);
                        long blogId = CursorTools.readLongColumn(TumblrFastHelper.cn(altSizePrefix, "id_blog"), c);
                        String local_file_uri_string = CursorTools.readStringColumn(TumblrFastHelper.cn(altSizePrefix, "local_file_uri"), c);

                        Uri local_file_uri = null;
                        if (local_file_uri_string != null) local_file_uri = Uri.parse(local_file_uri_string);

                        // The record URI is rebuilt from the blog, post, photo and alt-size ids
                        // read off the row, so each row can be updated without loading its object.
                        Uri altSizeUri = TumblrPhotoAltSize.buildEntryUri(blogId, postId, photoId, altSizeId);

                        if (local_file_uri != null) {
                            // Add to list of local files to delete
                            if (uriOfFilesToDelete == null) uriOfFilesToDelete = new ArrayList<Uri>();
                            uriOfFilesToDelete.add(local_file_uri);
                        }

                        // Rows are queued for reset even when they have no local file, so every
                        // row read gets its column set to null.
                        if (altSizeUri != null) {
                            // Add to list of records to reset
                            if (altSizeUrisToReset == null) altSizeUrisToReset = new ArrayList<Uri>();
                            altSizeUrisToReset.add(altSizeUri);
                        }

                    }
                }

                // The cursor is closed before any delete or update runs against the same data.
                c.close();

                // Now delete the files.
                if (uriOfFilesToDelete != null && uriOfFilesToDelete.size() > 0) {
                    for (Uri uri : uriOfFilesToDelete) {
                        getContentResolver().delete(uri, null, null);
                    }
                }

                // Now clear records in the db
                if (altSizeUrisToReset != null && altSizeUrisToReset.size() > 0) {
                    for (Uri altSizeUri : altSizeUrisToReset) {
                        if (altSizeUri != null) {
                            ContentValues cv = new ContentValues();
                            cv.put(TumblrPhotoAltSize.LOCAL_FILE_URI, (String)null);
                            // The _id selection value is taken from the URI's last path segment,
                            // since altSizeId from the loop is out of scope here.
                            getContentResolver().update(altSizeUri, cv, BaseColumns._ID +"=?", new String[]{altSizeUri.getLastPathSegment()});
                        }
                    }
                }
            }


        }

        // Runs whether or not a local blog was found, so the caches are emptied even when no rows
        // were cleared.
        CachedFilesContentProvider.clearExternalCache(this);
        CachedFilesContentProvider.clearInternalCache(this);
    }
}
