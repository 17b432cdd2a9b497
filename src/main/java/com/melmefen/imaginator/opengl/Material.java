/*
 * Groups texture state, shader and program ids and material properties as public fields with no
 * logic.
 */
package com.melmefen.imaginator.opengl;

public class Material {
	public int glTextureId;
	public boolean textureLoaded;
	
	public int[] rawShaderIds;
	public int programId;
	public int[] materialHandlers;
	
	// Material properties.
	public float ns;
	public float[] ka;
	public float[] kd;
	public float[] ks;
	public float ni;
	public float d;
	public int illum;
	
}
