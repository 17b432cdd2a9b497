/*
 * Derives a tilt angle about the x-axis for a picture that has been zoomed or panned past the
 * screen edges. The single static method unprojects the midpoint of each screen edge twice: once
 * through the camera view alone and once through the instance's model-view. It compares the first
 * set with the requested translation and the second with the bitmap size. It then writes an angle
 * triple into the caller's array, with only the first entry ever nonzero, and returns that same
 * array.
 */
package com.melmefen.imaginator;

import android.opengl.GLU;

/**
 * Computes some fine effects for nice image visualization.
 */
public class FairyFunnyEffects {
    private static final String TAG = FairyFunnyEffects.class.getSimpleName();
    private static final boolean DEBUG = BuildConfig.DEBUG & false;

    /**
     * Computes rotation needed when you try to zoom out, zoom in, or move out of screen.
     *
     * @param angles    where to put calculated delta angles
     * @param pic       picture we are currently working with
     * @param instance  positioned picture
     * @param fairyProj calculates look
     * @param fairyCam  viewer camera
     * @param obj       temporary output storage for calculated values
     * @param scale     abstract zoom value
     * @param translateX translation along x-axis
     * @param translateY translation along y-axis
     */
    public static float[] rotateXOnBorder(float[] angles, PictureObject pic, FairyInstance instance,
                                          FairyProjection fairyProj, FairyCamera fairyCam,
                                          float[] obj, float scale,
                                          float translateX, float translateY) {
        float bmpAspect = pic.bmpWidth / pic.bmpHeight;
        // Window depth of a point at distance 1 from the eye under the standard perspective depth
        // mapping, so every unprojection below lands on that plane; it is 0 when the near plane is
        // 1.
        float depth = (1.0f / fairyProj.frustumPlaneNear - 1.0f / 1.0f) / (1.0f / fairyProj.frustumPlaneNear - 1.0f / fairyProj.frustumPlaneFar);
        float LEFT_BOUND = 0;
        float CENTER = fairyProj.width / 2.0f;
        float RIGHT_BOUND = fairyProj.width;
        float TOP_BOUND = 0;
        float MIDDLE = fairyProj.height / 2.0f;
        float BOTTOM_BOUND = fairyProj.height;
        float BOTTOM_BOUND_MOD;
        float TOP_BOUND_MOD;
        float RIGHT_BOUND_MOD;
        float LEFT_BOUND_MOD;
        boolean topBoundCorrupted = false;
        boolean bottomBoundCorrupted = false;
        boolean leftBoundCorrupted = false;
        boolean rightBoundCorrupted = false;

        // obj is overwritten by every gluUnProject call, so each result is read right after its
        // own call; only obj[1] is used for the top and bottom edges and only obj[0] for the left
        // and right.
        GLU.gluUnProject(CENTER, TOP_BOUND, depth, fairyCam.viewMatrix, 0,
                fairyProj.projectionMatrix, 0, fairyProj.display, 0, obj, 0);
        // The view-only results become limits for the translation: vertical ones are multiplied by
        // scale, divided by the bitmap aspect and moved one unit, and horizontal ones are moved by
        // scale.
        TOP_BOUND_MOD = (obj[1] * scale / bmpAspect) - 1.0f;
        GLU.gluUnProject(CENTER, TOP_BOUND, depth, instance.getModelViewMatrix(), 0,
                fairyProj.projectionMatrix, 0, fairyProj.display, 0, obj, 0);
        float TOP_BOUND_MVP = obj[1];
        GLU.gluUnProject(CENTER, BOTTOM_BOUND, depth, fairyCam.viewMatrix, 0,
                fairyProj.projectionMatrix, 0, fairyProj.display, 0, obj, 0);
        BOTTOM_BOUND_MOD = (obj[1] * scale / bmpAspect) + 1.0f;
        GLU.gluUnProject(CENTER, BOTTOM_BOUND, depth, instance.getModelViewMatrix(), 0,
                fairyProj.projectionMatrix, 0, fairyProj.display, 0, obj, 0);
        float BOTTOM_BOUND_MVP = obj[1];
        GLU.gluUnProject(LEFT_BOUND, MIDDLE, depth, fairyCam.viewMatrix, 0,
                fairyProj.projectionMatrix, 0, fairyProj.display, 0, obj, 0);
        LEFT_BOUND_MOD = obj[0] + scale;
        GLU.gluUnProject(LEFT_BOUND, MIDDLE, depth, instance.getModelViewMatrix(), 0,
                fairyProj.projectionMatrix, 0, fairyProj.display, 0, obj, 0);
        float LEFT_BOUND_MVP = obj[0];
        GLU.gluUnProject(RIGHT_BOUND, MIDDLE, depth, fairyCam.viewMatrix, 0,
                fairyProj.projectionMatrix, 0, fairyProj.display, 0, obj, 0);
        RIGHT_BOUND_MOD = obj[0] - scale;
        GLU.gluUnProject(RIGHT_BOUND, MIDDLE, depth, instance.getModelViewMatrix(), 0,
                fairyProj.projectionMatrix, 0, fairyProj.display, 0, obj, 0);
        float RIGHT_BOUND_MVP = obj[0];
        // Half the screen span in model units, divided by the bitmap size; for example, edges at
        // -600 and 600 with bmpWidth 400 give 1200 / 2 / 400 = 1.5, which makes widthScreenFit
        // true.
        float shiftWidth = Math.abs(RIGHT_BOUND_MVP - LEFT_BOUND_MVP) / 2.0f / pic.bmpWidth;
        float shiftHeight = Math.abs(TOP_BOUND_MVP - BOTTOM_BOUND_MVP) / 2.0f / pic.bmpHeight;

        // The four flags are set independently, so more than one can be true at once.
        if (TOP_BOUND_MOD < translateY) {
            topBoundCorrupted = true;
        }
        if (BOTTOM_BOUND_MOD > translateY) {
            bottomBoundCorrupted = true;
        }
        if (LEFT_BOUND_MOD < translateX) {
            leftBoundCorrupted = true;
        }
        if (RIGHT_BOUND_MOD > translateX) {
            rightBoundCorrupted = true;
        }

        boolean heightScreenFit = (shiftHeight > 1);
        boolean widthScreenFit = (shiftWidth > 1);

        // Cleared first, so a call that matches no branch returns zeros.
        angles[0] = 0.0f;
        angles[1] = 0.0f;
        angles[2] = 0.0f;

        // Branch order sets priority: fitting in both directions, or a horizontal overrun, keeps
        // every angle at zero before the vertical cases are tried, and top is tested before
        // bottom.
        if (heightScreenFit && widthScreenFit) {
            angles[0] = 0.0f;
            angles[1] = 0.0f;
            angles[2] = 0.0f;
        } else if (!widthScreenFit && leftBoundCorrupted) {
            angles[0] = 0.0f;
            angles[1] = 0.0f;
            angles[2] = 0.0f;
        } else if (!widthScreenFit && rightBoundCorrupted) {
            angles[0] = 0.0f;
            angles[1] = 0.0f;
            angles[2] = 0.0f;
        } else if (!heightScreenFit && topBoundCorrupted) {
            // Overrun as a fraction of the vertical range, times 10, capped at 30, then weighted
            // by (scale - 1) / (scale + 1); for example, TOP 1, BOTTOM -1, translateY 1.5 and
            // scale 3 give 2.5 * 0.5 = 1.25, so the angle is -1.25, and any scale of 1 gives 0.
            angles[0] = -Math.min(30.0f, Math.abs(TOP_BOUND_MOD - translateY)
                    / Math.abs(TOP_BOUND_MOD - BOTTOM_BOUND_MOD) * 10.0f)
                    * (scale - 1.0f) / (1.0f + scale);
            angles[1] = 0.0f;
            angles[2] = 0.0f;
        } else if (!heightScreenFit && bottomBoundCorrupted) {
            angles[0] = Math.min(30.0f, Math.abs(BOTTOM_BOUND_MOD - translateY)
                    / Math.abs(TOP_BOUND_MOD - BOTTOM_BOUND_MOD) * 10.0f)
                    * (scale - 1.0f) / (1.0f + scale);
            angles[1] = 0.0f;
            angles[2] = 0.0f;
        }

        return angles;
    }
}
