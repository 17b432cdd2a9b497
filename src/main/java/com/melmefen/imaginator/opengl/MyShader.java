package com.melmefen.imaginator.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MyShader {
	private String shaderString;
	private int shaderGlId;
	
	/**
	 * Get the GL id of this shader.
	 * @return OpenGL-assigned shader id, returns zero if not initialized.
	 */
	public int getShaderGlId() {
		return shaderGlId;
	}

	public void setShaderGlId(int shaderGlId) {
		this.shaderGlId = shaderGlId;
	}

	/**
	 * Creates a shader from its source.
	 * @param shader Shader script.
	 */
	public MyShader(String shader) {
		setup(shader);
	}

	public MyShader(int rawShaderId, Context context) {
		// Initialize.
		StringBuffer vs = new StringBuffer();
		
		// Read vertex shader.
		try {
			InputStream inputStream = context.getResources().openRawResource(rawShaderId);
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			String read = in.readLine();
			while (read != null) {
				vs.append(read + "\n");
				read = in.readLine();
			}
			in.close();
			// Drops the newline appended after the last line. On an empty resource the length is
			// zero, so this throws; the catch logs it and an empty script is used.
			vs.deleteCharAt(vs.length() - 1);
		} catch (Exception e) {
			Log.d("ERROR-readingShader", "Could not read shader: "
					+ e.getLocalizedMessage());
		}

		// After a read failure this still stores whatever was read so far, possibly nothing.
		setup(vs.toString());
	}

	private void setup(String shader) {
		shaderString = shader;
	}

	/**
	 * Get the full shader script as String.
	 */
	public String getShaderString() {
		return shaderString;
	}

	/**
	 * This method obtains a handler to all the material uniform handlers. It is important that your shader program
	 * has specific handlers, in the final shader, with the same name.
	 * @param programGlId Already assigned GL shader program.
	 * @param pointerHandlersRequired What vars are required for the shaders to work.
	 * @param pointerHandlers Where to store the method result.
	 */
	public final static void registerShaderHandlers(int programGlId, int[] pointerHandlersRequired, int[] pointerHandlers) {
		for (int c=0; c < pointerHandlersRequired.length; c++) {
			// Each required value is both the switch key and the index into pointerHandlers, so
			// pointerHandlers needs at least 12 slots to hold index 11.
			int cHd = pointerHandlersRequired[c];
			// Only slots still zero are looked up, so handles found earlier are kept. A name the
			// program lacks yields -1, which is nonzero, so it is never looked up again.
			if (pointerHandlers[cHd] == 0) {
				// Indices 0, 1 and 3 are vertex attributes; every other index is a uniform.
				switch (cHd) {
				case 0:
					pointerHandlers[cHd] = GLES20.glGetAttribLocation(programGlId, "aPosition");
					break;
				case 1:
					pointerHandlers[cHd] = GLES20.glGetAttribLocation(programGlId, "aTextureCoord");
					break;
				case 3:
					pointerHandlers[cHd] = GLES20.glGetAttribLocation(programGlId, "aNormal");
					break;
				case 2:
					pointerHandlers[cHd] = GLES20.glGetUniformLocation(programGlId, "uMVPMatrix");
					break;
				case 10:
					pointerHandlers[cHd] = GLES20.glGetUniformLocation(programGlId, "eyePos");
					break;
				case 4:
					pointerHandlers[cHd] = GLES20.glGetUniformLocation(programGlId, "lightPos");
					break;
				case 5:
					pointerHandlers[cHd] = GLES20.glGetUniformLocation(programGlId, "lightColor");
					break;
				case 11:
					pointerHandlers[cHd] = GLES20.glGetUniformLocation(programGlId, "normalMatrix");
					break;
				case 6:
					pointerHandlers[cHd] = GLES20.glGetUniformLocation(programGlId, "matAmbient");
					break;
				case 7:
					pointerHandlers[cHd] = GLES20.glGetUniformLocation(programGlId, "matDiffuse");
					break;
				case 8:
					pointerHandlers[cHd] = GLES20.glGetUniformLocation(programGlId, "matSpecular");
					break;
				case 9:
					pointerHandlers[cHd] = GLES20.glGetUniformLocation(programGlId, "matShininess");
					break;
				}
			}
		}
	}
}
