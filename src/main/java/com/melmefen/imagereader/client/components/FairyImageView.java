/*
 * An ImageView that, while async is set, moves setImageResource and setImageURI onto background
 * tasks. Each task shows a placeholder first and then the real image. Each request takes the next
 * value of lastRequest, and the UI-thread callbacks drop any result whose id is no longer the
 * latest, so only the newest request's image is shown. Stream decoding sizes the bitmap from the
 * measure specs saved in onMeasure, capped by the optimal width and height, and samples it down by
 * a power of two. Results are also dropped after the view leaves its window, and listeners are
 * told when the placeholder and the final image are set.
 */
package com.melmefen.imagereader.client.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.melmefen.imagereader.R;
import com.melmefen.imagereader.utils.AsyncTaskCompat;
import com.melmefen.imagereader.utils.BitmapManager;
import com.melmefen.imagereader.utils.StreamUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class FairyImageView extends ImageView {
	/**
	 * When true, decodeResize logs the source dimensions, the target size and the chosen sample
	 * factor.
	 */
	protected static final boolean debug = true;
	
	protected static final String TAG = FairyImageView.class.getName();
	protected Context context;
	
	/**
	 * Shown at the start of every request once set. It stays null until the first progress
	 * callback fills it from PLACEHOLDER_DRAWABLE, after which the background tasks stop loading
	 * it.
	 */
	protected Drawable placeholder = null;
	public static final int PLACEHOLDER_DRAWABLE = R.drawable.loading_animation;
	/**
	 * Starts true; when false, setImageResource and setImageURI fall through to the plain
	 * ImageView behaviour.
	 */
	protected boolean async = true;
	protected OnPlaceholderImageLoadedListener placeholderListener;
	protected OnImageLoadedListener imageListener;
	/**
	 * Incremented once per load request. A task carries the value it was given, and its results
	 * apply only while that value still equals this field, so a newer request quietly replaces
	 * older ones.
	 */
	public long lastRequest = 0;
	/**
	 * Both are -1 until the first onMeasure. For -1, MeasureSpec.getSize yields a large positive
	 * value, so decodeSize falls back to the optimal size.
	 */
	protected int widthMeasureSpec = -1, heightMeasureSpec = -1;
	/**
	 * Upper bounds, in pixels, for the decode target. The decoded bitmap can still be larger,
	 * since the sample size is rounded to a power of two.
	 */
	protected int optimalWidth = 512, optimalHeight = 512;
	/**
	 * True while the view is off its window. New requests return at once and pending callbacks
	 * discard their results, but background work already started still runs.
	 */
	protected boolean detached = false;
	
	public FairyImageView(Context context) {
		super(context);
		this.context = context;
	}

	public FairyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FairyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Saved before delegating, so a later stream decode can size itself to the space the
		// parent offered.
		this.widthMeasureSpec = widthMeasureSpec;
		this.heightMeasureSpec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void setImageResource(int resId) {
		if (async) {
			loadImageResourceAsync(resId);
		} else {
			super.setImageResource(resId);
		}
	}
	
	@Override
	public void setImageURI(Uri uri) {
		if(async){
			loadImageURIAsync(uri);
		} else {
			super.setImageURI(uri);
		}
	}

	public void loadImageResourceAsync(int resId) {
		if (detached) {
			return;
		}
		// A cached placeholder is shown at once on the calling thread; before one is cached, the
		// background task publishes it instead.
		if (placeholder != null) {
			setImageDrawable(placeholder);
			if (placeholderListener != null) {
				placeholderListener.onPlaceholderImageLoaded(this);
			}
		}

		new AsyncTaskCompat<Object, Object, Object[]>() {
			@Override
			protected Object[] doInBackground(Object... params) {
				Integer resId = (Integer) params[0];
				Long reqId = (Long) params[1];
				// Only requests made before any placeholder is cached load it here;
				// onProgressUpdate then caches it on the UI thread.
				if (placeholder == null) {
					Drawable ph = context.getResources().getDrawable(PLACEHOLDER_DRAWABLE);
					publishProgress(ph, reqId);
				}
				@SuppressWarnings("deprecation")
				Drawable d = context.getResources().getDrawable(resId);
				return new Object[] { d, reqId };
			}
			
			@Override
			protected void onProgressUpdate(Object... values) {
				if (detached) {
					return;
				}
				if (values == null || values.length != 2) {
					return;
				}
				Drawable d = (Drawable) values[0];
				// Cached even when this request is stale, so later requests can show it
				// immediately.
				if (placeholder == null) {
					placeholder = d;
				}
				Long reqId = (Long) values[1];
				// reqId is unboxed for the comparison with the long field; a mismatch means a
				// newer request started after this one.
				if (reqId != lastRequest) {
					return;
				}
				setImageDrawable(d);
				if (placeholderListener != null) {
					placeholderListener.onPlaceholderImageLoaded(FairyImageView.this);
				}
			}
			
			@Override
			protected void onPostExecute(Object[] result) {
				if (detached) {
					return;
				}
				
				if (result == null || result.length != 2) {
					return;
				}
				Drawable d = (Drawable) result[0];
				Long reqId = (Long) result[1];
				if (reqId != lastRequest) {
					return;
				}
				setImageDrawable(d);
				if (imageListener != null) {
					imageListener.onImageLoaded(FairyImageView.this);
				}
			}
		}.executeOnParallelExecutorCompat(resId, ++lastRequest);
	}
	
	/**
	 * Same flow as loadImageResourceAsync, but decodes a bitmap from streams the callable opens.
	 * The callable is called at least twice per decode, once for the bounds and once for the
	 * pixels, so it must return a fresh stream each time.
	 */
	public void setImageInputStreamAsync(final Callable<InputStream> fromCallable) {
		if (detached) {
			return;
		}
		
		if (placeholder != null) {
			setImageDrawable(placeholder);
			if (placeholderListener != null) {
				placeholderListener.onPlaceholderImageLoaded(this);
			}
		}

		new AsyncTaskCompat<Object, Object, Object[]>() {
			@Override
			protected Object[] doInBackground(Object... params) {
				Callable<InputStream> fromCallable = (Callable<InputStream>) params[0];
				Long reqId = (Long) params[1];
				// Checked before any work, so a request that was already replaced when its task
				// starts skips decoding entirely.
				if (reqId != lastRequest) {
					return null;
				}
				
				if (placeholder == null) {
					Drawable ph = context.getResources().getDrawable(PLACEHOLDER_DRAWABLE);
					publishProgress(ph, reqId);
				}
				
				// The manager receives the decode options and is polled for cancellation between
				// the decode steps.
				BitmapManager bitmapManager = new BitmapManager();
				int w = decodeSize(widthMeasureSpec, optimalWidth);
				int h = decodeSize(heightMeasureSpec, optimalHeight);
				Bitmap b = decodeResize(fromCallable, bitmapManager, w, h);
				// A failed decode yields null, which onPostExecute rejects, so whatever
				// placeholder is showing stays.
				if (b == null) {
					return null;
				}
				return new Object[] { b, reqId };
			}
			
			@Override
			protected void onProgressUpdate(Object... values) {
				if (detached) {
					return;
				}
				if (values == null || values.length != 2) {
					return;
				}
				Drawable d =(Drawable) values[0];
				if (placeholder == null) {
					placeholder = d;
				}
				Long reqId = (Long) values[1];
				if (reqId != lastRequest) {
					return;
				}
				setImageDrawable(d);
				if (placeholderListener != null) {
					placeholderListener.onPlaceholderImageLoaded(FairyImageView.this);
				}
			}
			
			@Override
			protected void onPostExecute(Object[] result) {
				if (detached) {
					return;
				}
				
				if (result == null || result.length != 2) {
					return;
				}
				Bitmap b = (Bitmap) result[0];
				Long reqId = (Long) result[1];
				if (reqId != lastRequest) {
					return;
				}
				setImageBitmap(b);
				if (imageListener != null) {
					imageListener.onImageLoaded(FairyImageView.this);
				}
			}
		}.executeOnParallelExecutorCompat(fromCallable, ++lastRequest);
	}
	
	/**
	 * Same flow as setImageInputStreamAsync, with the stream opened from the URI through the
	 * content resolver, but without the early stale check before decoding.
	 */
	public void loadImageURIAsync(final Uri uri) {
		if (detached) {
			return;
		}
		
		if (placeholder != null) {
			setImageDrawable(placeholder);
			if (placeholderListener != null) {
				placeholderListener.onPlaceholderImageLoaded(this);
			}
		}

		new AsyncTaskCompat<Object, Object, Object[]>() {
			@Override
			protected Object[] doInBackground(Object... params) {
				Uri uri = (Uri) params[0];
				Long reqId = (Long) params[1];
				if (placeholder == null) {
					Drawable ph = context.getResources().getDrawable(PLACEHOLDER_DRAWABLE);
					publishProgress(ph, reqId);
				}
				// Wrapped in a callable because decodeResize opens the URI once per pass.
				Callable<InputStream> fromUri = new Callable<InputStream>() {
					@Override
					public InputStream call() throws FileNotFoundException {
						return context.getContentResolver().openInputStream(uri);
					}
				};
				int w = decodeSize(widthMeasureSpec, optimalWidth);
				int h = decodeSize(heightMeasureSpec, optimalHeight);
				Bitmap bmp = decodeResize(fromUri, new BitmapManager(), w, h);
				if (bmp == null) {
					return null;
				}
				return new Object[] { bmp, reqId };
			}
			
			@Override
			protected void onProgressUpdate(Object... values) {
				if (detached) {
					return;
				}
				if (values == null || values.length != 2) {
					return;
				}
				Drawable d = (Drawable) values[0];
				if (placeholder == null) {
					placeholder = d;
				}
				Long reqId = (Long) values[1];
				if (reqId != lastRequest) {
					return;
				}
				setImageDrawable(d);
				if (placeholderListener != null) {
					placeholderListener.onPlaceholderImageLoaded(FairyImageView.this);
				}
			}

			@Override
			protected void onPostExecute(Object[] result) {
				if (detached) {
					return;
				}
				
				if (result == null || result.length != 2) {
					return;
				}
				Bitmap b = (Bitmap) result[0];
				Long reqId = (Long) result[1];
				if (reqId != lastRequest) {
					return;
				}
				setImageBitmap(b);
				if (imageListener != null) {
					imageListener.onImageLoaded(FairyImageView.this);
				}
			}
		}.executeOnParallelExecutorCompat(uri, ++lastRequest);
	}
	
	public static interface OnPlaceholderImageLoadedListener {
		public void onPlaceholderImageLoaded(FairyImageView imageView);
	}
	
	public static interface OnImageLoadedListener {
		public void onImageLoaded(FairyImageView imageView);
	}

	public void setPlaceholderListener(
			OnPlaceholderImageLoadedListener placeholderListener) {
		this.placeholderListener = placeholderListener;
	}

	public void setImageListener(OnImageLoadedListener imageListener) {
		this.imageListener = imageListener;
	}
	
	
	/** The measured size, at most the optimal one; the optimal one when nothing was measured. */
	private static int decodeSize(int measureSpec, int optimal) {
		// Example: an EXACTLY spec of 300 with an optimal size of 512 gives 300, and an
		// UNSPECIFIED spec of size 0 gives 512.
		int size = MeasureSpec.getSize(measureSpec);
		return size > 0 ? Math.min(size, optimal) : optimal;
	}

	/**
	 * Two-pass decode: the first pass reads only the bounds, and the second decodes with a
	 * power-of-two sample size. Returns null on a null stream, cancellation, I/O failure or any
	 * other exception.
	 */
	private Bitmap decodeResize(Callable<InputStream> fromCallable, BitmapManager bitmapManager, int w, int h) {
		Bitmap b = null;
		InputStream fis = null;
		try {
			if (bitmapManager != null && bitmapManager.isCancelled()) {
				return null;
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			// In the bounds-only pass, decodeStream fills outWidth and outHeight without
			// allocating pixels.
			o.inJustDecodeBounds = true; 
			fis = fromCallable.call();
			if (fis == null) {
				return null;
			}
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
			if (bitmapManager != null && bitmapManager.isCancelled()) {
				return null;
			}
			int scale = 1;
			// Raises 2 to the rounded base-2 log of the larger image side over the larger target
			// side. Example: a 2048x1536 image with a 512x512 target gives 512/2048 = 0.25, an
			// exponent of 2 and a scale of 4, decoding to 512x384. A 600x400 image gives 0.85,
			// whose exponent rounds to 0, so the scale stays 1.
			if (o.outWidth > w || o.outHeight > h) { 
				scale = Math.max(1, (int) Math.pow(2, (int) Math.round(Math.log(Math.max(w, h) / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)) ));
			}
			if (debug) {
				Log.d(TAG, "Resampling image outWidth " + o.outWidth + " outHeight " + o.outHeight + " spec w " + w + " h " + h + " scale: " + scale);
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
	    	o2.inPurgeable = true;
	    	if (bitmapManager != null) {
	    		bitmapManager.setBitmapOptions(o2);
	    	}
			// The bounds pass consumed the first stream, so a second one is opened for the pixel
			// pass.
			fis = fromCallable.call();
			if (fis == null) {
				return null;
			}
			
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
			
			// A bitmap that finished after cancellation is recycled and dropped.
			if (bitmapManager != null && bitmapManager.isCancelled()) {
				if (b != null) {
					b.recycle();
				}
				b = null;
			}
			
			return b;
		} catch (OutOfMemoryError e) {
			if (b != null) {
				b.recycle();
			}
			// Retry at half the requested size until it gets too small
			if (w > 2 && h > 2) {
				// Example: a 512x512 target retries at 256, 128 and so on down to 2, where the
				// condition fails and null is returned.
				return decodeResize(fromCallable, bitmapManager, w / 2, h / 2);
			}
			return null;
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every exit, including after the explicit closes and after the recursive
			// retry returns.
			StreamUtils.closeInputStream(fis);
		}
	}
	
	/**
	 * Decodes at native size, falling back to decodeResize with sizes taken from the stored
	 * measure specs and capped by the optimal dimensions when memory runs out.
	 */
	private Bitmap decodeFullSize(Callable<InputStream> fromCallable, BitmapManager bitmapManager) {
		if (fromCallable == null) {
        	return null;
        }
		Bitmap b = null;
        try {
        	if (bitmapManager != null && bitmapManager.isCancelled()) {
				return null;
        	}
        	BitmapFactory.Options o2 = new BitmapFactory.Options();
	    	o2.inPurgeable = true;
	    	if (bitmapManager != null) {
	    		bitmapManager.setBitmapOptions(o2);
	    	}
	    	InputStream fis = fromCallable.call();
	    	if (fis == null) {
	    		return null;
	    	}
	    	b = BitmapFactory.decodeStream(fis, null, o2);
	    	fis.close();
	    	if (bitmapManager != null && bitmapManager.isCancelled()) {
				if (b != null) {
					b.recycle();
				}
				b = null;
				return b;
        	}
        	return b;
        } catch (OutOfMemoryError e) {
        	if (b != null) {
				b.recycle();
			}
        	return decodeResize(fromCallable, 
        			bitmapManager, 
        			widthMeasureSpec > 0 ? Math.min(widthMeasureSpec, optimalWidth) : optimalWidth, 
        			heightMeasureSpec > 0 ? Math.min(heightMeasureSpec, optimalHeight) : optimalHeight);
        } catch (IOException e) {
        	if (b != null) {
				b.recycle();
			}
        	b = null;
        	return b;
        } catch (Exception e) {
        	if (b != null) {
				b.recycle();
			}
        	b = null;
        	return b;
        }
	}

	/**
	 * Read by decodeSize inside each background task, so a change applies to decodes that have not
	 * yet computed their target.
	 */
	public void setOptimalHeight(int optimalHeight) {
		this.optimalHeight = optimalHeight;
	}

	public void setOptimalWidth(int optimalWidth) {
		this.optimalWidth = optimalWidth;
	}
}
