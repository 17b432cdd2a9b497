/*
 * Full-screen activity that shows an OpenGL ES 2 surface, whose renderer gets the launching
 * intent's data URI, and routes touches to a motion listener. Call order matters: onCreate builds
 * the surface view, whose constructor creates mRenderer; onResume then creates the motion listener
 * and hands it to the renderer as its zoomer. onPause queues the renderer's cleanUp onto the GL
 * thread before pausing the view.
 */
package com.melmefen.imaginator;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * This class is basic entry point - all images handling will be done here.
 */
public class FairyImaginator extends FragmentActivity implements BackPerformer {
    private static final String TAG = FairyImaginator.class.getSimpleName();
    /**
     * Always false, since anything AND false is false.
     */
    private static final boolean DEBUG = BuildConfig.DEBUG & false;

    ImaginatorMotionListener motionListener;

    private GLSurfaceView mGLView;
    private ImaginatorRenderer mRenderer;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must exist before the surface view is built, because the view's constructor passes it to
        // the renderer.
        handler = new Handler();
        // The view's constructor assigns mRenderer as a side effect, so the renderer exists only
        // after this line.
        mGLView = new ClearGLSurfaceView(this);
        setContentView(mGLView);
        try {
            // Older platforms lack this method and throw NoSuchMethodError, which is caught and
            // ignored.
            mGLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            // method not available on this platform
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cleanUp runs on the GL thread, and it is queued before mGLView.onPause() pauses that
        // thread.
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.cleanUp(FairyImaginator.this);
            }
        });
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
        mRenderer.resume();

        // attach listener of motions
        motionListener = new ImaginatorMotionListener(this,
                new Handler(), mGLView, mRenderer, this);
        // Each resume builds a new listener and replaces the renderer's previous zoomer.
        mRenderer.setZoomer(motionListener);
    }

    @Override
    public void performBack() {
        finish();
    }

    class ClearGLSurfaceView extends GLSurfaceView {

        public ClearGLSurfaceView(Context context) {
            super(context);
            setEGLContextClientVersion(2); // OpenGL ES
            mRenderer = new ImaginatorRenderer(context, getIntent().getData(), this, handler);
            setRenderer(mRenderer);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The listener handles the touch first; the default GLSurfaceView handling runs only
            // when the listener returns false.
            return (motionListener.onTouchEvent(event) || super.onTouchEvent(event));
        }
    }
}
