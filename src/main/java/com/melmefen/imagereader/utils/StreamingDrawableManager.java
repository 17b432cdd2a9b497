/*
 * Loads the image for one photo size as a stream for gallery and carousel views, reading its
 * stored local file when that URI opens and otherwise downloading it and writing the new URI back
 * to the content provider. Both display methods wrap a fresh BitmapManager in a GalleryStreamer
 * callable and pass it to the image view's async setter. While a download runs, DisplayImagePool
 * holds the first BitmapManager for that size as active and queues later ones for the same size,
 * so a cancel call can reach them all. The streamer clears that entry once the download call
 * returns. Gallery display also opens the file in another app on long press, or in FairyImaginator
 * on tap, depending on preferences.
 */
package com.melmefen.imagereader.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import com.melmefen.imagereader.PreferenceKeys;
import com.melmefen.imagereader.client.components.FairyGifImageView;
import com.melmefen.imagereader.content.images.TumblrPictureSaver;
import com.melmefen.imagereader.content.impl.TumblrPhoto;
import com.melmefen.imagereader.content.impl.TumblrPhotoAltSize;
import com.melmefen.imaginator.FairyImaginator;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class StreamingDrawableManager {
	/**
	 * Gates the log lines at the start and end of each DisplayImagePool method.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Shared by every streamer this manager creates, so the cancel methods reach downloads started
	 * by any earlier display call.
	 */
	private DisplayImagePool displayImagePool;
	/**
	 * One detector serves the touch listeners of all gallery image views set up by this manager.
	 */
	private final GestureDetector galleryGestureDetector;

	public StreamingDrawableManager() {
		displayImagePool = new DisplayImagePool();
		galleryGestureDetector = new GestureDetector(new GalleryImageGestureListener());
	}

	/**
	 * All three methods synchronize on the pool, so map updates from streamer threads and cancel
	 * calls do not interleave.
	 */
	private final class DisplayImagePool {
		Map<TumblrPhotoAltSize, BitmapManager> activeTasks;
		Map<TumblrPhotoAltSize, List<BitmapManager>> pool;

		public synchronized void addTaskGallery(TumblrPhotoAltSize photo, BitmapManager display) {
			if (DEBUG) {
				Log.d(StreamingDrawableManager.this.getClass().getSimpleName(), "(" + Thread.currentThread().getName()
						+ ") DisplayImagePool for " + photo.get_id() + " : addTaskGallery");
			}

			// The maps are created lazily here and in cancelTasksGallery, but not in
			// reportActiveTaskGalleryFinished, which therefore relies on an earlier add or cancel.
			if (pool == null) {
				pool = new HashMap<TumblrPhotoAltSize, List<BitmapManager>>();
			}

			if (activeTasks == null) {
				activeTasks = new HashMap<TumblrPhotoAltSize, BitmapManager>();
			}

			List<BitmapManager> tasks = pool.get(photo);
			if (tasks == null) {
				tasks = Collections.synchronizedList(new ArrayList<BitmapManager>());
				pool.put(photo, tasks);
			}

			// The first manager registered for a size becomes its active task, and later ones wait
			// in the list; two streams of the same size leave one active entry and a list of one.
			if (activeTasks.containsKey(photo)) {
				synchronized (tasks) {
					tasks.add(display);
				}
			} else {
				synchronized (activeTasks) {
					activeTasks.put(photo, display);
				}
			}

			if (DEBUG) {
				Log.d(StreamingDrawableManager.this.getClass().getSimpleName(), "(" + Thread.currentThread().getName()
						+ ") DisplayImagePool for " + photo.get_id() + " : addTaskGallery Finished");
			}

		}

		public synchronized void cancelTasksGallery(TumblrPhotoAltSize photo) {
			if (DEBUG) {
				Log.d(StreamingDrawableManager.this.getClass().getSimpleName(), "(" + Thread.currentThread().getName()
						+ ") DisplayImagePool for " + photo.get_id() + " : cancelTasksGallery");
			}

			if (pool == null) {
				pool = new HashMap<TumblrPhotoAltSize, List<BitmapManager>>();
			}

			if (activeTasks == null) {
				activeTasks = new HashMap<TumblrPhotoAltSize, BitmapManager>();
			}

			// The active task is cancelled and dropped, then each waiting manager is cancelled
			// before the list is emptied; the empty list stays in the pool for reuse.
			BitmapManager activeTask = activeTasks.get(photo);
			if (activeTask != null) {
				activeTask.cancel();
			}
			activeTasks.remove(photo);
			List<BitmapManager> tasksToRefresh = pool.get(photo);
			if (tasksToRefresh != null && tasksToRefresh.size() > 0) {
				for (BitmapManager task : tasksToRefresh) {
					task.cancel();
				}
				synchronized (tasksToRefresh) {
					if (tasksToRefresh != null && tasksToRefresh.size() > 0) {
						Iterator<BitmapManager> iterator = tasksToRefresh.iterator();
						while (iterator.hasNext()) {
							iterator.next();
							iterator.remove();
						}
					}
				}
			}
			if (DEBUG) {
				Log.d(StreamingDrawableManager.this.getClass().getSimpleName(), "(" + Thread.currentThread().getName()
						+ ") DisplayImagePool for " + photo.get_id() + " : cancelTasksGallery Finished");
			}
		}

		/**
		 * Unlike cancelTasksGallery, this empties the waiting list without cancelling its
		 * managers, and it must follow addTaskGallery for the same size.
		 */
		public synchronized void reportActiveTaskGalleryFinished(TumblrPhotoAltSize photo) {
			if (DEBUG) {
				Log.d(StreamingDrawableManager.this.getClass().getSimpleName(), "(" + Thread.currentThread().getName()
						+ ") DisplayImagePool for " + photo.get_id() + " : reportActiveTaskGalleryFinished");
			}
			activeTasks.remove(photo);
			List<BitmapManager> tasksToRefresh = pool.get(photo);
			if (tasksToRefresh != null && tasksToRefresh.size() > 0) {
				synchronized (tasksToRefresh) {
					if (tasksToRefresh != null && tasksToRefresh.size() > 0) {
						Iterator<BitmapManager> iterator = tasksToRefresh.iterator();
						while (iterator.hasNext()) {
							iterator.next();
							iterator.remove();
						}
					}
				}
			}
			if (DEBUG) {
				Log.d(StreamingDrawableManager.this.getClass().getSimpleName(), "(" + Thread.currentThread().getName()
						+ ") DisplayImagePool for " + photo.get_id() + " : reportActiveTaskGalleryFinished Finished");
			}
		}

	}

	public final class GalleryStreamer implements Callable<InputStream> {

		TumblrPhoto photo;
		TumblrPhotoAltSize altSize;
		BitmapManager bitmapManager;
		private Context context;

		public GalleryStreamer(Context context, TumblrPhoto photo, TumblrPhotoAltSize altSize,
				BitmapManager bitmapManager) {
			this.context = context;
			this.photo = photo;
			this.altSize = altSize;
			this.bitmapManager = bitmapManager;
		}

		@Override
		public InputStream call() throws Exception {
			// Stays null when altSize is null or when no file can be opened, even after the
			// download.
			InputStream res = null;

			if (altSize != null) {
				boolean haveFile = false;
				Uri fileUri = altSize.getLocal_file_uri();

				// A FileNotFoundException is treated as having no local file, which sends the call
				// down the download path.
				if (fileUri != null) {
					haveFile = true;
					try {
						res = context.getContentResolver().openInputStream(fileUri);
					} catch (FileNotFoundException e) {
						haveFile = false;
					}
				}
				if (haveFile) {
					// Nothing to do, file is found
				} else {
					// Adding task to cancel it if necessary
					displayImagePool.addTaskGallery(altSize, bitmapManager);

					// file not found, starting to download it
					TumblrPictureSaver.saveImageDrawableManager(context, photo, altSize, bitmapManager);

					// The link should be updated, the previous one was null
					// as the file was not downloaded

					// Updating reference on database
					fileUri = altSize.getLocal_file_uri();
					// The URI is read again after the save call; only a non-null result is stored,
					// so a failed download leaves the row unchanged.
					if (fileUri != null) {
						ContentValues values = new ContentValues();
						values.put(TumblrPhotoAltSize.LOCAL_FILE_URI, fileUri.toString());
						// Targets the row matching the size's _id under its entry URI, so later
						// loads find the local file directly.
						context.getContentResolver().update(altSize.getEntryUri(), values, "_id=?",
								new String[] { altSize.get_id() + "" });
					}

					// map cleaning
					displayImagePool.reportActiveTaskGalleryFinished(altSize);

					// The file is reopened through the new URI; if opening fails here, null is
					// returned.
					if (fileUri != null) {
						haveFile = true;
						try {
							res = context.getContentResolver().openInputStream(fileUri);
						} catch (FileNotFoundException e) {
							haveFile = false;
						}
					}

				}

			}

			return res;	}
	}

	/**
	 * onSingleTapUp's result is what onTouchEvent returns on the finger-up event, so a tap makes
	 * the touch listener's check pass.
	 */
	public final class GalleryImageGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}
	}

	/**
	 * Each call builds its own BitmapManager, so every display registers a separate manager in the
	 * pool if a download is needed.
	 */
	public void displayAsyncInGallery(final Context context, final Handler handler, final TumblrPhoto photo,
			final TumblrPhotoAltSize altSize, final TumblrPhotoAltSize bestFitSize, final FairyGifImageView imageView,
			final ProgressBar progressBar, ViewAnimator viewAnimator, View imageViewParent, View progressBarParent,
			boolean playAnimation) {
		BitmapManager bitmapManager = new BitmapManager();

		Callable<InputStream> bitmapInputStream = new GalleryStreamer(context, photo, altSize, bitmapManager);
		imageView.setImageInputStreamAsync(bitmapInputStream);

		// Both listeners read the local URI at event time rather than now, so they see a URI
		// stored after the download finishes; with no URI they do nothing.
		if (altSize != null) {
			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (PreferenceKeys.shouldLaunchOtherAppOnLongPress(context)) {
						Uri fileUri = altSize.getLocal_file_uri();
						if (fileUri != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
							context.startActivity(intent);
						}
					}

					return true;
				}
			});

			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// onTouch returns false even after a tap, leaving the event unconsumed so the
					// view's own handling, including the long-press listener, still runs.
					if (galleryGestureDetector.onTouchEvent(event)) {
						if (PreferenceKeys.shouldLaunchImaginatorOnTap(context)) {

							Uri fileUri = altSize.getLocal_file_uri();
							if (fileUri != null) {
								// Explicit intent that opens the file URI in FairyImaginator
								// rather than letting the system choose an app.
								Intent intent = new Intent(Intent.ACTION_VIEW, fileUri, context, FairyImaginator.class);
								context.startActivity(intent);
							}
						}
					}
					return false;
				}
			});
		}

	}

	/**
	 * Starts the same stream as the gallery path but adds no listeners, and switches the animator
	 * to the image's parent at once, without waiting for the stream.
	 */
	public void displayAsyncInCarousel(final Context context, final Handler handler, final TumblrPhoto photo,
			final TumblrPhotoAltSize altSize, final FairyGifImageView imageView, final ProgressBar progressBar,
			ViewAnimator viewAnimator, View imageViewParent, View progressBarParent, boolean playAnimation) {
		BitmapManager bitmapManager = new BitmapManager();

		Callable<InputStream> bitmapInputStream = new GalleryStreamer(context, photo, altSize, bitmapManager);
		imageView.setImageInputStreamAsync(bitmapInputStream);
		viewAnimator.setDisplayedChild(viewAnimator.indexOfChild(imageViewParent));

	}

	/**
	 * Gallery and carousel streams register in the same pool, so both cancel methods call
	 * cancelTasksGallery; a null size is ignored.
	 */
	public void cancelDisplayGallery(TumblrPhotoAltSize altSize) {
		if (displayImagePool != null && altSize != null) {
			displayImagePool.cancelTasksGallery(altSize);
		}
	}

	public void cancelDisplayCarousel(TumblrPhotoAltSize altSize) {
		if (displayImagePool != null && altSize != null) {
			displayImagePool.cancelTasksGallery(altSize);
		}
	}

}
