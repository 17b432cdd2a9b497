package com.melmefen.imaginator.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;

/**
 * Compiles the raw shaders of the materials once per GL context and links them into programs.
 */
public class MyShaderRepository {
	private static final String TAG = "MyShaderRepository";

	private final Context context;

	private final SparseArray<MyShader> shaders = new SparseArray<MyShader>();

	public MyShaderRepository(Context context) {
		this.context = context;
	}

	/**
	 * The GL context is gone: every shader compiles again on its next use.
	 */
	public void markAllShaderCodeAsDirty() {
		for (int i = 0; i < shaders.size(); i++) {
			shaders.valueAt(i).setShaderGlId(0);
		}
	}

	/**
	 * Links the material's vertex and fragment shaders into its program.
	 *
	 * @return the program id, also set on the material; 0 on failure
	 */
	public int createProgram(Material material) {
		int vertexShader = compile(material.rawShaderIds[0], GLES20.GL_VERTEX_SHADER);
		int fragmentShader = compile(material.rawShaderIds[1], GLES20.GL_FRAGMENT_SHADER);
		if (vertexShader == 0 || fragmentShader == 0) {
			return 0;
		}
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		material.programId = program;
		return program;
	}

	private int compile(int rawShaderId, int type) {
		MyShader shader = shaders.get(rawShaderId);
		if (shader == null) {
			shader = new MyShader(rawShaderId, context);
			shaders.put(rawShaderId, shader);
		}
		if (shader.getShaderGlId() == 0) {
			int id = GLES20.glCreateShader(type);
			GLES20.glShaderSource(id, shader.getShaderString());
			GLES20.glCompileShader(id);
			int[] status = new int[1];
			GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0);
			if (status[0] == 0) {
				Log.e(TAG, "Could not compile shader " + rawShaderId + ": " + GLES20.glGetShaderInfoLog(id));
				GLES20.glDeleteShader(id);
				return 0;
			}
			shader.setShaderGlId(id);
		}
		return shader.getShaderGlId();
	}
}
