/*
 * Serves the app's cached photos and thumbnails as content URIs. Directory URIs under photos and
 * thumbs list their files, create a new empty temp file on insert, or delete every file inside;
 * item URIs that name one file can be opened read-write or deleted. Every operation resolves the
 * cache root through getCacheDir, which picks external cache storage when it is mounted writable
 * and internal storage otherwise, so the same URI can point at a different file if the storage
 * state changes. A caller typically inserts into a directory to get a new file URI, then opens
 * that URI to write the image. Static helpers also report cache sizes and clear both caches
 * directly.
 */
package com.melmefen.imagereader.content.images;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * a simple content provider for the cached photo and thumbnail files
 * 1) photos/ and thumbs/ are directories; inserting into them creates a new file and returns its uri
 * 2) photos/name.jpg and thumbs/name.jpg can be opened or deleted
 */

public class CachedFilesContentProvider
    extends ContentProvider {

    private static final boolean DEBUG = false;

    private static final String TAG = "CachedFilesContentProvider";

    /**
     * Set by the first constructor call that receives a non-null authority; it is shared by all
     * instances, and later constructors with another authority leave it unchanged.
     */
    public static String AUTHORITY = null;

    /**
     * Built together with AUTHORITY and never rebuilt; codes 1 to 4 below tell directory URIs
     * apart from single-file URIs in each of the two folders.
     */
    private static UriMatcher URI_MATCHER = null;

    private static final int IMAGES_MEDIA = 1;

    private static final int IMAGES_MEDIA_ID = 2;

    private static final int THUMBS = 3;

    private static final int THUMBS_ID = 4;

    /**
     * Columns of the query cursor: _id holds the file name and uri holds the full content URI of
     * that file.
     */
    private static final String[] PROJECTION = new String[] { "_id", "uri" };

    /**
     * Registration happens only once, because the check requires both statics to still be null; a
     * null authority leaves them null.
     */
    public CachedFilesContentProvider(String authority) {
        super();
        if (AUTHORITY == null && URI_MATCHER == null && authority != null) {
            AUTHORITY = authority;
            URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
            URI_MATCHER.addURI(AUTHORITY, "photos/", IMAGES_MEDIA);
            URI_MATCHER.addURI(AUTHORITY, "photos/*", IMAGES_MEDIA_ID);
            URI_MATCHER.addURI(AUTHORITY, "thumbs/", THUMBS);
            URI_MATCHER.addURI(AUTHORITY, "thumbs/*", THUMBS_ID);

        }
    }

    public static Uri buildCachePhotosDirectoryUri(String authority) {
        final Uri.Builder builder = new Uri.Builder();
        builder.authority(authority);
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.appendPath("photos");
        return builder.build();
    }

    public static Uri buildCacheThumbsDirectoryUri(String authority) {
        final Uri.Builder builder = new Uri.Builder();
        builder.authority(authority);
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.appendPath("thumbs");
        return builder.build();
    }

    /**
     * Returns true only for MEDIA_MOUNTED; a read-only mount and every other state give false. The
     * context argument is not read.
     */
    public static boolean isExternalAvailable(Context context) {
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = false;
        }
        else {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            externalStorageAvailable = false;
        }
        return externalStorageAvailable;
    }

    /**
     * Picks the external cache when external storage is writable and the internal cache otherwise;
     * every provider operation resolves its paths against this directory.
     */
    public static File getCacheDir(Context context) {
        File cacheDir = null;
        if (isExternalAvailable(context)) {
            cacheDir = context.getExternalCacheDir();
        }
        else {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }

    /**
     * Sums file lengths in bytes, descending into subdirectories recursively; directory entries
     * themselves add nothing. Example: files of 100 and 50 bytes plus a subfolder holding a
     * 25-byte file give 175.
     */
    private static long dirSize(File dir) {
        long result = 0;
        File[] fileList = dir.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            // Recursive call if it's a directory
            if (fileList[i].isDirectory()) {
                result += dirSize(fileList[i]);
            }
            else {
                // Sum the file size in bytes
                result += fileList[i].length();
            }
        }
        return result; // return the file size
    }

    public static long getInternalCacheDirSize(Context context) {
        long result = 0;
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            result = dirSize(cacheDir);
        }
        return result;
    }

    /**
     * Returns 0 when external storage is not writable or has no cache directory, instead of
     * falling back to the internal cache.
     */
    public static long getExternalCacheDirSize(Context context) {
        long result = 0;
        File cacheDir = null;
        if (isExternalAvailable(context)) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir != null) {
            result = dirSize(cacheDir);
        }
        return result;
    }

    /**
     * mkdir first makes sure each folder exists before listing; only direct children are deleted,
     * and an entry that cannot be deleted, such as a non-empty subfolder, is skipped.
     */
    public static void clearInternalCache(Context context) {
        File cacheDir = context.getCacheDir();

        File directoryToDelete = new File(cacheDir, "photos");
        directoryToDelete.mkdir();
        int deletedImageCount = 0;
        File[] files = directoryToDelete.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.delete()) {
                    deletedImageCount++;
                }
            }
        }
        directoryToDelete = new File(cacheDir, "thumbs");
        directoryToDelete.mkdir();
        deletedImageCount = 0;
        files = directoryToDelete.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.delete()) {
                    deletedImageCount++;
                }
            }
        }
    }

    /**
     * Clears the same two folders as clearInternalCache but in the external cache, and does
     * nothing when external storage is not writable or has no cache directory.
     */
    public static void clearExternalCache(Context context) {
        if (isExternalAvailable(context)) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null) {
                File directoryToDelete = new File(cacheDir, "photos");
                directoryToDelete.mkdir();
                int deletedImageCount = 0;
                File[] files = directoryToDelete.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.delete()) {
                            deletedImageCount++;
                        }
                    }
                }
                directoryToDelete = new File(cacheDir, "thumbs");
                directoryToDelete.mkdir();
                deletedImageCount = 0;
                files = directoryToDelete.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.delete()) {
                            deletedImageCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * No setup is needed here, since the matcher is built in the constructor and paths are
     * resolved on each call.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Joins the URI path to the cache root and returns the file only if its canonical path lies
     * strictly below the root, so a path whose .. segments climb out, or one equal to the root
     * itself, gives null. Example: /photos/a.jpg under root /cache resolves to /cache/photos/a.jpg
     * and is returned, while /photos/../../x is rejected. A failure while canonicalising also
     * gives null.
     */
    private static File resolveCacheFile(File cacheDir, String path) {
        if (cacheDir == null || path == null) {
            return null;
        }
        File file = new File(cacheDir, path);
        try {
            String base = cacheDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            if (target.startsWith(base + File.separator)) {
                return file;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns how many files were removed and ignores the selection arguments. Directory URIs
     * empty their folder, item URIs remove one file, and unmatched URIs delete nothing and return
     * 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File cacheDir = null;
        int deletedImageCount = 0;
        if (uri != null) {
            switch (URI_MATCHER.match(uri)) {
                case IMAGES_MEDIA:
                    cacheDir = getCacheDir(getContext());
                    // uri.getPath() is like /photos; the File constructor joins it under cacheDir,
                    // so the leading slash does not make it absolute.
                    File directoryToDelete = new File(cacheDir, uri.getPath());
                    directoryToDelete.mkdir();
                    deletedImageCount = 0;
                    File[] files = directoryToDelete.listFiles();
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            if (file.delete()) {
                                deletedImageCount++;
                            }
                        }
                    }
                    break;

                case IMAGES_MEDIA_ID:
                    cacheDir = getCacheDir(getContext());
                    // A rejected or missing file simply counts as nothing deleted, without raising
                    // an error.
                    File file = resolveCacheFile(cacheDir, uri.getPath());
                    if (file != null && file.delete()) {
                        deletedImageCount++;
                    }
                    break;

                case THUMBS:
                    cacheDir = getCacheDir(getContext());
                    directoryToDelete = new File(cacheDir, uri.getPath());
                    directoryToDelete.mkdir();
                    deletedImageCount = 0;
                    files = directoryToDelete.listFiles();
                    if (files != null && files.length > 0) {
                        for (File fileToDelete : files) {
                            if (fileToDelete.delete()) {
                                deletedImageCount++;
                            }
                        }
                    }
                    break;

                case THUMBS_ID:
                    File cacheDirThumbs = getCacheDir(getContext());
                    File fileThumb = resolveCacheFile(cacheDirThumbs, uri.getPath());
                    if (fileThumb != null && fileThumb.delete()) {
                        deletedImageCount++;
                    }
                    break;

                default:
                    break;
            }
        }
        return deletedImageCount;
    }

    /**
     * Directory URIs report vnd.android.cursor.dir/image, single files are reported as image/jpeg
     * whatever their contents, and unknown URIs give null.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        if (uri != null) {
            switch (URI_MATCHER.match(uri)) {
                case IMAGES_MEDIA:
                    type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/image";
                    break;

                case IMAGES_MEDIA_ID:
                    type = "image/jpeg";
                    break;

                case THUMBS:
                    type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/image";
                    break;

                case THUMBS_ID:
                    type = "image/jpeg";
                    break;

                default:
                    break;
            }
        }
        return type;

    }

    /**
     * Only directory URIs create anything: a new empty file with a unique name such as
     * photo12345.jpg is made in the folder, and the folder URI with that name appended is
     * returned. The values argument is ignored. Item URIs, unmatched URIs and temp-file failures
     * return null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;
        if (uri != null) {
            File cacheDir = null;
            File tempFile = null;
            File directoryToInsertInto = null;
            String fileName = null;
            switch (URI_MATCHER.match(uri)) {
                case IMAGES_MEDIA:
                    cacheDir = getCacheDir(getContext());
                    directoryToInsertInto = new File(cacheDir, uri.getPath());
                    directoryToInsertInto.mkdir();
                    try {
                        // createTempFile builds a name from the prefix, random digits and the
                        // suffix, and creates the file only if that name did not exist, so two
                        // inserts never return the same URI while both files exist.
                        tempFile = File.createTempFile("photo", ".jpg", directoryToInsertInto);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (tempFile != null) {
                        fileName = tempFile.getName();
                        if (fileName != null) {
                            resultUri = Uri.withAppendedPath(uri, fileName);
                        }
                    }
                    break;

                case IMAGES_MEDIA_ID:
                    break;

                case THUMBS:
                    cacheDir = getCacheDir(getContext());
                    directoryToInsertInto = new File(cacheDir, uri.getPath());
                    directoryToInsertInto.mkdir();
                    try {
                        tempFile = File.createTempFile("thumb", ".jpg", directoryToInsertInto);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (tempFile != null) {
                        fileName = tempFile.getName();
                        if (fileName != null) {
                            resultUri = Uri.withAppendedPath(uri, fileName);
                        }
                    }
                    break;

                case THUMBS_ID:
                    break;

                default:
                    break;
            }
        }
        return resultUri;
    }

    /**
     * Adds one row per directory entry, files and subfolders alike, in the order listFiles gives;
     * an empty or absent folder gives an empty cursor, and null input gives null.
     */
    private Cursor createCursorFromFile(File directory, Uri uri) {
        MatrixCursor result = null;
        if (directory != null && uri != null) {
            result = new MatrixCursor(PROJECTION);
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                Uri resultUri = null;
                for (File file : files) {

                    resultUri = Uri.withAppendedPath(uri, file.getName());
                    result.addRow(new String[] { file.getName(), resultUri.toString() });
                }
            }
        }
        return result;
    }

    /**
     * The projection, selection and sort order are ignored; only directory URIs return a cursor,
     * while item and unmatched URIs return null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        if (uri != null) {
            File cacheDir = null;
            File directoryToInsertInto = null;

            int match = URI_MATCHER.match(uri);
            switch (match) {
                case IMAGES_MEDIA:
                    cacheDir = getCacheDir(getContext());
                    directoryToInsertInto = new File(cacheDir, uri.getPath());
                    directoryToInsertInto.mkdir();
                    result = createCursorFromFile(directoryToInsertInto, uri);
                    break;

                case IMAGES_MEDIA_ID:
                    break;

                case THUMBS:
                    cacheDir = getCacheDir(getContext());
                    directoryToInsertInto = new File(cacheDir, uri.getPath());
                    directoryToInsertInto.mkdir();
                    result = createCursorFromFile(directoryToInsertInto, uri);
                    break;

                case THUMBS_ID:
                    break;

                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Every call throws; file contents are written through openFile instead.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * The mode argument is ignored and item URIs always open read-write; directory and unmatched
     * URIs return null. The file must already exist, typically made by insert, since
     * MODE_READ_WRITE without MODE_CREATE does not create it and open then throws
     * FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor parcelFileDescriptor = null;
        if (uri != null) {
            File cacheDir = null;
            int match = URI_MATCHER.match(uri);
            switch (match) {
                case IMAGES_MEDIA:
                    break;

                case IMAGES_MEDIA_ID:
                    cacheDir = getCacheDir(getContext());
                    File file = resolveCacheFile(cacheDir, uri.getPath());
                    // A path that resolves outside the cache root is reported as missing rather
                    // than opened.
                    if (file == null) {
                        throw new FileNotFoundException(uri.toString());
                    }
                    parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
                    break;

                case THUMBS:
                    break;

                case THUMBS_ID:
                    cacheDir = getCacheDir(getContext());
                    File fileThumb = resolveCacheFile(cacheDir, uri.getPath());
                    if (fileThumb == null) {
                        throw new FileNotFoundException(uri.toString());
                    }
                    parcelFileDescriptor = ParcelFileDescriptor.open(fileThumb, ParcelFileDescriptor.MODE_READ_WRITE);
                    break;

                default:
                    break;
            }
        }
        return parcelFileDescriptor;
    }
}
