/*
 * Downloads one size of a photo and stores it as a cached file behind a content provider, then
 * records the new content URI on that size object. Each save loads the parent post and blog
 * through TumblrHelper, builds a display name and an external-storage path, inserts a row at the
 * cache photos or thumbnails URI, and streams the HTTP body into that row's output stream. The
 * compress variants decode the body and re-encode it as JPEG. Every exit through failure or
 * cancellation deletes the inserted row and sets the size's local file URI to null. All public
 * entry points are static synchronized, so saves on any thread run one at a time.
 */
package com.melmefen.imagereader.content.images;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TumblrPictureSaverToCache {

	/**
	 * Log tag shared by every message in this class.
	 */
	static final String TAG = "TumblrPictureSaverToCache";
	/**
	 * Gates the failure and offline logging in the two compress variants only; the non-compress
	 * variants log unconditionally.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Chunk size in bytes for each read and write when bytes are copied without re-encoding.
	 */
	private static final int BUFFER_LENGTH = 512;
	/**
	 * Constant false, so saveImage and saveImageDrawableManager always route to the NoCompress
	 * methods.
	 */
	private static final boolean compress = false;

	// We use the photo caption, else the post caption, followed by the width
	private static String getPhotoDisplayName(TumblrPost post,
			TumblrPhoto photo, TumblrPhotoAltSize photoAltSize) {
		// When both captions are null nothing is appended and the result is the empty string,
		// which becomes both DISPLAY_NAME and DESCRIPTION. With photo caption "sunset" and width
		// 500 the name is "sunset500", with no separator.
		StringBuilder photoNameBuilder = new StringBuilder();
		if (photo.getCaption() != null) {
			photoNameBuilder.append(photo.getCaption());
			photoNameBuilder.append(photoAltSize.getWidth());
		} else if (post.getCaption() != null) {
			photoNameBuilder.append(post.getCaption());
			photoNameBuilder.append(photoAltSize.getWidth());
		}

		return photoNameBuilder.toString();
	}

	private static String getDirectory(Context context, TumblrBlog blog,
			TumblrPost post, TumblrPhoto photo, TumblrPhotoAltSize photoAltSize) {
		// Only context, blog and the size's original flag affect the result; post and photo are
		// passed along but not read.
		String packageName = context.getPackageName();

		String blogDirectoryName = blog.getLocalDirectory();

		String blogShortName = ImageReaderConfig.getInstance()
				.getConfigurator().getConfigBlogShortName();

		// A blog with no local directory, whether null or empty, falls back to the configured
		// default picture folder.
		if (blogDirectoryName == null || blogDirectoryName.equals("")) {
			blogDirectoryName = ImageReaderConfig.getInstance()
					.getConfigurator().getConfigDefaultPictureFolder();
		}
		// Parts are joined with no separators except the leading and trailing slashes, so any
		// slashes inside the directory names come from the values themselves. Package "a.b",
		// directory "/pics/" and short name "blog" give "/a.b/pics/blog_photos/" for an original
		// size.
		StringBuilder relativeStoragePathBuilder = new StringBuilder();

		relativeStoragePathBuilder.append("/");
		relativeStoragePathBuilder.append(packageName);
		relativeStoragePathBuilder.append(blogDirectoryName);
		relativeStoragePathBuilder.append(blogShortName);
		relativeStoragePathBuilder.append("_");
		// Original-size images go under a "photos" suffix and every other size under "minis",
		// matching the photos/thumbs split in getDirectoryUri.
		if (photoAltSize.isIs_original_size()) {
			relativeStoragePathBuilder.append("photos");
		} else {
			relativeStoragePathBuilder.append("minis");
		}
		relativeStoragePathBuilder.append("/");

		return relativeStoragePathBuilder.toString();
	}

	static Uri getDirectoryUri(Context context, TumblrBlog blog,
			TumblrPost post, TumblrPhoto photo, TumblrPhotoAltSize photoAltSize) {
		// Only the original-size flag chooses between the provider's photos and thumbs directory
		// URIs, both built from the configured authority.
		Uri directoryUriGeneric;
		if (photoAltSize.isIs_original_size()) {
			directoryUriGeneric = CachedFilesContentProvider
					.buildCachePhotosDirectoryUri(ImageReaderConfig
							.getInstance().getConfigurator()
							.getCachedFilesContentProviderAuthority());
		} else {
			directoryUriGeneric = CachedFilesContentProvider
					.buildCacheThumbsDirectoryUri(ImageReaderConfig
							.getInstance().getConfigurator()
							.getCachedFilesContentProviderAuthority());
		}

		return directoryUriGeneric;
	}

	static synchronized void saveImage(Context insertingContext,
			TumblrPhoto insertingPhoto, TumblrPhotoAltSize insertingPhotoAltSize) {
		// Dispatcher without cancellation support; the constant flag picks the implementation.
		if (compress == false) {
			saveImageNoCompress(insertingContext, insertingPhoto,
					insertingPhotoAltSize);
		} else {
			saveImageCompress(insertingContext, insertingPhoto,
					insertingPhotoAltSize);
		}
	}

	public static synchronized void saveImageDrawableManager(
			Context insertingContext, TumblrPhoto insertingPhoto,
			TumblrPhotoAltSize insertingPhotoAltSize,
			BitmapManager bitmapManager) {
		// Public entry point for saves that can be cancelled through the given BitmapManager; same
		// routing as saveImage.
		if (compress == false) {
			saveImageDrawableManagerNoCompress(insertingContext,
					insertingPhoto, insertingPhotoAltSize, bitmapManager);
		} else {
			saveImageDrawableManagerCompress(insertingContext, insertingPhoto,
					insertingPhotoAltSize, bitmapManager);
		}
	}

	private static void copy(InputStream is, OutputStream os)
			throws IOException {
		// Loops until read returns -1 and writes only the count actually read, so an empty stream
		// writes nothing. Neither stream is closed here; callers close both.
		byte[] b = new byte[BUFFER_LENGTH];
		int read;
		while ((read = is.read(b)) != -1) {
			os.write(b, 0, read);
		}
	}

	static synchronized void saveImageNoCompress(Context insertingContext,
			TumblrPhoto insertingPhoto, TumblrPhotoAltSize insertingPhotoAltSize) {
		// The post and blog are filled in place by queries against their stored URIs, and the blog
		// URI comes from the post, so the post query must run first.
		TumblrPost parentPost = new TumblrPost();
		TumblrHelper.queryForContent(insertingContext,
				insertingPhoto.getPost_uri(), parentPost);
		TumblrBlog blog = new TumblrBlog();
		TumblrHelper.queryForContent(insertingContext,
				parentPost.getBlog_Uri(), blog);

		String relativeStoragePath = getDirectory(insertingContext, blog,
				parentPost, insertingPhoto, insertingPhotoAltSize);

		// First write the file to cache
		ContentValues values = new ContentValues(4);
		// The display name is computed twice, giving DISPLAY_NAME and DESCRIPTION the same text.
		values.put(ImageColumns.DISPLAY_NAME, getPhotoDisplayName(parentPost,
				insertingPhoto, insertingPhotoAltSize));
		values.put(ImageColumns.DESCRIPTION, getPhotoDisplayName(parentPost,
				insertingPhoto, insertingPhotoAltSize));
		values.put(ImageColumns.MIME_TYPE, "image/jpeg");
		// The absolute path is external storage root plus the relative directory plus a file name
		// that MD5Utils derives from the size's URL, so the file name depends only on that URL.
		values.put(ImageColumns.DATA, Environment
				.getExternalStorageDirectory()
				+ relativeStoragePath
				+ MD5Utils
						.computeImageFileName(insertingPhotoAltSize.getUrl()));
		Uri directoryUri = getDirectoryUri(insertingContext, blog, parentPost,
				insertingPhoto, insertingPhotoAltSize);
		// The row is inserted before any download starts; the returned URI is what later gets an
		// output stream or is deleted on failure.
		Uri insertedUriDescriptor = insertingContext.getContentResolver()
				.insert(directoryUri, values);

		try {
			InputStream inputStream = StreamUtils
					.openGetHttpSourceInputStream(insertingPhotoAltSize
							.getUrl());

			// Once the row has been inserted, these values are not used again by the shown code.
			if (inputStream != null) {
				String outMimeType = "image/jpeg";
				Log.d(TAG, "(" + Thread.currentThread().getName() + ") "
						+ outMimeType);
				values.put(ImageColumns.MIME_TYPE, outMimeType);
			}

			// A null stream means the download could not be opened; that branch deletes the row
			// instead of writing.
			if (inputStream != null) {
				OutputStream insertedOutputStream = insertingContext
						.getContentResolver().openOutputStream(
								insertedUriDescriptor);
				copy(inputStream, insertedOutputStream);
				StreamUtils.closeInputStream(inputStream);

				insertedOutputStream.close();
				// The local URI is set only after the copy finishes and the output stream is
				// closed.
				insertingPhotoAltSize.setLocal_file_uri(insertedUriDescriptor);
			} else {
				// Connectivity only picks the log level and message; cleanup is the same either
				// way.
				if (ConnectivityUtils.isOnline(insertingContext)) {
					Log.e(TAG, "Error while downloading image");
				} else {
					Log.w(TAG,
							"Could not download image: device is offline");
				}
				insertingContext.getContentResolver().delete(
						insertedUriDescriptor, null, null);
				insertingPhotoAltSize.setLocal_file_uri(null);
			}
		} catch (Exception e) {
			// Any exception during download, copy or close ends here; the row is deleted and the
			// local URI cleared as in the null-stream case.
			if (ConnectivityUtils.isOnline(insertingContext)) {
				Log.e(TAG, "exception while writing image", e);
				e.printStackTrace();
			} else {
				Log.w(TAG,
						"Could not download image: device is offline");
			}
			insertingContext.getContentResolver().delete(insertedUriDescriptor,
					null, null);
			insertingPhotoAltSize.setLocal_file_uri(null);
		}
	}

	public static synchronized void saveImageDrawableManagerNoCompress(
			Context insertingContext, TumblrPhoto insertingPhoto,
			TumblrPhotoAltSize insertingPhotoAltSize,
			BitmapManager bitmapManager) {

		// Checked once before any query or insert, so a save cancelled beforehand leaves no row
		// behind.
		if (bitmapManager.isCancelled()) {
			Log.e(TAG,
					"saveImageDrawableManager called but save already cancelled");
			return;
		}

		TumblrPost parentPost = new TumblrPost();
		TumblrHelper.queryForContent(insertingContext,
				insertingPhoto.getPost_uri(), parentPost);
		TumblrBlog blog = new TumblrBlog();
		TumblrHelper.queryForContent(insertingContext,
				parentPost.getBlog_Uri(), blog);

		String relativeStoragePath = getDirectory(insertingContext, blog,
				parentPost, insertingPhoto, insertingPhotoAltSize);

		// First write the file to cache
		ContentValues values = new ContentValues(4);
		values.put(ImageColumns.DISPLAY_NAME, getPhotoDisplayName(parentPost,
				insertingPhoto, insertingPhotoAltSize));
		values.put(ImageColumns.DESCRIPTION, getPhotoDisplayName(parentPost,
				insertingPhoto, insertingPhotoAltSize));
		values.put(ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(ImageColumns.DATA,
				Environment.getExternalStorageDirectory()
						+ relativeStoragePath
						+ MD5Utils.computeImageFileName(insertingPhotoAltSize
								.getUrl()));
		Uri directoryUri = getDirectoryUri(insertingContext, blog, parentPost,
				insertingPhoto, insertingPhotoAltSize);
		Uri insertedUriDescriptor = insertingContext.getContentResolver()
				.insert(directoryUri, values);

		try {
			// Second check after the insert: the row now exists, so cancelling at this point must
			// delete it before returning.
			if (bitmapManager.isCancelled()) {
				Log.d(TAG,
						"saveImageDrawableManager cleaning up, cancelling before download");
				// Cancelled before the download, cleaning up if a trace of
				// the file has already been written
				insertingContext.getContentResolver().delete(
						insertedUriDescriptor, null, null);
				insertingPhotoAltSize.setLocal_file_uri(null);
				return;
			}
			InputStream inputStream = StreamUtils
					.openGetHttpSourceInputStream(insertingPhotoAltSize
							.getUrl());

			if (inputStream != null) {
				String outMimeType = "image/jpeg";
				Log.d(TAG, "(" + Thread.currentThread().getName() + ") "
						+ outMimeType);
				values.put(ImageColumns.MIME_TYPE, outMimeType);
			}

			if (inputStream != null) {
				OutputStream insertedOutputStream = insertingContext
						.getContentResolver().openOutputStream(
								insertedUriDescriptor);
				// Same chunked copy as copy(), inlined so cancellation can be polled after every
				// 512-byte write.
				byte[] b = new byte[BUFFER_LENGTH];
				int countRead;
				boolean cancelled = false;
				// The flag is tested before read, so after cancellation no further chunk is read.
				// For a 2000-byte body, cancelling during the first chunk stops after 512 bytes.
				while ((cancelled == false)
						&& (countRead = inputStream.read(b)) != -1) {
					insertedOutputStream.write(b, 0, countRead);
					// On cancellation the row is deleted at once, while the output stream is still
					// open; both streams are closed after the loop.
					if (bitmapManager.isCancelled()) {
						Log.d(TAG,
								"saveImageDrawableManager cleaning up, cancelling during download");
						// Cancelled before the download
						// finished, cleaning up if a trace of
						// the file has been already written
						insertingContext.getContentResolver().delete(
								insertedUriDescriptor, null, null);
						insertingPhotoAltSize.setLocal_file_uri(null);
						cancelled = true;
					}
				}

				// Reached on both normal completion and cancellation, so the streams are closed in
				// either case.
				StreamUtils.closeInputStream(inputStream);

				insertedOutputStream.close();
				// A cancelled save already cleared the local URI inside the loop and must not
				// overwrite it with the deleted row's URI.
				if (!cancelled) {
					insertingPhotoAltSize.setLocal_file_uri(insertedUriDescriptor);
				}

			} else {
				if (ConnectivityUtils.isOnline(insertingContext)) {
					Log.e(TAG, "Error while downloading image");
				} else {
					Log.w(TAG,
							"Could not download image: device is offline");
				}
				insertingContext.getContentResolver().delete(
						insertedUriDescriptor, null, null);
				insertingPhotoAltSize.setLocal_file_uri(null);
			}
		} catch (Exception e) {
			if (ConnectivityUtils.isOnline(insertingContext)) {
				Log.e(TAG, "exception while writing image", e);
				e.printStackTrace();
			} else {
				Log.w(TAG,
						"Could not download image: device is offline");
			}
			// Unlike the non-cancellable path, the delete is skipped when insert returned null,
			// which also covers an exception thrown before insert returns.
			if (insertedUriDescriptor != null) {
				insertingContext.getContentResolver().delete(
						insertedUriDescriptor, null, null);
			}
			insertingPhotoAltSize.setLocal_file_uri(null);
		}
	}

	// SAVING IMAGE COMPRESSED

	static synchronized void saveImageCompress(Context insertingContext,
			TumblrPhoto insertingPhoto, TumblrPhotoAltSize insertingPhotoAltSize) {

		// Same lookup, naming, path and insert steps as saveImageNoCompress; only the download and
		// write stage differs.
		TumblrPost parentPost = new TumblrPost();
		TumblrHelper.queryForContent(insertingContext,
				insertingPhoto.getPost_uri(), parentPost);
		TumblrBlog blog = new TumblrBlog();
		TumblrHelper.queryForContent(insertingContext,
				parentPost.getBlog_Uri(), blog);
		String relativeStoragePath = getDirectory(insertingContext, blog,
				parentPost, insertingPhoto, insertingPhotoAltSize);

		// First write the file to cache
		ContentValues values = new ContentValues(4);
		values.put(ImageColumns.DISPLAY_NAME, getPhotoDisplayName(parentPost,
				insertingPhoto, insertingPhotoAltSize));
		values.put(ImageColumns.DESCRIPTION, getPhotoDisplayName(parentPost,
				insertingPhoto, insertingPhotoAltSize));
		values.put(ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(ImageColumns.DATA,
				Environment.getExternalStorageDirectory()
						+ relativeStoragePath
						+ MD5Utils.computeImageFileName(insertingPhotoAltSize
								.getUrl()));
		Uri directoryUri = getDirectoryUri(insertingContext, blog, parentPost,
				insertingPhoto, insertingPhotoAltSize);
		Uri insertedUriDescriptor = insertingContext.getContentResolver()
				.insert(directoryUri, values);

		try {
			// Uses fetchHttpGetInputStream rather than the openGetHttpSourceInputStream used by
			// the NoCompress variants.
			InputStream inputStream = StreamUtils
					.fetchHttpGetInputStream(insertingPhotoAltSize.getUrl());

			if (inputStream != null) {
				// The whole image is decoded into memory before anything is written; the input
				// stream is closed right after decoding.
				Bitmap sourceBitmap = BitmapFactory.decodeStream(inputStream);
				StreamUtils.closeInputStream(inputStream);
				OutputStream insertedOutputStream = insertingContext
						.getContentResolver().openOutputStream(
								insertedUriDescriptor);
				// Re-encodes as JPEG at quality 95, so the stored file is the decoded image
				// re-compressed, not the downloaded bytes. A null bitmap from a failed decode
				// makes this call throw, and the catch then deletes the row.
				sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 95,
						insertedOutputStream);
				insertedOutputStream.close();
				insertingPhotoAltSize.setLocal_file_uri(insertedUriDescriptor);
				// Recycled only after the write and URI update; an exception before this point
				// skips the recycle.
				sourceBitmap.recycle();

			} else {
				// With DEBUG false only logging is skipped; the delete and URI reset below still
				// run.
				if (DEBUG) {
					if (ConnectivityUtils.isOnline(insertingContext)) {
						Log.e(TAG, "Error while downloading image");
					} else {
						Log.w(TAG,
								"Could not download image: device is offline");
					}
				}
				insertingContext.getContentResolver().delete(
						insertedUriDescriptor, null, null);
				insertingPhotoAltSize.setLocal_file_uri(null);
			}
		} catch (Exception e) {
			if (DEBUG) {
				if (ConnectivityUtils.isOnline(insertingContext)) {
					Log.e(TAG, "exception while writing image", e);
					e.printStackTrace();
				} else {
					Log.w(TAG,
							"Could not download image: device is offline");
				}
			}
			// Failure cleanup mirrors the null-stream branch: remove the row and clear the local
			// URI.
			insertingContext.getContentResolver().delete(insertedUriDescriptor,
					null, null);
			insertingPhotoAltSize.setLocal_file_uri(null);
		}
	}

	public static synchronized void saveImageDrawableManagerCompress(
			Context insertingContext, TumblrPhoto insertingPhoto,
			TumblrPhotoAltSize insertingPhotoAltSize,
			BitmapManager bitmapManager) {

		// Checked before any lookup or insert so a save cancelled in advance creates no row.
		if (bitmapManager.isCancelled()) {
			Log.e(TAG,
					"saveImageDrawableManager called but save already cancelled");
			return;
		}

		TumblrPost parentPost = new TumblrPost();
		TumblrHelper.queryForContent(insertingContext,
				insertingPhoto.getPost_uri(), parentPost);
		TumblrBlog blog = new TumblrBlog();
		TumblrHelper.queryForContent(insertingContext,
				parentPost.getBlog_Uri(), blog);

		String relativeStoragePath = getDirectory(insertingContext, blog,
				parentPost, insertingPhoto, insertingPhotoAltSize);

		// First write the file to cache
		ContentValues values = new ContentValues(4);
		values.put(ImageColumns.DISPLAY_NAME, getPhotoDisplayName(parentPost,
				insertingPhoto, insertingPhotoAltSize));
		values.put(ImageColumns.DESCRIPTION, getPhotoDisplayName(parentPost,
				insertingPhoto, insertingPhotoAltSize));
		values.put(ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(ImageColumns.DATA,
				Environment.getExternalStorageDirectory()
						+ relativeStoragePath
						+ MD5Utils.computeImageFileName(insertingPhotoAltSize
								.getUrl()));
		Uri directoryUri = getDirectoryUri(insertingContext, blog, parentPost,
				insertingPhoto, insertingPhotoAltSize);
		Uri insertedUriDescriptor = insertingContext.getContentResolver()
				.insert(directoryUri, values);

		try {
			if (bitmapManager.isCancelled()) {
				Log.d(TAG,
						"saveImageDrawableManager cleaning up, cancelling before download");
				// Cancelled before the download, cleaning up if a trace of
				// the file has already been written
				insertingContext.getContentResolver().delete(
						insertedUriDescriptor, null, null);
				insertingPhotoAltSize.setLocal_file_uri(null);
				return;
			}
			InputStream inputStream = StreamUtils
					.fetchHttpGetInputStream(insertingPhotoAltSize.getUrl());

			if (inputStream != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The BitmapManager fills in the decode options, so sampling or other settings
				// come from the caller's manager.
				bitmapManager.setBitmapOptions(opts);
				Bitmap sourceBitmap = BitmapFactory.decodeStream(inputStream,
						null, opts);
				StreamUtils.closeInputStream(inputStream);
				// Cancellation is checked once, after the full decode and before opening the
				// output stream, so a cancel during decoding still lets decoding finish but writes
				// nothing.
				if (bitmapManager.isCancelled()) {
					Log.d(TAG,
							"saveImageDrawableManager cleaning up, cancelling during download");
					// Cancelled before the download finished, cleaning up if a
					// trace of the file has been already written
					insertingContext.getContentResolver().delete(
							insertedUriDescriptor, null, null);
					insertingPhotoAltSize.setLocal_file_uri(null);
					return;
				}
				OutputStream insertedOutputStream = insertingContext
						.getContentResolver().openOutputStream(
								insertedUriDescriptor);
				sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 95,
						insertedOutputStream);
				insertedOutputStream.close();
				// Recorded only when the compressed write completes without a cancel or an
				// exception.
				insertingPhotoAltSize.setLocal_file_uri(insertedUriDescriptor);
				sourceBitmap.recycle();

			} else {
				if (DEBUG) {
					if (ConnectivityUtils.isOnline(insertingContext)) {
						Log.e(TAG, "Error while downloading image");
					} else {
						Log.w(TAG,
								"Could not download image: device is offline");
					}
				}
				insertingContext.getContentResolver().delete(
						insertedUriDescriptor, null, null);
				insertingPhotoAltSize.setLocal_file_uri(null);
			}
		} catch (Exception e) {
			if (DEBUG) {
				if (ConnectivityUtils.isOnline(insertingContext)) {
					Log.e(TAG, "exception while writing image", e);
					e.printStackTrace();
				} else {
					Log.w(TAG,
							"Could not download image: device is offline");
				}
			}
			// Guards against a null URI from insert before deleting, then always clears the local
			// URI.
			if (insertedUriDescriptor != null) {
				insertingContext.getContentResolver().delete(
						insertedUriDescriptor, null, null);
			}
			insertingPhotoAltSize.setLocal_file_uri(null);
		}
	}
}
// END - SAVING IMAGE COMPRESSED
