/*
 * Tests the FairyImaginator picture viewer. The first test taps a gallery photo in MainActivity
 * until the viewer starts on a cached-files URI, then checks that a long press hands the same URI
 * to any app. The second test builds the viewer on a tall temporary PNG and reaches its renderer,
 * GL view and picture by reflection. It calls the renderer's surface and draw callbacks itself
 * with a GL10 proxy that does nothing. Touches go to the GL view, and awaitGlThread waits until
 * the GL thread has handled them before targets are checked. frame moves the main looper clock 20
 * ms ahead and draws once.
 */
package com.melmefen.imaginator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melmefen.imagereader.AppHost;
import com.melmefen.imagereader.MainActivity;
import com.melmefen.imagereader.MainActivityTest;
import com.melmefen.imagereader.R;
import com.melmefen.imaginator.opengl.Material;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class FairyImaginatorTest {

    /**
     * This is the tolerance for comparing float zoom, translation and matrix values.
     */
    private static final float DELTA = 0.002f;

    @Test
    public void aGalleryPhotoTapOpensItsFileInTheViewer() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = AppHost.launch();
        // Item 6 of the pager holds the gallery photo used here.
        AppHost.pager(activity).moveToItem(6, "test");
        AppHost.settle(300);
        View photo = AppHost.adapter(activity).getFragmentAt(6).getView().findViewById(R.id.galleryPhoto);
        // Clearing the started activities means only those started by the taps below are seen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // a tap opens the viewer once the photo's file is stored
        Intent viewer = null;
        // Tries up to 100 taps, 100 ms apart, because the viewer opens only once the photo's file
        // is stored.
        for (int i = 0; i < 100 && viewer == null; i++) {
            MainActivityTest.tap(photo);
            viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            AppHost.settle(100);
        }
        assertEquals(FairyImaginator.class.getName(), viewer.getComponent().getClassName());
        assertEquals("com.melmefen.imagereader.cachedfiles", viewer.getData().getAuthority());

        photo.performLongClick();
        Intent otherApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, otherApp.getAction());
        // The intent has no component, so any app that views the data may take it.
        assertNull(otherApp.getComponent());
        assertEquals(viewer.getData(), otherApp.getData());
        host.stop();
    }

    private GLSurfaceView glView;
    private ImaginatorRenderer renderer;
    private GL10 gl;

    /** Draws a frame 20 ms after the previous one. */
    private void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        renderer.onDrawFrame(gl);
    }

    /** Waits until the GL thread has run what was queued before. */
    private void awaitGlThread() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // The GL thread runs queued events in order, so this runnable runs after everything queued
        // before it. The wait fails after 5 seconds.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    private void touch(int action, float x, float y, long downTime, long time) throws InterruptedException {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        glView.dispatchTouchEvent(event);
        event.recycle();
        awaitGlThread();
    }

    private void tap(float x, float y, long time) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y, time, time);
        // The up event comes 30 ms after the down event at the same point.
        touch(MotionEvent.ACTION_UP, x, y, time, time + 30);
    }

    /** Draws frames until the picture's texture is loaded. */
    private void drawUntilLoaded(Material material) throws Exception {
        // The texture loads apart from the draw calls, so frames are drawn, with a 10 ms sleep
        // between, for up to 200 tries.
        for (int i = 0; i < 200 && !material.textureLoaded; i++) {
            frame();
            Thread.sleep(10);
        }
        assertTrue(material.textureLoaded);
        frame();
        frame();
    }

    @Test
    public void theViewerFitsPansZoomsSnapsBackAndCloses() throws Exception {
        // a picture three times as tall as wide on a 1080 x 1920 screen
        File picture = File.createTempFile("tall", ".png");
        ImageIO.write(new BufferedImage(300, 900, BufferedImage.TYPE_INT_RGB), "png", picture);
        ActivityController<FairyImaginator> controller = Robolectric.buildActivity(FairyImaginator.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(picture))).setup();
        FairyImaginator activity = controller.get();
        // The renderer, GL view and picture are reached by their field names through reflection.
        renderer = ReflectionHelpers.getField(activity, "mRenderer");
        glView = ReflectionHelpers.getField(activity, "mGLView");
        PictureObject pic = ReflectionHelpers.getField(renderer, "pic");
        Material material = pic.materials.get(0);
        // Every call on this GL10 proxy returns null and does nothing.
        gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });

        // The surface callbacks are called by hand with a 1080 x 1920 screen.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 1080, 1920);
        drawUntilLoaded(material);
        assertTrue(material.programId > 0);
        assertFalse(ImaginatorRenderer.shouldUseGLES20Fix);
        assertEquals(300, pic.bmpWidth, 0);
        assertEquals(900, pic.bmpHeight, 0);
        // The fitted zoom is the picture's width over its height: 300 / 900 = 0.333.
        float bestFit = 300f / 900f;
        assertEquals(bestFit, renderer.zoomTarget, DELTA);

        // a drag up pans the picture with the finger; the release snaps it back
        long time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 540, 960, time, time);
        touch(MotionEvent.ACTION_MOVE, 540, 760, time, time + 50);
        // The screen height spans 2 units, so the 200-pixel drag up becomes -2 * 200 / 1920 =
        // -0.208.
        assertEquals(-2 * 200f / 1920f, renderer.translateYTarget, DELTA);
        frame();
        touch(MotionEvent.ACTION_UP, 540, 760, time, time + 100);
        frame();
        // After the release and one frame, the vertical target is back at 0.
        assertEquals(0, renderer.translateYTarget, DELTA);

        // a double tap zooms twice
        time = SystemClock.uptimeMillis() + 1000;
        tap(540, 960, time);
        tap(540, 960, time + 100);
        // Two taps 100 ms apart count as a double tap and double the zoom to 0.667.
        assertEquals(2 * bestFit, renderer.zoomTarget, DELTA);
        frame();

        // dragged past its edge the tall picture tilts; the release brings its edge to the screen's
        time += 1000;
        touch(MotionEvent.ACTION_DOWN, 540, 60, time, time);
        touch(MotionEvent.ACTION_MOVE, 540, 1860, time, time + 50);
        // The 1800-pixel drag becomes 2 * 1800 / 1920 = 1.875 units.
        assertEquals(2 * 1800f / 1920f, Math.abs(renderer.translateYTarget), DELTA);
        frame();
        FairyInstance instance = ReflectionHelpers.getField(renderer, "instance");
        assertTrue(instance.rotationX != 0);
        // normals turn with the inverse transpose of the model-view matrix, without the projection
        float[] inverse = new float[16];
        float[] normal = new float[16];
        android.opengl.Matrix.invertM(inverse, 0, instance.getModelViewMatrix(), 0);
        android.opengl.Matrix.transposeM(normal, 0, inverse, 0);
        assertArrayEquals(normal, instance.getNormalMatrix(), DELTA);
        touch(MotionEvent.ACTION_UP, 540, 1860, time, time + 100);
        frame();
        // half the picture's height (2) less half the screen's (1)
        assertEquals(1, Math.abs(renderer.translateYTarget), DELTA);

        // a double tap away from the best fit returns to it
        time += 1000;
        tap(540, 960, time);
        tap(540, 960, time + 100);
        // A second double tap returns the zoom to the fitted value and resets the vertical target
        // to 0.
        assertEquals(bestFit, renderer.zoomTarget, DELTA);
        assertEquals(0, renderer.translateYTarget, DELTA);

        // a pinch zooms by its factor from the fitted zoom
        ImaginatorMotionListener motion = activity.motionListener;
        // The shadow scale detector reports a factor of 3 centred on the screen, and onScale is
        // called directly. The zoom becomes 3 * 0.333 = 1.
        shadowOf(motion.scaleDetector).setScaleFactor(3f);
        shadowOf(motion.scaleDetector).setFocusXY(540, 960);
        motion.onScale(motion.scaleDetector);
        awaitGlThread();
        assertEquals(3 * bestFit, renderer.zoomTarget, DELTA);

        // pause frees the GL objects, resume makes them again
        controller.pause();
        awaitGlThread();
        // Pausing sets the cleaning flag, unloads the texture, resets the program id to 0 and sets
        // the VBO id to -1.
        assertTrue(renderer.openGlIsCleaning);
        assertFalse(material.textureLoaded);
        assertEquals(0, material.programId);
        assertEquals(-1, pic.getVboId());
        controller.resume();
        // After resuming, frames are drawn until the texture reloads and a new program exists.
        drawUntilLoaded(material);
        assertTrue(material.programId > 0);

        // a single tap closes the viewer
        time = SystemClock.uptimeMillis();
        tap(540, 960, time);
        // Idling the main looper for a second lets work posted after the tap run before the finish
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        picture.delete();
    }
}
