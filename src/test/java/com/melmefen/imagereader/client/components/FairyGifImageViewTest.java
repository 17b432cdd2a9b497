/*
 * Tests that FairyGifImageView loads a gif stream asynchronously and reports through its ready
 * listener with a dynamic image type. Decoding runs on AsyncTaskCompat.SERIAL_EXECUTOR. The tests
 * draw the view and idle the main looper until the listener fires. The second test blocks that
 * executor so the first decode is still queued when a second gif is set.
 */
package com.melmefen.imagereader.client.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.melmefen.imagereader.utils.AsyncTaskCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FairyGifImageViewTest {

    /**
     * Each listener call adds one entry, so a duplicate callback fails the size check.
     */
    private final List<FairyGifImageView> ready = new ArrayList<FairyGifImageView>();

    private FairyGifImageView gifView() {
        FairyGifImageView view = new FairyGifImageView(RuntimeEnvironment.getApplication());
        view.setLoadAutomatically(true);
        view.setOnAnimatedGifReadyListener(new FairyGifImageView.OnAnimatedGifReadyListener() {
            @Override
            public void onAnimatedGifReady(FairyGifImageView gifView) {
                ready.add(gifView);
            }
        });
        return view;
    }

    /**
     * Each call returns a new stream over the same bytes, so the view may open it more than once.
     */
    private static Callable<InputStream> stream(final byte[] gif) {
        return new Callable<InputStream>() {
            @Override
            public InputStream call() {
                return new ByteArrayInputStream(gif);
            }
        };
    }

    private void drawUntilReady(FairyGifImageView view) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Up to 200 rounds of a draw, 20 ms of main-looper time and a 10 ms real sleep give the
        // background decoder wall-clock time and deliver posted results, about two seconds of real
        // waiting in all.
        for (int i = 0; i < 200 && ready.isEmpty(); i++) {
            view.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(1, ready.size());
        assertSame(view, ready.get(0));
        assertEquals(FairyGifImageView.IMAGE_TYPE_DYNAMIC, view.imageType);
    }

    /** Waits until the gif decoders' executor has run what was queued there before. */
    private static void awaitDecoderExecutor() throws Exception {
        // The executor is serial, so when this empty task completes, everything queued before it
        // has run; get throws TimeoutException after five seconds.
        FutureTask<Void> done = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        AsyncTaskCompat.SERIAL_EXECUTOR.execute(done);
        done.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void aGifStreamDecodesToItsReadyCallback() throws Exception {
        FairyGifImageView view = gifView();
        view.setImageInputStreamAsync(stream(GifDecoderTest.twoFrames(true)));
        drawUntilReady(view);
    }

    @Test
    public void aGifSetWhileTheLastOneWaitsToDecodeIsStillDecoded() throws Exception {
        // The latch blocks the serial executor so the first decode stays queued; the wait is
        // capped at five seconds.
        final CountDownLatch hold = new CountDownLatch(1);
        AsyncTaskCompat.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    hold.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        FairyGifImageView view = gifView();
        view.setImageInputStreamAsync(stream(GifDecoderTest.twoFrames(true)));
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // the first decode waits in the queue while the second gif is set
        view.setImageInputStreamAsync(stream(GifDecoderTest.twoFrames(true)));
        // Releasing the latch lets the queued work run, and awaiting the executor makes sure it
        // finished before the drawing loop, which expects exactly one callback.
        hold.countDown();
        awaitDecoderExecutor();
        drawUntilReady(view);
    }
}
