package com.melmefen.imaginator.opengl;

/**
 * android.opengl.Matrix, with the rotate and invert of the imaginator that allocate nothing.
 */
public class Matrix extends android.opengl.Matrix {

    /**
     * Rotates m in place by angle degrees about the axis (x, y, z).
     *
     * @param temp scratch of at least 32 floats
     */
    public static void myRotateM(float[] m, int mOffset, float angle, float x, float y, float z, float[] temp) {
        setRotateM(temp, 0, angle, x, y, z);
        multiplyMM(temp, 16, m, mOffset, temp, 0);
        System.arraycopy(temp, 16, m, mOffset, 16);
    }

    /**
     * Inverts m into mInv. android.opengl.Matrix.invertM allocates nothing, so the three 16-float
     * scratch arrays of the callers are left unused.
     *
     * @return false when m cannot be inverted
     */
    public static boolean myInvertM(float[] mInv, int mInvOffset, float[] m, int mOffset, float[] src,
            float[] tmp, float[] dst) {
        return invertM(mInv, mInvOffset, m, mOffset);
    }
}
