package com.melmefen.imaginator.opengl;

public class Facializer {
	
	/**
	 * Creates a face for a mosaic of rows x columns, and the given position.
	 * The positions start at 0,0; the mosaic spans -1..1 on both axes.
	 * @param row Row of this face.
	 * @param column Column of this face.
	 * @param upper TRUE: if the upper left face, FALSE: the lower one
	 * @param rowMax Number of rows in the mosaic.
	 * @param columnMax Number of columns in the mosaic.
	 */
	public static Face createFace(int row, int column, boolean upper, int rowMax, int columnMax) {
		Face face = null;
		
		float xRes = 2.0f / (float)columnMax;
		float yRes = 2.0f / (float)rowMax;
		float originX = -1.0f + ((float)column * xRes);
		float originY = -1.0f + ((float)row * yRes);
		float ratioMosaicSize = 1.0f;
		float u = 1.0f / ratioMosaicSize;
		float v = 1.0f / ratioMosaicSize;
		float originU = 0.0f;
		float originV = 0.0f;
		
		if (upper) {
			face = new Face();
			
			face.v1[0] = originX;
			face.v1[1] = originY + yRes;
			face.v1[2] = 0.0f;
			
			face.v2[0] = originX;
			face.v2[1] = originY;
			face.v2[2] = 0.0f;
			
			face.v3[0] = originX + xRes;
			face.v3[1] = originY + yRes;
			face.v3[2] = 0.0f;
			
			face.vn1[0] = 0.0f;
			face.vn1[1] = 0.0f;
			face.vn1[2] = 1.0f;
			face.vn2[0] = 0.0f;
			face.vn2[1] = 0.0f;
			face.vn2[2] = 1.0f;
			face.vn3[0] = 0.0f;
			face.vn3[1] = 0.0f;
			face.vn3[2] = 1.0f;
			
			face.vt1[0] = 0.0f;
			face.vt1[1] = 1.0f;
			face.vt2[0] = 0.0f;
			face.vt2[1] = 0.0f;
			face.vt3[0] = 1.0f;
			face.vt3[1] = 1.0f;
			
			face.vt1[0] = originU;
			face.vt1[1] = originV + v;
			face.vt2[0] = originU;
			face.vt2[1] = originV;
			face.vt3[0] = originU + u;
			face.vt3[1] = originV + v;
			
			face.alreadyResized = false;
		} else {
			face = new Face();
			
			face.v1[0] = originX;
			face.v1[1] = originY;
			face.v1[2] = 0.0f;
			
			face.v2[0] = originX + xRes;
			face.v2[1] = originY;
			face.v2[2] = 0.0f;
			
			face.v3[0] = originX + xRes;
			face.v3[1] = originY + yRes;
			face.v3[2] = 0.0f;
			
			face.vn1[0] = 0.0f;
			face.vn1[1] = 0.0f;
			face.vn1[2] = 1.0f;
			face.vn2[0] = 0.0f;
			face.vn2[1] = 0.0f;
			face.vn2[2] = 1.0f;
			face.vn3[0] = 0.0f;
			face.vn3[1] = 0.0f;
			face.vn3[2] = 1.0f;
			
			face.vt1[0] = originU;
			face.vt1[1] = originV;
			face.vt2[0] = originU + u;
			face.vt2[1] = originV;
			face.vt3[0] = originU + u;
			face.vt3[1] = originV + v;
			
			face.alreadyResized = false;
		}
		
		return face;
	}
}
