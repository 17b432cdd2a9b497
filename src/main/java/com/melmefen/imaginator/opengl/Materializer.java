package com.melmefen.imaginator.opengl;

import com.melmefen.imaginator.R;

public class Materializer {
	public static final Material createMaterial() {
		Material material = new Material();
		
		material.rawShaderIds = new int[] {
              R.raw.texturedgouraud_vs, // Vertex shader.
              R.raw.texturedgouraud_ps, // Fragment shader.
        };
		// Handler indices, as understood by MyShader.registerShaderHandlers.
		material.materialHandlers = new int[] {
			0,  // aPosition
			1,  // aTextureCoord
			2,  // uMVPMatrix
			3,  // aNormal
			10, // eyePos
			5,  // lightColor
			4,  // lightPos
			6,  // matAmbient
			7,  // matDiffuse
			9,  // matShininess
			8,  // matSpecular
			11  // normalMatrix
		};
		
		material.ns = 96.07843f;
		material.ka = new float[] { 0.5f, 0.5f, 0.0f };
		material.kd = new float[] { 0.64f, 0.64f, 0.64f };
		material.ks = new float[] { 0.5f, 0.5f, 0.5f };
		material.ni = 1.0f;
		material.d = 1.0f;
		
		return material;
	}
}
