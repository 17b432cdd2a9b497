package com.melmefen.imaginator;

import com.melmefen.imaginator.opengl.Matrix;

/**
 * Describes basic camera parameters.
 */
public class FairyCamera {
    float[] eyePos = {0.0f, 0.0f, 0.0f};
    float[] viewMatrix = new float[16];

    // position
    float cameraX = 0.0f;
    float cameraY = 0.0f;
    float cameraZ = 0.0f;

    // view vector
    float lookX = 0.0f;
    float lookY = 0.0f;
    float lookZ = -1.0f;

    // vertical direction vector
    float upX = 0.0f;
    float upY = 1.0f;
    float upZ = 0.0f;

    /**
     * Calculate view matrix for camera.
     */
    void glPositionCamera () {
        eyePos[0] = cameraX;
        eyePos[1] = cameraY;
        eyePos[2] = cameraZ;

        // fill view matrix
        Matrix.setLookAtM(viewMatrix, 0, cameraX, cameraY, cameraZ,
                lookX, lookY, lookZ, upX, upY, upZ);
    }
}
