/*
 * Builds the GL vertex and index buffers for a picture drawn as two triangle faces with one
 * material, and keeps the ids of its GL buffers. The constructor reads only the picture's bounds
 * to get bmpWidth and bmpHeight. The vertex buffer is built lazily on first request: each face's x
 * and y are scaled by those sizes, and each vertex is stored as an interleaved record. The index
 * buffer simply numbers the vertices in order. The stride and offset getters describe that
 * interleaving to the renderer.
 */
package com.melmefen.imaginator;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.melmefen.imaginator.opengl.Face;
import com.melmefen.imaginator.opengl.Facializer;
import com.melmefen.imaginator.opengl.Material;
import com.melmefen.imaginator.opengl.Materializer;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture as one textured quad: its material, its geometry and the GL buffers that hold it.
 * The quad spans -bmpWidth..bmpWidth and -bmpHeight..bmpHeight.
 */
public class PictureObject {

    // vertex layout: position (3 floats), normal (3), texture coordinates (2)
    private static final int FLOAT_BYTES = 4;
    /**
     * 8 floats of 4 bytes make a 32-byte stride, with the normal at byte 12 and the uv at byte 24.
     */
    private static final int VERTEX_FLOATS = 8;

    List<Material> materials = new ArrayList<Material>();

    Uri uri;

    // picture size in pixels, known before the texture is loaded
    float bmpWidth = 1;
    /**
     * With the default of 1, the face coordinates stay unscaled when the bounds can't be read;
     * PictureLoader.decode later writes the sizes it reads.
     */
    float bmpHeight = 1;

    private Face[] faces;

    private int vboId = -1;
    private int iboId = -1;

    private FloatBuffer mTriangleVertices;
    private ShortBuffer mIndexBuffer;

    public PictureObject(Context context, Uri uri) {
        this.uri = uri;
        materials.add(Materializer.createMaterial());
        faces = new Face[] { Facializer.createFace(0, 0, true, 1, 1), Facializer.createFace(0, 0, false, 1, 1) };
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed read leaves outWidth and outHeight non-positive, so the default of 1 is kept.
        if (options.outWidth > 0 && options.outHeight > 0) {
            bmpWidth = options.outWidth;
            bmpHeight = options.outHeight;
        }
    }

    public int getVboId() {
        return vboId;
    }

    public int getIboId() {
        return iboId;
    }

    public void setVboIndexes(int[] ids) {
        vboId = ids[0];
        iboId = ids[1];
    }

    public FloatBuffer getMTriangleVertices() {
        if (mTriangleVertices == null) {
            // faces.length * 3 vertices of 8 floats each: the 2 faces give 6 * 8 * 4 = 192 bytes.
            mTriangleVertices = ByteBuffer.allocateDirect(faces.length * 3 * VERTEX_FLOATS * FLOAT_BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            for (Face face : faces) {
                // The vertex arrays are scaled in place, so this flag keeps the scaling to once
                // per face even if the buffer is rebuilt after setmTriangleVertices(null).
                if (!face.alreadyResized) {
                    float[][] vertices = { face.v1, face.v2, face.v3 };
                    for (float[] v : vertices) {
                        // Uses the sizes known at the first call; sizes written later by
                        // PictureLoader reach the geometry only if the buffer is built again.
                        v[0] *= bmpWidth;
                        v[1] *= bmpHeight;
                    }
                    face.alreadyResized = true;
                }
                putVertex(face.v1, face.vn1, face.vt1);
                putVertex(face.v2, face.vn2, face.vt2);
                putVertex(face.v3, face.vn3, face.vt3);
            }
            // Rewinds the buffer so GL reads it from the first vertex.
            mTriangleVertices.position(0);
        }
        return mTriangleVertices;
    }

    private void putVertex(float[] position, float[] normal, float[] uv) {
        mTriangleVertices.put(position).put(normal).put(uv);
    }

    public void setmTriangleVertices(FloatBuffer triangleVertices) {
        mTriangleVertices = triangleVertices;
    }

    public ShortBuffer getmIndexBuffer() {
        if (mIndexBuffer == null) {
            mIndexBuffer = ByteBuffer.allocateDirect(faces.length * 3 * 2).order(ByteOrder.nativeOrder())
                    .asShortBuffer();
            // Gives indices 0 to 5 for the two faces: one index per vertex, with no vertex shared
            // between the triangles.
            for (short i = 0; i < faces.length * 3; i++) {
                mIndexBuffer.put(i);
            }
            mIndexBuffer.position(0);
        }
        return mIndexBuffer;
    }

    public void setmIndexBuffer(ShortBuffer indexBuffer) {
        mIndexBuffer = indexBuffer;
    }

    public int getTriangleVerticesDataStrideBytes() {
        return VERTEX_FLOATS * FLOAT_BYTES;
    }

    public int getVerticesDataOffset() {
        return 0;
    }

    public int getNormalDataOffset() {
        return 3 * FLOAT_BYTES;
    }

    public int getUVDataOffset() {
        return 6 * FLOAT_BYTES;
    }

    /**
     * @return the number of indices of the material (the only one holds the whole quad)
     */
    public int getIndiceLength(int materialId) {
        return faces.length * 3;
    }

    /**
     * @return the byte offset of the material's indices in the index buffer
     */
    public int getIndiceOffset(int materialId) {
        return 0;
    }

    /**
     * Forgets the GL objects, which the renderer has deleted, so that they are made again on resume.
     */
    public void cleanUp() {
        // -1 is the value the ids have before any GL buffer is made, as at construction.
        vboId = -1;
        iboId = -1;
        for (Material material : materials) {
            // The program and texture ids are set to 0 and textureLoaded to false, so none of them
            // still names an object of the old GL context.
            material.programId = 0;
            material.textureLoaded = false;
            material.glTextureId = 0;
        }
    }
}
