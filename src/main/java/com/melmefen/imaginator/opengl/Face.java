/*
 * Stores one triangle's data in fixed-size arrays allocated by the constructor: three floats per
 * position and normal, two per texture coordinate.
 */
package com.melmefen.imaginator.opengl;

/**
 * A triangle with its vertex positions, texture coordinates and normals.
 */
public class Face {
	public float v1[];
	public float v2[];
	public float v3[];
	
	public float vt1[];
	public float vt2[];
	public float vt3[];
	
	public float vn1[];
	public float vn2[];
	public float vn3[];
	
	/**
	 * Starts false at construction; nothing in this class changes it.
	 */
	public boolean alreadyResized;
	
	public Face() {
		v1 = new float[3];
		v2 = new float[3];
		v3 = new float[3];
		vt1 = new float[2];
		vt2 = new float[2];
		vt3 = new float[2];
		vn1 = new float[3];
		vn2 = new float[3];
		vn3 = new float[3];
		alreadyResized = false;
	}
}
