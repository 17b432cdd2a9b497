package com.melmefen.imaginator;

import com.melmefen.imaginator.opengl.Matrix;

/**
 * Defines instance of a single image.
 */
public class FairyInstance {

    PictureObject pic; // pointer to picture object containing object's data

    // position
    float positionX;
    /**
     * Fields start at zero, so scale stays zero until scaleUniform or a direct assignment, which
     * collapses the model matrix.
     */
    float positionY;
    float positionZ;

    // rotation
    float rotationX;
    float rotationY;
    float rotationZ;

    // scaling
    float scaleX;
    float scaleY;
    float scaleZ;

    // transformed matrices
    private float[] normalMatrix = new float[16];
    private float[] mvpMatrix = new float[16];
    private float[] modelViewMatrix = new float[16];

    // temp matrix only for computation
    private static float[] translateMatrix = new float[16]; // contains position tranformation
    private static float[] rotationMatrix = new float[16]; // contains rotation matrix
    private static float[] scaleMatrix = new float[16]; // scales matrix
    private static float[] rotationScaleMatrix = new float[16]; // contains result of two previous
    private static float[] translateRotationScaleMatrix = new float[16]; // modelMatrix of the object

    private float[] tempRotationMatrix = new float[32];

    // all matrices used for inverse calculation
    private static float[] invertModelViewMatrix = new float[16];
    private static float[] invertSrcMatrix = new float[16];
    private static float[] invertTmpMatrix = new float[16];
    private static float[] invertDstMatrix = new float[16];

    public FairyInstance(PictureObject pic) {
        this.pic = pic;
    }

    void glComputeMatrices(FairyCamera fairyCam, FairyProjection fairyProj) {
        // compute matrix chain
        Matrix.setIdentityM(translateMatrix, 0);
        Matrix.translateM(translateMatrix, 0, positionX, positionY, positionZ);

        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, scaleX, scaleY, scaleZ);

        Matrix.setIdentityM(rotationMatrix, 0);
        // Rotations do not commute, so reordering the X, Y and Z steps changes the resulting
        // orientation.
        Matrix.myRotateM(rotationMatrix, 0, rotationX, 1.0f, 0.0f, 0.0f, tempRotationMatrix);
        Matrix.myRotateM(rotationMatrix, 0, rotationY, 0.0f, 1.0f, 0.0f, tempRotationMatrix);
        Matrix.myRotateM(rotationMatrix, 0, rotationZ, 0.0f, 0.0f, 1.0f, tempRotationMatrix);

        // M = rotate (R) * scale (S)
        Matrix.multiplyMM(rotationScaleMatrix, 0, rotationMatrix, 0, scaleMatrix, 0);
        // M = translate (T) * rotationScaleMatrix (RS)
        Matrix.multiplyMM(translateRotationScaleMatrix, 0, translateMatrix, 0, rotationScaleMatrix, 0);
        // M = view (V) * M (TRS)
        Matrix.multiplyMM(modelViewMatrix, 0, fairyCam.viewMatrix, 0, translateRotationScaleMatrix, 0);
        // M = projection (P) * M (VTRS)
        Matrix.multiplyMM(mvpMatrix, 0, fairyProj.projectionMatrix, 0, modelViewMatrix, 0);

        // now we can get normals transformation
        Matrix.myInvertM(invertModelViewMatrix, 0, modelViewMatrix, 0,
                invertSrcMatrix, invertTmpMatrix, invertDstMatrix);
        Matrix.transposeM(normalMatrix, 0, invertModelViewMatrix, 0);
    }

    /**
     * Returns the internal array, which the next glComputeMatrices overwrites and which is all
     * zeros before the first one.
     */
    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    public float[] getNormalMatrix() { return normalMatrix; }

    public float[] getModelViewMatrix() { return modelViewMatrix; }

    public void scaleUniform(float val) {
        scaleX = val;
        scaleY = val;
        scaleZ = val;
    }
}
