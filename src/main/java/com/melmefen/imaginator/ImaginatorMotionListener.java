/*
 * Turns touch input into renderer commands for pinch zoom, scrolling, double-tap zoom and a
 * single-tap back action. Every event goes to the scale detector and then to the gesture detector,
 * whose callbacks post work to the GL thread through queueEvent rather than calling the renderer
 * directly. Zoom is kept as an absolute factor built from the value stored at the end of the
 * previous pinch. A tap flag decides whether lifting a finger also re-aligns the view.
 */
package com.melmefen.imaginator;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Listens for motion events and translates them to imaginator actions.
 */
public class ImaginatorMotionListener
        implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener, ImaginatorRenderer.Zoomer {
    private static final String TAG = ImaginatorMotionListener.class.getSimpleName();
    private static final boolean DEBUG = BuildConfig.DEBUG & false;

    ScaleGestureDetector scaleDetector;
    GestureDetector detector;
    /**
     * Latest clamped absolute zoom; the queued runnable reads this field when it runs, not when it
     * was posted.
     */
    float scaleFactor = 1.0f;

    private BackPerformer backPerformer;

    private GLSurfaceView mGLView;
    private ImaginatorRenderer mRenderer;

    /**
     * Zoom reached at the end of the previous pinch, used as the base for the next one.
     */
    private float prevZoomFactor = 1.0f;
    private float prevFocusX = 0.0f;
    private float prevFocusY = 0.0f;

    // set when the current touch ended as a single tap
    private boolean isTapMotion = false;

    float focusX = 0.0f, focusY = 0.0f;
    float scrollX = 0.0f, scrollY = 0.0f;

    public ImaginatorMotionListener(Context context, Handler handler,
                                    GLSurfaceView gLView, ImaginatorRenderer renderer,
                                    BackPerformer backPerformer) {
        this.mGLView = gLView;
        this.mRenderer = renderer;
        detector = new GestureDetector(context, this, handler, false);
        scaleDetector = new ScaleGestureDetector(context, this);
        detector.setOnDoubleTapListener(this);
        this.backPerformer = backPerformer;
    }

    public boolean onTouchEvent(MotionEvent e) {

        // The scale detector sees every event before the gesture detector does.
        scaleDetector.onTouchEvent(e);

        // On lift or cancel the view is re-aligned unless the tap flag is set; cancel clears the
        // flag first, so a cancel always re-aligns. The flag is checked before the gesture
        // detector handles this event.
        if (e.getAction() == MotionEvent.ACTION_CANCEL ||
                e.getAction() == MotionEvent.ACTION_UP) {
            if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                isTapMotion = false;
            }

            if (!isTapMotion) {
                mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.resetViewAlign();
                    }
                });
            }
        }

        return detector.onTouchEvent(e);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Returning true lets the scale gesture proceed to onScale calls.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        // Stores the final zoom so the next pinch continues from it.
        prevZoomFactor = scaleFactor;
        prevFocusX = focusX;
        prevFocusY = focusY;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

        float detectedFactor = scaleGestureDetector.getScaleFactor();

        focusX = scaleGestureDetector.getFocusX();
        focusY = scaleGestureDetector.getFocusY();

        // For example, a base of 2.0 and a detected factor of 1.5 give 3.0, while a base of 40 and
        // a factor of 2 give 80, which is clamped to 50.
        scaleFactor = prevZoomFactor * detectedFactor;
        // Don't let the object get too small or too large.
        scaleFactor = Math.max(0.02f, Math.min(scaleFactor, 50.0f));

        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.zoomTo(scaleFactor, focusX, focusY, 0L);
            }
        });

        // Returning false leaves the event unhandled, so the detector keeps measuring the factor
        // from the start of the gesture; that is why it is multiplied by the stored base rather
        // than the last value.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Returning true on down lets the gesture detector go on to report scrolls and taps for
        // this touch.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, final float distanceX, final float distanceY) {

        // The distances are the movement since the previous scroll callback and are captured as
        // finals by the runnable.
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.scrollBy(distanceX, distanceY);
            }
        });

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Marks the touch as a tap and also queues a re-align.
        isTapMotion = true;
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.resetViewAlign();
            }
        });
        return false;
    }

    @Override
    public void resetZoomParameters(float scale) {
        // Makes the next pinch start from the given scale, with the stored focus reset to the
        // origin.
        prevZoomFactor = scale;
        prevFocusX = 0.0f;
        prevFocusY = 0.0f;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

        // Called only once the detector has ruled out a double tap; it clears the tap flag and
        // triggers the back action if one was given.
        isTapMotion = false;

        if (backPerformer != null) {
            backPerformer.performBack();
        }

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {

        // Coordinates are copied into finals so the runnable on the GL thread does not read the
        // event object.
        final float winX = motionEvent.getX();
        final float winY = motionEvent.getY();

        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.zoomOrBestFit(winX, winY);
            }
        });

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {

        // Lifting the second tap of a double tap clears the tap flag.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            isTapMotion = false;
        }

        return false;
    }
}
