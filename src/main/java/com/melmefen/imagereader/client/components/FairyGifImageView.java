/*
 * Decodes a GIF in the background with GifDecoder and plays its frames in a bitmap that is handed
 * to the inherited image display. The source can be an InputStream callable, a resource id or a
 * file path. Each setter calls setGif to reset all decode state before delegating to the
 * superclass. onDraw runs a state machine on decodeStatus: it starts decoding, polls every 10 ms
 * while the decode runs, and once decoded renders the current frame. While playing it advances one
 * frame whenever the frame's delay has elapsed. play, pause, stop, nextFrame and prevFrame change
 * playFlag and index and then invalidate to drive redraws.
 */
package com.melmefen.imagereader.client.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.melmefen.imagereader.utils.AsyncTaskCompat;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class FairyGifImageView extends FairyImageView
{
	public static final int IMAGE_TYPE_UNKNOWN = 0;

	public static final int IMAGE_TYPE_STATIC = 1;

	public static final int IMAGE_TYPE_DYNAMIC = 2;


	/**
	 * {@link FairyGifImageView#decodeStatus }
	 */
	public static final int DECODE_STATUS_UNDECODE = 0;

	public static final int DECODE_STATUS_DECODING = 1;

	public static final int DECODE_STATUS_DECODED = 2;

	public static final int DECODE_STATUS_DECODING_SLEEPING = 3;

	/**
	 * getInputStream opens this only when it is positive; the callable setter sets it to -1.
	 */
	private int resId;
	
    /**
     * When set, this source takes priority over filePath and resId in getInputStream.
     */
    private Callable<InputStream> inputStreamCallable;

	private GifDecoder decoder;

	/**
	 * {@link FairyGifImageView#IMAGE_TYPE_DYNAMIC} and
	 * {@link FairyGifImageView#IMAGE_TYPE_STATIC} and
	 * {@link FairyGifImageView#IMAGE_TYPE_UNKNOWN}
	 */
	public int imageType = IMAGE_TYPE_UNKNOWN;

	/**
	 * {@link FairyGifImageView#DECODE_STATUS_DECODED} and
	 * {@link FairyGifImageView#DECODE_STATUS_DECODING} or
	 * {@link FairyGifImageView#DECODE_STATUS_UNDECODE}
	 */
	public int decodeStatus = DECODE_STATUS_UNDECODE;


	/**
	 * Current frame number, wrapped into the range 0 to frameCount - 1 by the increment and
	 * decrement helpers.
	 */
	private int index;

	private boolean playFlag = false;
	
	private String filePath;

	private DecodeThread decodeThread;

	/**
	 * Time at which the current frame became due. It is advanced by each frame's delay rather than
	 * reset to now, which keeps the playback pace steady.
	 */
	private long time;
	
	
	private OnAnimatedGifReadyListener onAnimatedGifReadyListener;

	/**
	 * Ensures the ready listener fires only once per source, on the first decoded draw of an
	 * animated GIF.
	 */
	private boolean animatedGifReady = false;
	
	private boolean loadAutomatically = false;
	
	
	/**
	 * A reusable ARGB_4444 bitmap sized to the decoder, with a canvas drawing into it. Each
	 * frame's pixels are painted here and then passed to setImageBitmap.
	 */
	Canvas myCanvas = null;
	Paint myPaint = new Paint();
	Bitmap myGifBitmap = null;

	
	
	public boolean isLoadAutomatically() {
		return loadAutomatically;
	}

	public void setLoadAutomatically(boolean loadAutomatically) {
		this.loadAutomatically = loadAutomatically;
	}

	public void setOnAnimatedGifReadyListener(OnAnimatedGifReadyListener onAnimatedGifReadyListener) {
		this.onAnimatedGifReadyListener = onAnimatedGifReadyListener;
	}

	public OnAnimatedGifReadyListener getOnAnimatedGifReadyListener() {
		return onAnimatedGifReadyListener;
	}
	
	@Override
	public void setImageInputStreamAsync(Callable<InputStream> inputStreamCallable) {
        // Resetting first means the decoder and flags describe the new stream before the
        // superclass starts loading it.
        setGif(inputStreamCallable);
		super.setImageInputStreamAsync(inputStreamCallable);
	}
	
	@Override
	public void loadImageResourceAsync(int resId) {
		setGif(resId);
		super.loadImageResourceAsync(resId);
	}

	@Override
	public void setImageResource(int resId)
	{
		setGif(resId);
		super.setImageResource(resId);
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		
		super.setImageDrawable(drawable);
	}

	
	public FairyGifImageView(Context context)
	{
		super(context);
	}

	public FairyGifImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FairyGifImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


    private void setGif(Callable<InputStream> inputStreamCallable)
    {
        this.release();
        this.filePath = null;
        this.resId = -1;
        this.imageType = IMAGE_TYPE_UNKNOWN;
        this.decodeStatus = DECODE_STATUS_UNDECODE;
        this.playFlag = false;
        this.inputStreamCallable = inputStreamCallable;
        this.animatedGifReady = false;
        
    	// The canvas is dropped along with the recycled bitmap it draws into, so the next frame
    	// allocates both at the new GIF's size.
    	myCanvas = null;
        if ( myGifBitmap != null )
        {
        	myGifBitmap.recycle();
        	myGifBitmap = null;
        }
    }
	


	
	private void setGif(int resId)
	{
		this.release();
		this.filePath = null;
		this.resId = resId;
		this.imageType = IMAGE_TYPE_UNKNOWN;
		this.decodeStatus = DECODE_STATUS_UNDECODE;
		this.playFlag = false;
		this.inputStreamCallable = null; 
		this.animatedGifReady = false;
	}

	/**
	 * Interrupts any running decode and releases all decoded frames.
	 */
	public void release()
	{
		if (this.decodeThread != null)
		{
			// Setting the shared flag makes a running decode return after read without publishing
			// its type or status.
			decodeThread.interrupted.set(true);
		}
		if (decoder != null)
		{
			decoder.releaseAll();
		}
		this.decoder = null;
	}

	/**
	 * Tries the callable first; its exceptions are printed and yield null. Otherwise it tries
	 * filePath, and a missing file falls through to the raw resource when resId is positive.
	 */
	private InputStream getInputStream()
	{
		InputStream stream = null;

		if (this.inputStreamCallable != null)
		{
			try
			{
				stream = this.inputStreamCallable.call();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			if (filePath != null)
			{
				try
				{
					return new FileInputStream(filePath);
				}
				catch (FileNotFoundException e)
				{
				}
			}
			if (resId > 0)
			{
				stream = getContext().getResources().openRawResource(resId);
			}
		}

		return stream;

	}

	/**
	 * Starts decoding the gif in the background.
	 */
	private void decode()
	{
		// Releasing first interrupts any earlier decode. start() only clears the flag; the
		// Runnable actually runs on AsyncTaskCompat.SERIAL_EXECUTOR.
		this.release();
		index = 0;
		this.decodeStatus = DECODE_STATUS_DECODING;

		decodeThread = new DecodeThread();
		decodeThread.start();
		AsyncTaskCompat.SERIAL_EXECUTOR.execute(decodeThread);

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Decoding begins lazily on the first draw, and only if auto-load is on or play() was
		// called.
		if (this.decodeStatus == DECODE_STATUS_UNDECODE)
		{
			if (loadAutomatically || playFlag)
			{
				this.decode();
				invalidate();
			}
			
		}
		else if (this.decodeStatus == DECODE_STATUS_DECODING_SLEEPING)
		{
		}
		else if (this.decodeStatus == DECODE_STATUS_DECODING)
		{
			/**
			 * set waiting flag.
			 */
			this.decodeStatus = DECODE_STATUS_DECODING_SLEEPING;

			// The guard keeps this delayed runnable from overwriting DECODED if the decode
			// finished during the 10 ms wait. Each cycle toggles between SLEEPING and DECODING
			// until run() sets DECODED.
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (FairyGifImageView.this.decodeStatus == DECODE_STATUS_DECODING_SLEEPING)
					{
						/** waiting is over, back to decoding. */
						FairyGifImageView.this.decodeStatus = DECODE_STATUS_DECODING;
					}
					FairyGifImageView.this.invalidate();
				}
			}, 10);
			invalidate();
		}
		else if (this.decodeStatus == DECODE_STATUS_DECODED)
		{
			// A zero-sized decode counts as static, and nothing is drawn here, so the superclass
			// keeps showing the image it loaded.
			if (imageType == IMAGE_TYPE_STATIC)
			{
			}
			else if (imageType == IMAGE_TYPE_DYNAMIC)
			{
				if ( !animatedGifReady ) {
					
					if ( this.onAnimatedGifReadyListener != null ) {
						this.onAnimatedGifReadyListener.onAnimatedGifReady( this );
					}
					this.animatedGifReady = true;
				}
				

				if (playFlag)
				{
					long now = System.currentTimeMillis();
					
					// At most one frame is advanced per draw. For example, with time 1000, a delay
					// of 100 and now at 1250, time becomes 1100 and the next draw advances again
					// because 1200 < now.
					if ((time + decoder.getDelay(index)) < now)
					{
						time += decoder.getDelay(index);
						/** increment frame index */
						incrementFrameIndex();

						
						
						int[] colors = decoder.getFrameColors(index);
						
						if ( myGifBitmap == null || myGifBitmap.isRecycled() ) {
							myGifBitmap = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_4444);
						}

						if ( myCanvas == null ) {
							myCanvas = new Canvas(myGifBitmap);
						} 
						myCanvas.drawBitmap(colors, 0, decoder.getWidth(), 0, 0, decoder.getWidth(),
								decoder.getHeight(), decoder.transparency, myPaint);
	
						if (myGifBitmap != null && !myGifBitmap.isRecycled() ) {
							setImageBitmap(myGifBitmap);
						}
				
					}
					// Invalidating unconditionally keeps the draw loop running while playing, even
					// when no frame was due.
					invalidate();
				} else
				{
					// While paused, the frame at index is repainted on each draw, so nextFrame,
					// prevFrame and stop show up immediately.
					int[] colors = decoder.getFrameColors(index);
					if ( myGifBitmap == null || myGifBitmap.isRecycled() ) {
						myGifBitmap = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_4444);
					}

					if ( myCanvas == null ) {
						myCanvas = new Canvas(myGifBitmap);
					}
					
					
					// The arguments are offset 0, stride equal to the width, and origin 0,0; they
					// copy the whole frame, using transparency to decide whether alpha is kept.
					myCanvas.drawBitmap(colors, 0, decoder.getWidth(), 0, 0, decoder.getWidth(),
							decoder.getHeight(), decoder.transparency, myPaint);

					if (myGifBitmap != null && !myGifBitmap.isRecycled() ) {
						setImageBitmap(myGifBitmap);
					}
				}
			}

		}

		super.onDraw(canvas);
	}

	private void incrementFrameIndex()
	{
		index++;
		if (index >= decoder.getFrameCount())
		{
			index = 0;
		}
	}

	private void decrementFrameIndex()
	{
		index--;
		if (index < 0)
		{
			index = decoder.getFrameCount() - 1;
		}
	}


	private final class DecodeThread implements Runnable
	{
		final AtomicBoolean interrupted = new AtomicBoolean();

		public DecodeThread()
		{
			interrupted.set(false);
		}

		public synchronized void start()
		{
			interrupted.set(false);
		}

		public void run()
		{
			InputStream stream = null;
			try
			{
				// The decoder receives the same interrupted flag, so release can stop a read that
				// is in progress.
				decoder = new GifDecoder(interrupted);

				stream = getInputStream();

				decoder.read(stream);

				if (interrupted.get())
				{
					// a new image was set meanwhile: its status stays
					return;
				}
				if (decoder.getWidth() == 0 || decoder.getHeight() == 0)
				{
					imageType = IMAGE_TYPE_STATIC;
				} else
				{
					imageType = IMAGE_TYPE_DYNAMIC;
				}

				// Status is set to DECODED after postInvalidate is queued. Until then onDraw keeps
				// polling, and the polling picks up the new status on a later cycle.
				postInvalidate();

				time = System.currentTimeMillis();
				decodeStatus = DECODE_STATUS_DECODED;

			}
			catch (InterruptedException e)
			{
				// On interruption the stream is closed and decodeStatus is left as is, since
				// setGif has already reset it for the new source.
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException e1)
					{
						// EMPTY
					}
				}
			}
			catch (NullPointerException e)
			{
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException e1)
					{
						// EMPTY
					}
				}

				// A NullPointerException during decoding ends polling by marking the image as
				// decoded and static.
				decodeStatus = DECODE_STATUS_DECODED;
				imageType = IMAGE_TYPE_STATIC;
			}

		}
	}




	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	
	public interface OnAnimatedGifReadyListener {
		
		void onAnimatedGifReady( FairyGifImageView gifView );
		
	}

	public void play() {
		// Resetting time makes the first frame change wait one full delay instead of catching up
		// on time spent paused.
		time = System.currentTimeMillis();
		this.playFlag = true;
		this.invalidate();
	}
	
	public void pause() {
		this.playFlag = false;
		this.invalidate();
	}

	public void nextFrame() {
		
		// The guard matters because the index helpers read decoder.getFrameCount(), and decoder is
		// null until a decode has run.
		if (this.decodeStatus == DECODE_STATUS_DECODED) {
			this.incrementFrameIndex();
			this.invalidate();	
		}
		
	}
	
	public void prevFrame() {
		
		if (this.decodeStatus == DECODE_STATUS_DECODED) {
			this.decrementFrameIndex();
			this.invalidate();	
		}
		
	}
	
	
	public void stop() {
		this.playFlag = false;
		// Rewinds to the first frame and pauses; frame 0 is repainted on the next draw once
		// decoding is done.
		this.index = 0;
		this.invalidate();
	}
	
	public void playPause() {
		if ( !this.playFlag ) {
			play();
		} else {
			pause();
		}
	}
}
