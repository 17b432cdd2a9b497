package com.melmefen.imagereader.client.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FairyGifImageViewTest {

    @Test
    public void aGifStreamDecodesToItsReadyCallback() throws Exception {
        final byte[] gif = GifDecoderTest.twoFrames(true);
        FairyGifImageView view = new FairyGifImageView(RuntimeEnvironment.getApplication());
        final List<FairyGifImageView> ready = new ArrayList<FairyGifImageView>();
        view.setLoadAutomatically(true);
        view.setOnAnimatedGifReadyListener(new FairyGifImageView.OnAnimatedGifReadyListener() {
            @Override
            public void onAnimatedGifReady(FairyGifImageView gifView) {
                ready.add(gifView);
            }
        });
        view.setImageInputStreamAsync(new Callable<InputStream>() {
            @Override
            public InputStream call() {
                return new ByteArrayInputStream(gif);
            }
        });
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200 && ready.isEmpty(); i++) {
            view.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(1, ready.size());
        assertSame(view, ready.get(0));
        assertEquals(FairyGifImageView.IMAGE_TYPE_DYNAMIC, view.imageType);
    }
}
