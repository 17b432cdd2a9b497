/*
 * Holds preallocated 16-element float arrays, each a 4x4 matrix, for projection, view,
 * model-view-projection, normals, scale, translation, rotation and scratch results. The arrays are
 * package-visible, so renderer code can write into them directly.
 */
package com.melmefen.imaginator;

/**
 * Basic matrices storage.
 */
public class FairyMatrices {
    float[] normalMatrix = new float[16];
    float[] mMVPMatrix = new float[16];
    float[] mVMatrix = new float[16];
    float[] mProjMatrix = new float[16];

    // used to invert and transpose normal matrix
    float[] invertSrcMatrix = new float[16];
    float[] invertTmpMatrix = new float[16];
    float[] invertDstMatrix = new float[16];
    float[] garbageMatrix = new float[16];

    float[] mScaleMatrix = new float[16];
    float[] mTranslateMatrix = new float[16];
    float[] mInnerTileRotationMatrix = new float[16];
    float[] tempMatrix = new float[16];
}
