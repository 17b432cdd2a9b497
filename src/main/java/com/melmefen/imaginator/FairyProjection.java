package com.melmefen.imaginator;

import com.melmefen.imaginator.opengl.Matrix;

/**
 * Perspective projection of the screen: the plane z = -1, where the picture stands, shows x in
 * [-ratio, ratio] and y in [-1, 1], y growing downward as window coordinates do.
 */
public class FairyProjection {
    float[] projectionMatrix = new float[16];

    // the viewport
    int[] display = new int[4];

    float width;
    float height;
    float ratio;

    float frustumPlaneNear = 0.5f;
    float frustumPlaneFar = 10.0f;

    void computeProjection(int width, int height) {
        this.width = width;
        this.height = height;
        ratio = (float) width / height;
        display[0] = 0;
        display[1] = 0;
        display[2] = width;
        display[3] = height;
        Matrix.frustumM(projectionMatrix, 0, -ratio * frustumPlaneNear, ratio * frustumPlaneNear,
                frustumPlaneNear, -frustumPlaneNear, frustumPlaneNear, frustumPlaneFar);
    }
}
