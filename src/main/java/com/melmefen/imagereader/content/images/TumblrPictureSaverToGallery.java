/*
 * Downloads one photo size from its URL and saves it as a shared gallery image through MediaStore.
 * Whenever external storage is not mounted, the save is handed to TumblrPictureSaverToCache
 * instead. Each save loads the photo's post and then that post's blog through TumblrHelper, builds
 * a Pictures subfolder path and a display name from them, inserts a MediaStore row, and writes the
 * download into that row's output stream, either copied raw or decoded and re-encoded as JPEG. On
 * success the row's URI is stored on the alt size; on a failed download, an exception or a
 * cancellation the row is deleted and the alt size's local URI is set to null. The BitmapManager
 * variants poll the manager for cancellation between steps, and every save method is static
 * synchronized, so saves from different threads run one at a time on the class lock.
 */
package com.melmefen.imagereader.content.images;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import com.melmefen.imagereader.ImageReaderConfig;
import com.melmefen.imagereader.content.impl.TumblrBlog;
import com.melmefen.imagereader.content.impl.TumblrHelper;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imagereader.content.impl.TumblrPost;
import com.melmefen.imagereader.utils.BitmapManager;
import com.melmefen.imagereader.utils.ConnectivityUtils;
import com.melmefen.imagereader.utils.MD5Utils;
import com.melmefen.imagereader.utils.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds only static helpers and constants with no instance state, so the class lock taken by the
 * synchronized methods is the only thing callers share here.
 */
public class TumblrPictureSaverToGallery {
    
    private static final boolean compress = false;
    
    /**
     * Bytes read per iteration when moving the download into the MediaStore output stream, used
     * both by copy and by the cancellable loop in the BitmapManager raw variant.
     */
    private static final int BUFFER_LENGTH = 512;
    
    /**
     * Tag shared by every log call in this class; each message is also prefixed with the current
     * thread's name to tell concurrent callers apart.
     */
    static final String TAG = "TumblrPictureSaverToGallery";
    
    /**
     * Gates the debug logs for the MIME type and for cancellations; the error and warning logs for
     * failed downloads are written regardless of it.
     */
    private static final boolean DEBUG = true;
    
    /**
     * Prefers the photo caption over the post caption and appends the size's width straight after
     * it with no separator, so caption "Sunset" with width 500 gives "Sunset500". When both
     * captions are null the result is the empty string.
     */
    private static String getPhotoDisplayName(TumblrPost post, TumblrPhoto photo,
            TumblrPhotoAltSize altSize) {
        StringBuilder name = new StringBuilder();
        if (photo.getCaption() != null) {
            name.append(photo.getCaption());
            name.append(altSize.getWidth());
        } else if (post.getCaption() != null) {
            name.append(post.getCaption());
            name.append(altSize.getWidth());
        }
        return name.toString();
    }
    
    /**
     * Returns the external storage root only in the MEDIA_MOUNTED state; any other state,
     * including a read-only mount, yields null, which every caller treats as the signal to save
     * into the cache instead.
     */
    private static File getExternalStorage() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // We can read and write the media
            return Environment.getExternalStorageDirectory();
        } else {
            return null;
        }
    }
    
    /**
     * Builds a path relative to the storage root under the public Pictures folder, appending
     * package name, blog folder and configured short name with no separators between them. Package
     * "pkg", folder "/x/" and short name "b" give "/Pictures/pkg/x/b_photos/" for an original size
     * and "/Pictures/pkg/x/b_minis/" for any other size. The post and photo arguments are not
     * read.
     */
    private static String getDirectory(Context context, TumblrBlog blog, TumblrPost post,
            TumblrPhoto photo, TumblrPhotoAltSize altSize) {
        String packageName = context.getPackageName();
        String blogDir = blog.getLocalDirectory();
        String configBlogName = ImageReaderConfig.getInstance().getConfigurator()
                .getConfigBlogShortName();
        // A null or empty per-blog folder falls back to the configured default picture folder, so
        // the path always has some folder part.
        if ((blogDir == null) || blogDir.equals("")) {
            blogDir = ImageReaderConfig.getInstance().getConfigurator()
                    .getConfigDefaultPictureFolder();
        }
        StringBuilder directory = new StringBuilder();
        directory.append("/" + Environment.DIRECTORY_PICTURES + "/"); // MediaProvider takes only its own folders
        directory.append(packageName);
        directory.append(blogDir);
        directory.append(configBlogName);
        directory.append("_");
        if (altSize.isIs_original_size()) {
            directory.append("photos");
        } else {
            directory.append("minis");
        }
        directory.append("/");
        return directory.toString();
    }
    
    /**
     * Package-level entry point that always takes the raw-copy path; it holds the class lock and
     * re-enters it in the callee, which Java monitors allow.
     */
    static synchronized void saveImage(Context context, TumblrPhoto photo,
            TumblrPhotoAltSize altSize) {
        saveImageNoCompress(context, photo, altSize);
    }
    
    /**
     * Public entry point for saves driven by a BitmapManager; it always uses the raw-copy variant,
     * whose loop can stop between buffer writes when the manager cancels.
     */
    public static synchronized void saveImageDrawableManager(Context context, TumblrPhoto photo,
            TumblrPhotoAltSize altSize, BitmapManager bitmapManagerHandle) {
        saveImageDrawableManagerNoCompress(context, photo, altSize, bitmapManagerHandle);
    }
    
    /**
     * Copies until read returns -1; a read of zero bytes just loops again. Neither stream is
     * closed here, so the caller closes both afterwards.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_LENGTH];
        while (true) {
            int count = in.read(buffer);
            if (count == -1) {
                break;
            }
            out.write(buffer, 0, count);
        }
    }
    
    static synchronized void saveImageNoCompress(Context context, TumblrPhoto photo,
            TumblrPhotoAltSize altSize) {
        // The storage check comes first, so no post or blog query runs and no MediaStore row is
        // created when the save is redirected to the cache.
        File extStorage = getExternalStorage();
        if (extStorage == null) {
            TumblrPictureSaverToCache.saveImageNoCompress(context, photo, altSize);
        } else {
            // The post has to be loaded before the blog because the blog's URI is read from the
            // post that queryForContent just filled in.
            TumblrPost post = new TumblrPost();
            TumblrHelper.queryForContent(context, photo.getPost_uri(), post);
            TumblrBlog blog = new TumblrBlog();
            TumblrHelper.queryForContent(context, post.getBlog_Uri(), blog);
            
            String dirName = getDirectory(context, blog, post, photo, altSize);
            
            // The row carries the target file path in DATA, made from the storage root, the
            // directory above and a file name computed from the download URL.
            ContentValues values = new ContentValues(4);
            values.put(ImageColumns.DISPLAY_NAME, getPhotoDisplayName(post, photo, altSize));
            values.put(ImageColumns.DESCRIPTION, getPhotoDisplayName(post, photo, altSize));
            values.put(ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(ImageColumns.DATA,
                    extStorage + dirName + MD5Utils.computeImageFileName(altSize.getUrl()));
            // The row is inserted before downloading so the resolver can hand out an output stream
            // for it; every failure branch below deletes it again, checking fileUri first because
            // insert can return null.
            Uri fileUri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
                // Saving locally
                InputStream input = StreamUtils
                        .openGetHttpSourceInputStream(altSize.getUrl());
                if (input != null) {
                    String mimeType = "image/jpeg";
                    // Only logs the fixed JPEG type; the type itself was already put into the
                    // values before the insert.
                    if (DEBUG) {
                        Log.d(TAG, "(" + Thread.currentThread().getName() + ") " + mimeType);
                    }
                    values.put(ImageColumns.MIME_TYPE, mimeType);
                }
                if (input != null) {
                    // Both streams are closed only after a complete copy, and the row's URI is
                    // stored on the alt size last, so it is set only once the whole image has been
                    // written.
                    OutputStream output = context.getContentResolver().openOutputStream(fileUri);
                    copy(input, output);
                    StreamUtils.closeInputStream(input);
                    output.close();
                    altSize.setLocal_file_uri(fileUri);
                } else {
                    // A null stream is logged as an error when the device is online and as a
                    // warning when it is offline, so offline failures stay out of the error log.
                    if (ConnectivityUtils.isOnline(context)) {
                        Log.e(TAG, "(" + Thread.currentThread().getName()
                                + ") Error while downloading image");
                    } else {
                        Log.w(TAG, "(" + Thread.currentThread().getName()
                                + ") Could not download image: device is offline");
                    }
                    if (fileUri != null) context.getContentResolver().delete(fileUri, null, null);
                    altSize.setLocal_file_uri(null);
                }
            } catch (Exception e) {
                // Any exception, including one from opening or writing the output stream, gets the
                // same cleanup as a failed download: the row is removed and the local URI cleared.
                if (ConnectivityUtils.isOnline(context)) {
                    Log.e(TAG, "(" + Thread.currentThread().getName()
                            + ") exception while writing image", e);
                } else {
                    Log.w(TAG, "(" + Thread.currentThread().getName()
                            + ") Could not download image: device is offline");
                }
                if (fileUri != null) context.getContentResolver().delete(fileUri, null, null);
                altSize.setLocal_file_uri(null);
            }
        }
    }
    
    static synchronized void saveImageDrawableManagerNoCompress(Context context,
            TumblrPhoto photo, TumblrPhotoAltSize altSize, BitmapManager bitmapManagerHandle) {
        // Cancellation is checked before any storage access or query, so a request cancelled early
        // does no work and leaves the alt size untouched.
        if (bitmapManagerHandle.isCancelled()) {
            // BitmapManager could have cancelled in the meantime
            if (DEBUG) {
                Log.e(TAG, "(" + Thread.currentThread().getName()
                        + ") saveImageDrawableManager called but save already cancelled");
            }
        } else {
            File extStorage = getExternalStorage();
            if (extStorage == null) {
                // Falls back to the cache saver, passing the manager along so its cancellation
                // still applies there.
                TumblrPictureSaverToCache.saveImageDrawableManagerNoCompress(context, photo,
                        altSize, bitmapManagerHandle);
            } else {
                TumblrPost post = new TumblrPost();
                TumblrHelper.queryForContent(context, photo.getPost_uri(), post);
                TumblrBlog blog = new TumblrBlog();
                TumblrHelper.queryForContent(context, post.getBlog_Uri(), blog);
                
                String dirName = getDirectory(context, blog, post, photo, altSize);
                
                ContentValues values = new ContentValues(4);
                values.put(ImageColumns.DISPLAY_NAME, getPhotoDisplayName(post, photo, altSize));
                values.put(ImageColumns.DESCRIPTION, getPhotoDisplayName(post, photo, altSize));
                values.put(ImageColumns.MIME_TYPE, "image/jpeg");
                values.put(ImageColumns.DATA,
                        extStorage + dirName + MD5Utils.computeImageFileName(altSize.getUrl()));
                Uri fileUri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    // Second cancellation check, made after the row exists: the row is deleted
                    // again and the local URI cleared without opening any download.
                    if (bitmapManagerHandle.isCancelled()) {
                        if (DEBUG) {
                            Log.d(TAG, "(" + Thread.currentThread().getName()
                                    + ") saveImageDrawableManager cleaning up,"
                                    + " cancelling before download");
                        }
                        // BitmapManager could have cancelled in the meantime
                        if (fileUri != null) context.getContentResolver().delete(fileUri, null, null);
                        altSize.setLocal_file_uri(null);
                    } else {
                        
                        // Saving locally
                        InputStream input = StreamUtils.openGetHttpSourceInputStream(altSize
                                .getUrl());
                        if (input != null) {
                            String mimeType = "image/jpeg";
                            if (DEBUG) {
                                Log.d(TAG,
                                        new StringBuilder("(")
                                                .append(Thread.currentThread().getName())
                                                .append(") ").append(mimeType).toString());
                            }
                            values.put(ImageColumns.MIME_TYPE, mimeType);
                        }
                        if (input != null) {
                            OutputStream output = context.getContentResolver()
                                    .openOutputStream(fileUri);
                            
                            int count;
                            byte[] buffer;
                            boolean stopped = false;
                            buffer = new byte[BUFFER_LENGTH];
                            // Unlike copy, this loop asks the manager after every buffer of up to
                            // 512 bytes. On cancellation it deletes the row, clears the local URI
                            // and sets stopped, which ends the loop and keeps the URI from being
                            // set below.
                            while (!stopped) {
                                count = input.read(buffer);
                                if (count == -1) {
                                    break;
                                }
                                output.write(buffer, 0, count);
                                
                                if (bitmapManagerHandle.isCancelled()) {
                                    if (DEBUG) {
                                        Log.d(TAG, "(" + Thread.currentThread().getName()
                                                + ") saveImageDrawableManager cleaning up,"
                                                + " cancelling during download");
                                    }
                                    // BitmapManager could have cancelled while
                                    // saving to the file
                                    context.getContentResolver()
                                            .delete(fileUri, null, null);
                                    altSize.setLocal_file_uri(null);
                                    stopped = true;
                                }
                            }
                            // Streams are closed both on a normal end of input and after a
                            // cancellation; only a copy that finished with stopped still false
                            // publishes fileUri.
                            StreamUtils.closeInputStream(input);
                            output.close();
                            if (!stopped) {
                                altSize.setLocal_file_uri(fileUri);
                            }
                        } else {
                            // Same online and offline logging and row cleanup as the
                            // non-cancellable variant when no input stream could be opened.
                            if (ConnectivityUtils.isOnline(context)) {
                                Log.e(TAG, "("
                                        + Thread.currentThread().getName()
                                        + ") Error while downloading image");
                            } else {
                                Log.w(TAG, "("
                                        + Thread.currentThread().getName()
                                        + ") Could not download image: device is offline");
                            }
                            if (fileUri != null) context.getContentResolver().delete(fileUri, null, null);
                            altSize.setLocal_file_uri(null);
                        }
                    }
                } catch (Exception e) {
                    // An exception thrown mid-copy, even after a cancellation already deleted the
                    // row, ends here, and the local URI is cleared once more.
                    if (ConnectivityUtils.isOnline(context)) {
                        Log.e(TAG, "(" + Thread.currentThread().getName()
                                + ") exception while writing image", e);
                    } else {
                        Log.w(TAG, "(" + Thread.currentThread().getName()
                                + ") Could not download image: device is offline");
                    }
                    if (fileUri != null) {
                        if (fileUri != null) context.getContentResolver().delete(fileUri, null, null);
                    }
                    altSize.setLocal_file_uri(null);
                }
            }
        }
    }
    
    /**
     * Variant that decodes the whole download into a Bitmap and re-encodes it as JPEG at quality
     * 95 instead of copying bytes. It opens the download with fetchHttpGetInputStream and builds
     * the DATA path from Environment.getExternalStorageDirectory directly.
     */
    static synchronized void saveImageCompress(Context context, TumblrPhoto photo,
            TumblrPhotoAltSize altSize) {
        File extStorage = getExternalStorage();
        if (extStorage == null) {
            TumblrPictureSaverToCache.saveImageCompress(context, photo, altSize);
        } else {
            TumblrPost post = new TumblrPost();
            TumblrHelper.queryForContent(context, photo.getPost_uri(), post);
            TumblrBlog blog = new TumblrBlog();
            TumblrHelper.queryForContent(context, post.getBlog_Uri(), blog);
            
            String dirName = getDirectory(context, blog, post, photo, altSize);
            
            ContentValues values = new ContentValues(4);
            values.put(ImageColumns.DISPLAY_NAME, getPhotoDisplayName(post, photo, altSize));
            values.put(ImageColumns.DESCRIPTION, getPhotoDisplayName(post, photo, altSize));
            values.put(ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(ImageColumns.DATA, Environment.getExternalStorageDirectory() + dirName
                    + MD5Utils.computeImageFileName(altSize.getUrl()));
            Uri fileUri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
                // Saving locally
                InputStream input = StreamUtils.fetchHttpGetInputStream(altSize
                        .getUrl());
                // The input stream is closed right after decoding because the bitmap then holds
                // the whole image in memory. If decodeStream returns null, the compress call
                // throws and the catch block removes the row.
                if (input != null) {
                    // Decode the downloaded image
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    StreamUtils.closeInputStream(input);
                    
                    // Compress the bitmap with JPEG format
                    OutputStream output = context.getContentResolver().openOutputStream(fileUri);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
                    output.close();
                    
                    // The URI is published only after compress has written the file and the output
                    // stream is closed.
                    altSize.setLocal_file_uri(fileUri);
                    
                    // Recycling frees the bitmap's pixel memory once the JPEG is on disk; an
                    // exception thrown earlier skips this line.
                    bitmap.recycle();
                } else {
                    if (ConnectivityUtils.isOnline(context)) {
                        Log.e(TAG, "(" + Thread.currentThread().getName()
                                + ") Error while downloading image");
                    } else {
                        Log.w(TAG, "(" + Thread.currentThread().getName()
                                + ") Could not download image: device is offline");
                    }
                    if (fileUri != null) context.getContentResolver().delete(fileUri, null, null);
                    altSize.setLocal_file_uri(null);
                }
            } catch (Exception e) {
                // Failures while decoding, compressing or writing all share this cleanup of the
                // row and the local URI.
                if (ConnectivityUtils.isOnline(context)) {
                    Log.e(TAG, "(" + Thread.currentThread().getName()
                            + ") exception while writing image", e);
                } else {
                    Log.w(TAG, "(" + Thread.currentThread().getName()
                            + ") Could not download image: device is offline");
                }
                if (fileUri != null) context.getContentResolver().delete(fileUri, null, null);
                altSize.setLocal_file_uri(null);
            }
        }
    }
    
    /**
     * Compressing variant with cancellation checks before any work, after inserting the row and
     * after decoding. Decoding consumes the whole stream in one call, so unlike the raw variant it
     * cannot stop partway through the download.
     */
    static synchronized void saveImageDrawableManagerCompress(Context context,
            TumblrPhoto photo, TumblrPhotoAltSize altSize, BitmapManager bitmapManagerHandle)
    {
        if (bitmapManagerHandle.isCancelled()) {
            // BitmapManager could have cancelled in the meantime
            if (DEBUG) {
                Log.e(TAG, "(" + Thread.currentThread().getName()
                        + ") saveImageDrawableManager called but save already cancelled");
            }
        } else {
            File extStorage = getExternalStorage();
            if (extStorage == null) {
                TumblrPictureSaverToCache.saveImageDrawableManagerCompress(context, photo,
                        altSize, bitmapManagerHandle);
            } else {
                TumblrPost post = new TumblrPost();
                TumblrHelper.queryForContent(context, photo.getPost_uri(), post);
                TumblrBlog blog = new TumblrBlog();
                TumblrHelper.queryForContent(context, post.getBlog_Uri(), blog);
                
                String dirName = getDirectory(context, blog, post, photo, altSize);
                
                ContentValues values = new ContentValues(4);
                values.put(ImageColumns.DISPLAY_NAME, getPhotoDisplayName(post, photo, altSize));
                values.put(ImageColumns.DESCRIPTION, getPhotoDisplayName(post, photo, altSize));
                values.put(ImageColumns.MIME_TYPE, "image/jpeg");
                values.put(ImageColumns.DATA, Environment.getExternalStorageDirectory()
                        + dirName + MD5Utils.computeImageFileName(altSize.getUrl()));
                Uri fileUri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    // Cancellation noticed after the row was inserted deletes it before any
                    // download is opened.
                    if (bitmapManagerHandle.isCancelled()) {
                        // BitmapManager could have cancelled in the meantime
                        if (DEBUG) {
                            Log.d(TAG, "(" + Thread.currentThread().getName()
                                    + ") saveImageDrawableManager cleaning up,"
                                    + " cancelling before download");
                        }
                        if (fileUri != null) context.getContentResolver().delete(fileUri, null, null);
                        altSize.setLocal_file_uri(null);
                        
                    } else {
                        // Saving locally
                        InputStream input = StreamUtils.fetchHttpGetInputStream(altSize
                                .getUrl());
                        if (input != null) {
                            // Decode bitmap with the manager's options
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            // The manager fills in the decode options before decoding, so it
                            // decides how this bitmap is decoded.
                            bitmapManagerHandle.setBitmapOptions(o);
                            Bitmap bitmap = BitmapFactory.decodeStream(input, null, o);
                            StreamUtils.closeInputStream(input);
                            
                            // A cancellation that happened while the image was being read and
                            // decoded is noticed only here, after the full download; the row is
                            // then removed and nothing is written.
                            if (bitmapManagerHandle.isCancelled()) {
                                // BitmapManager could have cancelled while
                                // decoding the image
                                if (DEBUG) {
                                    Log.d(TAG, "(" + Thread.currentThread().getName()
                                            + ") saveImageDrawableManager cleaning up,"
                                            + " cancelling during download");
                                }
                                if (fileUri != null) context.getContentResolver().delete(fileUri, null, null);
                                altSize.setLocal_file_uri(null);
                            } else {
                                // Compress the bitmap with JPEG format
                                OutputStream output = context.getContentResolver()
                                        .openOutputStream(fileUri);
                                // The JPEG goes straight into the row's output stream at quality
                                // 95, and the row's URI is stored on the alt size once the stream
                                // is closed.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
                                output.close();
                                
                                altSize.setLocal_file_uri(fileUri);
                                
                                bitmap.recycle();
                            }
                        } else {
                            if (ConnectivityUtils.isOnline(context)) {
                                Log.e(TAG, "("
                                        + Thread.currentThread().getName()
                                        + ") Error while downloading image");
                            } else {
                                Log.w(TAG, "("
                                        + Thread.currentThread().getName()
                                        + ") Could not download image: device is offline");
                            }
                            // A stream that could not be opened removes the inserted row and
                            // leaves the alt size with no local URI.
                            if (fileUri != null) context.getContentResolver().delete(fileUri, null, null);
                            altSize.setLocal_file_uri(null);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a failed compress after a null decode, removes the
                    // row and clears the local URI, with the log level again chosen by whether the
                    // device is online.
                    if (ConnectivityUtils.isOnline(context)) {
                        Log.e(TAG, "(" + Thread.currentThread().getName()
                                + ") exception while writing image", e);
                    } else {
                        Log.w(TAG, "(" + Thread.currentThread().getName()
                                + ") Could not download image: device is offline");
                    }
                    if (fileUri != null) {
                        if (fileUri != null) context.getContentResolver().delete(fileUri, null, null);
                    }
                    altSize.setLocal_file_uri(null);
                }
            }
        }
    }
    
}
