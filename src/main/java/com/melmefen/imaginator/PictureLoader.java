/*
 * Decodes a picture off the GL thread and turns it into a GL texture on the GL thread.
 * requestLoading runs on the GL thread and reads the texture size limit there. It then posts to
 * loadingHandler an async task: decode runs in the background, and onPostExecute queues upload on
 * the GLSurfaceView. The synchronized field loading names the picture in flight. A repeated
 * request for it is ignored, a failed decode clears it, and upload discards a bitmap that is no
 * longer wanted. onGlPause clears loading, so the first request after onGlResume starts over.
 */
package com.melmefen.imaginator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.Log;

import com.melmefen.imaginator.opengl.Material;
import com.melmefen.imaginator.utils.AsyncTaskCompat;

import java.io.InputStream;

/**
 * Loads the picture's texture: decodes it off the GL thread, then uploads it on the GL thread.
 * At most one picture is in flight; nothing is uploaded while GL is paused.
 */
public class PictureLoader {
    private static final String TAG = "PictureLoader";

    /**
     * Used when the GL query gives no positive size.
     */
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;

    private final Handler loadingHandler;

    private PictureObject loading;

    private boolean paused;

    public PictureLoader(Handler loadingHandler) {
        this.loadingHandler = loadingHandler;
    }

    public synchronized void onGlResume() {
        paused = false;
    }

    public synchronized void onGlPause() {
        paused = true;
        loading = null;
    }

    /**
     * Called on the GL thread for every frame until the texture is loaded.
     */
    public void requestLoading(final Context context, final Uri uri, final PictureObject pic,
            final GLSurfaceView glView) {
        synchronized (this) {
            // Because this runs every frame, this check keeps a picture to one decode at a time;
            // while paused, no load starts.
            if (loading == pic || paused) {
                return;
            }
            loading = pic;
        }
        int[] maxSize = new int[1];
        // glGetIntegerv needs the current GL context, so the limit is read here on the GL thread
        // and passed to the background decode.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        final int maxTextureSize = maxSize[0] > 0 ? maxSize[0] : DEFAULT_MAX_TEXTURE_SIZE;
        loadingHandler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncTaskCompat<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return decode(context, uri, pic, maxTextureSize);
                    }

                    @Override
                    protected void onPostExecute(final Bitmap bitmap) {
                        if (bitmap == null) {
                            // Clearing loading lets the next frame's request try the picture
                            // again.
                            forget(pic);
                            return;
                        }
                        // GL calls must run on the GL thread, so the upload is queued on the view
                        // instead of run here.
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                upload(pic, bitmap);
                            }
                        });
                    }
                }.executeOnExecutorCompat(AsyncTaskCompat.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private synchronized void forget(PictureObject pic) {
        if (loading == pic) {
            loading = null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, PictureObject pic, int maxTextureSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // A stream that is not a readable image leaves the sizes non-positive, and the load
            // then fails through onPostExecute.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // Written from the worker thread into the shared PictureObject, replacing the sizes
            // its constructor read.
            pic.bmpWidth = options.outWidth;
            pic.bmpHeight = options.outHeight;
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size until the larger side fits. For a 5000x3000 picture with a
            // 2048 limit: 5000/1 and 5000/2=2500 are too big, 5000/4=1250 fits, so inSampleSize is
            // 4.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxTextureSize) {
                options.inSampleSize *= 2;
            }
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Could not decode " + uri, e);
            return null;
        }
    }

    /**
     * GL thread: makes the texture of the material.
     */
    private void upload(PictureObject pic, Bitmap bitmap) {
        synchronized (this) {
            // Drops the bitmap when GL paused meanwhile or loading no longer names this picture;
            // onGlPause clears loading.
            if (paused || loading != pic) {
                bitmap.recycle();
                return;
            }
            // Cleared before the GL calls; a later requestLoading for this picture is not blocked
            // by it.
            loading = null;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The pixels are copied into the texture, which is why the bitmap can be recycled right
        // after.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        // Every material of the picture gets the same texture id.
        for (Material material : pic.materials) {
            material.glTextureId = textures[0];
            material.textureLoaded = true;
        }
    }
}
