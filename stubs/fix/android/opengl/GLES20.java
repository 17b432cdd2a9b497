package fix.android.opengl;

/**
 * Stand-in for the fix-GLES20 JNI workaround (int-offset overloads missing on Android 2.2; not served
 * by any registry). It hands on to android.opengl.GLES20, which has had these overloads since API 9.
 */
public class GLES20 {

    public static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride,
            int offset) {
        android.opengl.GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
    }

    public static void glDrawElements(int mode, int count, int type, int offset) {
        android.opengl.GLES20.glDrawElements(mode, count, type, offset);
    }
}
