/*
 * Draws a loaded picture as a lit, textured mesh in a GLSurfaceView and animates its zoom and pan
 * toward target values. Calls such as zoomTo, scrollBy, zoomOrBestFit and resetViewAlign only
 * write target fields through animate. onDrawFrame then moves the current zoom and translation
 * linearly toward those targets, feeds them into the instance matrices, and for each material
 * prepares the shader and texture, uploads uniforms, draws that material's index range and
 * unbinds. GL programs, textures and buffers are created lazily while drawing. cleanUpTextures
 * deletes them and blocks drawing until resume clears openGlIsCleaning.
 */
package com.melmefen.imaginator;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.melmefen.imaginator.opengl.Material;
import com.melmefen.imaginator.opengl.MyShader;
import com.melmefen.imaginator.opengl.MyShaderRepository;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ImaginatorRenderer implements GLSurfaceView.Renderer {

	private final static String TAG = "ImaginatorRenderer";
	private static final boolean DEBUG = false;
	private final static float clearColor[] = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
	
	/**
	 * Starts true, so nothing is drawn until resume is called. cleanUpTextures and cleanUp set it
	 * again, and onDrawFrame rechecks it before each material step.
	 */
	boolean openGlIsCleaning = true;

	float lightColor[] = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
	float lightPos[] = new float[] { -0.1f, 0.2f, 0.2f, 0.0f };
	float eyePos[] = new float[] { 0.0f, 0.0f, 0.0f };

	/**
	 * Set by the static probe below. It is true only when GLES20 lacks the glVertexAttribPointer
	 * overload that takes an int buffer offset; renderOneFaceMaterial then sends attribute
	 * pointers and glDrawElements through the GLES20 class in the other package.
	 */
	static boolean shouldUseGLES20Fix = false;
	static {
		/*
		 * We just test if the function we intend to call with reflection is
		 * implemented. If it is not, we fix it and simulate it on the fly
		 * through glVertexAttribPointer.
		 */
		try {
			// getMethod throws NoSuchMethodException when the overload is absent, which is what
			// sets the flag; when the method is found, the flag stays false.
			Method glVertexAttribPointer = GLES20.class.getMethod(
					"glVertexAttribPointer", int.class, int.class, int.class,
					boolean.class, int.class, int.class);
			if (glVertexAttribPointer != null)
				shouldUseGLES20Fix = false;
		} catch (NoSuchMethodException nsme) {
			shouldUseGLES20Fix = true;
		}
	}

	
	/**
	 * Shared by drawing and by the unproject helpers, which read camera.viewMatrix, the projection
	 * matrix and display, and the instance model-view matrix as of the last computed frame.
	 */
	private FairyCamera camera;
	private FairyProjection projection;
	private FairyInstance instance;

	private MyShaderRepository shaderRepository;
	private Context context;
	private PictureObject pic;

	private GLSurfaceView glView;
	private PictureLoader pictureLoader;
	private Zoomer zoomer;

	/**
	 * Callback that receives the zoom whenever the renderer chooses one itself (best fit or
	 * doubling), so a gesture handler can match its own scale to it.
	 */
	public interface Zoomer {
		public void resetZoomParameters(float zoom);
	}

	public void setZoomer(Zoomer zoomer) {
		this.zoomer = zoomer;
	}

	/**
	 * Builds only CPU-side helpers and makes no GL call. appHandlers starts all zero and is filled
	 * when a material's program is first created during drawing.
	 */
	public ImaginatorRenderer(Context mContext, Uri initialUri,
			GLSurfaceView glView, Handler loadingHandler) {
		this.context = mContext;
		this.glView = glView;
		pictureLoader = new PictureLoader(loadingHandler);
		camera = new FairyCamera();
		projection = new FairyProjection();
		pic = new PictureObject(mContext, initialUri);
		instance = new FairyInstance(pic);
		shaderRepository = new MyShaderRepository(mContext);
		appHandlers = new int[APPHANDLERCOUNT];
	}

	/**
	 * Reopens the picture loader for texture requests and lets onDrawFrame draw again.
	 */
	public void resume() {
		openGlIsCleaning = false;
		pictureLoader.onGlResume();
	}

	/**
	 * Releases GL objects held by the picture: textures of materials flagged textureLoaded, then
	 * the index and vertex buffers when their ids are non-negative. GLES20 calls act on the
	 * current context, so this must run on the thread that owns it.
	 */
	public void cleanUpTextures(Context mContext) {
		// while pause, we are not able to load any textures
		pictureLoader.onGlPause();
		// No rendering until textures are gone
		openGlIsCleaning = true;
		shaderRepository.markAllShaderCodeAsDirty();
		// A fresh zeroed array discards the stored attribute and uniform locations; they are
		// registered again when a program is next created.
		appHandlers = new int[APPHANDLERCOUNT];
		int deleteCount = pic.materials.size();
		List<Integer> textureIdsList = new ArrayList<Integer>();
		for (int materialId = 0; materialId < deleteCount; ++materialId) {
			Material thisMaterial = pic.materials.get(materialId);
			if (thisMaterial.textureLoaded) {
				textureIdsList.add(Integer.valueOf(thisMaterial.glTextureId));
			}
		}
		// Reused as the count of loaded textures only; with none loaded, glDeleteTextures is
		// skipped.
		deleteCount = textureIdsList.size();
		if (deleteCount > 0) {
			int glTextureIds[] = new int[deleteCount];
			for (int idx = 0; idx < textureIdsList.size(); ++idx) {
				glTextureIds[idx] = textureIdsList.get(idx).intValue();
			}
			GLES20.glDeleteTextures(deleteCount, glTextureIds, 0);
		}
		if (pic.getIboId() >= 0) {
			int intBuffer[] = new int[1];
			intBuffer[0] = pic.getIboId();
			GLES20.glDeleteBuffers(1, intBuffer, 0);
		}
		if (pic.getVboId() >= 0) {
			int intBuffer[] = new int[1];
			intBuffer[0] = pic.getVboId();
			GLES20.glDeleteBuffers(1, intBuffer, 0);
		}
	}

	/**
	 * GL objects are deleted first, while pic still reports their ids, and only then does pic
	 * release its own data.
	 */
	public void cleanUp(Context mContext) {
		openGlIsCleaning = true;
		cleanUpTextures(mContext);
		pic.cleanUp();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// LEQUAL lets a fragment at equal depth pass. Blending enabled here is disabled again for
		// each material in prepareGLES20MaterialRendering.
		GLES20.glClearDepthf(1.0f);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDepthMask(true);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		// projection.width, height and ratio are set from this call, and the unprojection and
		// best-fit zoom methods depend on them.
		projection.computeProjection(width, height);
	}

	/**
	 * Slots for locations filled by MyShader.registerShaderHandlers. As used below: 0 vertices, 3
	 * normals and 1 UVs as attributes; 2 MVP matrix, 11 normal matrix, 4 light position, 5 light
	 * colour, 10 eye position, 6 to 8 material ka, kd and ks, and 9 ns.
	 */
	private final static int APPHANDLERCOUNT = 13;
	private int appHandlers[];
	private long startRenderTime = SystemClock.uptimeMillis();
	private long finishRenderTime = 0;
	@Override
	public void onDrawFrame(GL10 gl) {
		// desired is about 75 fps
		finishRenderTime = SystemClock.uptimeMillis();
		long durationMs = (finishRenderTime - startRenderTime);
		long DELAY_MS = 1000/75;
		// Frame pacing: DELAY_MS is 1000/75 in integer math, so 13 ms. If 5 ms have passed since
		// the last frame started, the thread sleeps 8 ms. The sleep is skipped when the clock has
		// not advanced.
		if (finishRenderTime > startRenderTime && durationMs < DELAY_MS) {
			try {
				Thread.sleep(DELAY_MS - durationMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		startRenderTime = SystemClock.uptimeMillis();
		// after 2 seconds, sleep as long as no action occurs
		if (animationStart + 2000 < startRenderTime) {
			// Once more than 2000 ms have passed since animationStart, each frame sleeps one
			// second and draws nothing. Only animate moves animationStart, so any zoom, scroll or
			// reset restarts drawing. An interrupt falls through and the frame draws.
			try {
				Thread.sleep(1000);
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (!openGlIsCleaning) {
			// Past the end of the animation the targets are copied in; otherwise factor is the
			// elapsed fraction. Example: zoom origin 1, target 2, duration 400 ms, 100 ms elapsed
			// gives factor 0.25 and zoom 1.25. A zero duration reaches the else branch only at the
			// exact start time, where factor stays 1.
			if (animationStart + animationDuration < startRenderTime) {
				movementComplete = true;
				zoom = zoomTarget;
				translateX = translateXTarget;
				translateY = translateYTarget;
			} else {
				movementComplete = false;
				float factor = 1.0f;
				if (animationDuration > 0) {
					factor = (startRenderTime - animationStart) / (float)animationDuration;
				}
				zoom = zoomOrigin + (zoomTarget - zoomOrigin) * factor;
				translateX = translateXOrigin + (translateXTarget - translateXOrigin) * factor;
				translateY = translateYOrigin + (translateYTarget - translateYOrigin) * factor;
			}

			checkGlError("renderOneItem start");
			float normalizeRatio = 1.0f;
			// Normalize to one bounding box, not 3 wide.
			if (pic.bmpWidth > 4.0f) {
				// A bmpWidth of 1000 gives 0.001, so the mesh is scaled by zoom/1000; widths up to
				// 4 are left unscaled.
				normalizeRatio = 1.0f / pic.bmpWidth;
			}
			instance.scaleUniform(zoom * normalizeRatio);
			instance.positionX = translateX;
			instance.positionY = translateY;
			// move the texture behind the projection plane
			instance.positionZ = -1f;
			// glComputeMatrices must follow the scale, position and rotation writes so that the
			// MVP and normal matrices read by renderOneFaceMaterial reflect this frame.
			camera.glPositionCamera();
			instance.rotationX = getRotateX();
			instance.glComputeMatrices(camera, projection);

			gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

			if (pic != null && pic.materials != null
					&& pic.materials.size() > 0) {
				// openGlIsCleaning is read again before each step, since cleanUpTextures can set
				// it while the loop runs. When prepare returns false, for example while a texture
				// is still loading, the material is neither drawn nor cleaned up.
				for (int materialId = 0; materialId < pic.materials.size(); ++materialId) {
					// Any delay can cause materials to go away
					boolean canBeRendered = false;
					if (!openGlIsCleaning) {
						canBeRendered = prepareGLES20MaterialRendering(materialId);
					}
					if (canBeRendered && !openGlIsCleaning) {
						renderOneFaceMaterial(materialId);
					}
					if (canBeRendered && !openGlIsCleaning) {
						cleanupGLES20MaterialRendering(materialId);
					}
				}
			}
		}
	}
	
	/**
	 * Scratch output for every gluUnProject call, also passed to getRotateX. screenToPosition
	 * returns this same array, so its values are overwritten by the next unprojection.
	 */
	private float [] obj = new float[4];
	
	/**
	 * Takes element 0 of the array returned by FairyFunnyEffects.rotateXOnBorder, which receives
	 * the target zoom but the current translation.
	 */
	private float getRotateX() {
		float [] rotation = new float[3];
		rotation = FairyFunnyEffects.rotateXOnBorder(rotation, pic, instance, projection, camera, obj, zoomTarget, translateX, translateY);
		return rotation[0];
	}
	
	/**
	 * Zooms from the target zoom to innerZoom over timeSpanMs, about the given screen point. With
	 * target zoom 1, innerZoom 2, targets at 0 and the point unprojecting to (0.4, 0.4): x1 = 0.4
	 * - 0.2 = 0.2 and y1 = 0.2, so the new targets are x -0.2 and y 0.2.
	 */
	public void zoomTo(float innerZoom, float centerZoomX, float centerZoomY,
			long timeSpanMs) {
		float srcZoom = this.zoomTarget;
		float screenTranslate[] = screenToPosition(centerZoomX, centerZoomY);
		float x1 = screenTranslate[0] + (-screenTranslate[0] * srcZoom/innerZoom + (1-srcZoom/innerZoom)*(-this.translateXTarget)); 
		float y1 = screenTranslate[1] + (-screenTranslate[1] * srcZoom/innerZoom + (1-srcZoom/innerZoom)*(this.translateYTarget)); 
		animate(innerZoom, this.translateXTarget - x1, this.translateYTarget + y1, timeSpanMs);
	}
	
	public void scrollBy(float scrollTo_x, float scrollTo_y) {
		// Unprojects the screen centre shifted by the scroll distance (x subtracted, y added) to
		// get a world offset. It then jumps there with a zero-length animation, so the next drawn
		// frame takes the target at once.
		float screenTranslate[] = screenToPosition(projection.width/2f - scrollTo_x, projection.height/2f + scrollTo_y);
		this.translateXTarget += screenTranslate[0];
		this.translateYTarget += screenTranslate[1];
		animate(zoomTarget, translateXTarget, translateYTarget, 0);
	}
	
	/**
	 * winZ is the window depth of a point at eye distance 1 under the usual perspective depth
	 * mapping: with near 0.5 and far 10, (2 - 1) / (2 - 0.1) gives about 0.526. The result uses
	 * only the camera view, not the instance transform.
	 */
	public float [] screenToPosition(float winX, float winY) {
		float mNearPlane = projection.frustumPlaneNear;
		float mFarPlane = projection.frustumPlaneFar;
		float depth = (1/mNearPlane) - (1/1f);
		float depthScale = (1/mNearPlane) - (1/mFarPlane);
		float winZ = depth / depthScale;
		GLU.gluUnProject(winX, winY, winZ, camera.viewMatrix, 0, projection.projectionMatrix, 0,
	    		projection.display, 0, obj, 0);
		return obj;
	}
	
	/**
	 * Starts from the values currently drawn, not the previous targets, so an interrupted
	 * animation carries on without a jump. The start time is the start of the last frame, not the
	 * clock at the moment of the call.
	 */
	public void animate(float targetZoom, float targetX, float targetY,
			long timeSpanMs) {
		this.animationStart = startRenderTime;
		this.translateXOrigin = translateX;
		this.translateYOrigin = translateY;
		this.zoomOrigin = zoom;
		this.zoomTarget = targetZoom;
		this.translateXTarget = targetX;
		this.translateYTarget = targetY;
		this.animationDuration = timeSpanMs;
		this.movementComplete = false;
	}

	
	/**
	 * Each screen edge midpoint is unprojected at the unit-distance depth twice. The camera view
	 * gives translation limits built from zoomTarget and the bitmap aspect; the instance
	 * model-view gives the visible span in the mesh's own units.
	 */
	public void resetViewAlign() {
		float srcRatio = pic.bmpWidth / pic.bmpHeight;
		float mNearPlane = projection.frustumPlaneNear;
		float mFarPlane = projection.frustumPlaneFar;
		float depth = (1/mNearPlane) - (1/1f);
		float depthScale = (1/mNearPlane) - (1/mFarPlane);
		float winZ = depth / depthScale;
    	
		float winXScreenCenter = projection.width/2f;
		float winYScreenCenter = projection.height/2f;
		float winXScreenRight = projection.width;
		float winYScreenTop = 0f;
		float winXScreenLeft = 0f;
		float winYScreenBottom = projection.height;
		
		boolean imageNeedsScrollUp = false;
		boolean imageNeedsScrollDown = false;
		boolean imageNeedsScrollLeft = false;
		boolean imageNeedsScrollRight = false;
		
		float glPosTopMax = 0;
		float glPosTopMaxInMVP = 0;
		float glPosBottomMax = 0;
		float glPosBottomMaxInMVP = 0;
		float glPosLeftMax = 0;
		float glPosLeftMaxInMVP = 0;
		float glPosRightMax = 0;
		float glPosRightMaxInMVP = 0;
    	
		GLU.gluUnProject(winXScreenCenter, winYScreenTop, winZ, camera.viewMatrix, 0, projection.projectionMatrix, 0,
	    		projection.display, 0, obj, 0);
		// From the comparisons further down, the top and left values act as upper limits on the
		// target translation, and the bottom and right values as lower limits.
		glPosTopMax = obj[1] * zoomTarget / srcRatio - 1f;
		
		GLU.gluUnProject(winXScreenCenter, winYScreenTop, winZ, instance.getModelViewMatrix(), 0, projection.projectionMatrix, 0,
	    		projection.display, 0, obj, 0);
		glPosTopMaxInMVP = obj[1];
		
		GLU.gluUnProject(winXScreenCenter, winYScreenBottom, winZ, camera.viewMatrix, 0, projection.projectionMatrix, 0,
	    		projection.display, 0, obj, 0);
		glPosBottomMax = obj[1] * zoomTarget / srcRatio + 1f;
		
		// MVP
		GLU.gluUnProject(winXScreenCenter, winYScreenBottom, winZ, instance.getModelViewMatrix(), 0, projection.projectionMatrix, 0,
	    		projection.display, 0, obj, 0);
		glPosBottomMaxInMVP = obj[1];
		
		GLU.gluUnProject(winXScreenLeft, winYScreenCenter, winZ, camera.viewMatrix, 0, projection.projectionMatrix, 0,
	    		projection.display, 0, obj, 0);
		glPosLeftMax = zoomTarget + obj[0];
		
		// MVP
		GLU.gluUnProject(winXScreenLeft, winYScreenCenter, winZ, instance.getModelViewMatrix(), 0, projection.projectionMatrix, 0,
	    		projection.display, 0, obj, 0);
		glPosLeftMaxInMVP = obj[0];
		
		GLU.gluUnProject(winXScreenRight, winYScreenCenter, winZ, camera.viewMatrix, 0, projection.projectionMatrix, 0,
	    		projection.display, 0, obj, 0);
		glPosRightMax = -zoomTarget + obj[0];
		
		// MVP
		GLU.gluUnProject(winXScreenRight, winYScreenCenter, winZ, instance.getModelViewMatrix(), 0, projection.projectionMatrix, 0,
	    		projection.display, 0, obj, 0);
		glPosRightMaxInMVP = obj[0];
		
    	// Half the visible span in model units divided by the bitmap size. Edges at -1500 and 1500
    	// with bmpWidth 1000 give 1.5, which sets imageWiderThanScreen.
    	float image_window_ratio_x = Math.abs(glPosRightMaxInMVP - glPosLeftMaxInMVP) / 2f / pic.bmpWidth;
    	float image_window_ratio_y = Math.abs(glPosTopMaxInMVP - glPosBottomMaxInMVP) / 2f / pic.bmpHeight;
    	
    	if (glPosTopMax < translateYTarget) {
			imageNeedsScrollDown = true;
		}
		if (glPosBottomMax > translateYTarget) {
			imageNeedsScrollUp = true;
		}
		if (glPosLeftMax < translateXTarget) {
			imageNeedsScrollRight = true;
		}
		if (glPosRightMax > translateXTarget) {
			imageNeedsScrollLeft = true;
		}
    	
		boolean imageWiderThanScreen = image_window_ratio_x > 1.0f;
		boolean imageHigherThanScreen = image_window_ratio_y > 1.0f;
		
		// With both ratios above 1, the view returns to best fit. Otherwise each animate call
		// writes the targets, so later calls start from earlier results. An axis whose ratio
		// exceeds 1 is centred at 0, and an axis at or below 1 is clamped to its limit, each over
		// 10 ms.
		if (imageHigherThanScreen && imageWiderThanScreen) {
			resetViewBestFit();
		} else {
			if (imageHigherThanScreen) {
				animate(zoomTarget, translateXTarget, 0f, 10);
			}
			if (imageWiderThanScreen) {
				animate(zoomTarget, 0f, translateYTarget, 10);
			}
			if (!imageWiderThanScreen && imageNeedsScrollRight) {
				// horizontally at the borders
				animate(zoomTarget, glPosLeftMax, translateYTarget, 10);
			}
			if (!imageWiderThanScreen && imageNeedsScrollLeft) {
				// horizontally at the borders
				animate(zoomTarget, glPosRightMax, translateYTarget, 10);
			}
			if (!imageHigherThanScreen && imageNeedsScrollDown) {
				// vertically at the borders
				animate(zoomTarget, translateXTarget, glPosTopMax, 10);
			}
			if (!imageHigherThanScreen && imageNeedsScrollUp) {
				// vertically at the borders
				animate(zoomTarget, translateXTarget, glPosBottomMax, 10);
			}
		}
	
	}
	
	/**
	 * True when the target zoom is within 1% of min(bitmap aspect, screen ratio). A 4000 by 3000
	 * bitmap on a screen with ratio 0.6 gives 0.6, so targets between 0.594 and 0.606 count.
	 */
	public boolean isBestFit() {
		float srcRatio = pic.bmpWidth / pic.bmpHeight;
		float bestfitzoom = 1.0f * Math.min(srcRatio, projection.ratio);
		return zoomTarget > bestfitzoom * 0.99f && zoomTarget < bestfitzoom * 1.01f;
	}
	
	/**
	 * Toggles the view. At best fit, it zooms to twice the target about the given point and tells
	 * the Zoomer the new zoom; at any other zoom, it returns to best fit, which also notifies the
	 * Zoomer.
	 */
	public void zoomOrBestFit(float zoomCenterX, float zoomCenterY) {
		if (isBestFit()) {
			float newZoom = 2*zoomTarget;
			zoomTo(newZoom, zoomCenterX, zoomCenterY, 10);
			if (this.zoomer != null) {
				zoomer.resetZoomParameters(newZoom);
			}
		} else {
			resetViewBestFit();
		}
	}

	/**
	 * Centres the image and sets the target zoom to the same value isBestFit tests against, so
	 * isBestFit returns true right after this call.
	 */
	public void resetViewBestFit() {
		this.translateXTarget = 0.0f;
		this.translateYTarget = 0.0f;

		float srcRatio = pic.bmpWidth / pic.bmpHeight;
		this.zoomTarget = 1.0f * Math.min(srcRatio, projection.ratio);

		if (this.zoomer != null) {
			zoomer.resetZoomParameters(this.zoomTarget);
		}
		
		animate(zoomTarget, translateXTarget, translateYTarget, 10);
	}
	
	/**
	 * Current drawn values, written by onDrawFrame's interpolation. zoom begins at 50, so an
	 * animation started before any frame is drawn moves from that value.
	 */
	float zoom = 50;
	float translateX = 0;
	float translateY = 0;
	
	/**
	 * Written by animate. Interpolation runs from origin to target between animationStart and
	 * animationStart plus animationDuration, in uptime milliseconds.
	 */
	float zoomTarget = 1;
	float translateXTarget = 0;
	float translateYTarget = 0;
	float zoomOrigin = 1;
	float translateXOrigin = 0;
	float translateYOrigin = 0;
	
	long animationStart = 0;
	long animationDuration = 10;
	boolean movementComplete = true;
	
	/**
	 * While the material's texture is not loaded, each call asks the loader for the picture again,
	 * resets to best fit and returns false, so the material is skipped. It returns true once the
	 * loader marks the texture loaded.
	 */
	private boolean loadMaterialTexture(PictureObject pic, Context mContext,
			int materialId) {
		Material thisMaterial = pic.materials.get(materialId);
		if (!thisMaterial.textureLoaded) {
			pictureLoader.requestLoading(context, pic.uri, pic, glView);
			resetViewBestFit();
		}
		return thisMaterial.textureLoaded;
	}

	/**
	 * 
	 * @param materialId
	 * @return true if this material will be rendered
	 */
	private boolean prepareGLES20MaterialRendering(int materialId) {
		boolean shouldBeRendered = true;

		Material thisMaterial = pic.materials.get(materialId);
		// Depth writes on and blending off are set for every material, overriding what
		// onSurfaceCreated enabled.
		GLES20.glDepthMask(true);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDisable(GLES20.GL_BLEND);
		checkGlError("prepareGLES20 material rendering");

		// A program id of 0 or below means no program exists yet. Creating one also registers its
		// locations into appHandlers, which the uniform and attribute calls below rely on.
		if (thisMaterial.programId <= 0) {
			shaderRepository.createProgram(thisMaterial);
			checkGlError("createprogram with material ");
			MyShader.registerShaderHandlers(thisMaterial.programId,
					thisMaterial.materialHandlers, appHandlers);
			checkGlError("registershaderhandlers with material ");
		}
		if (thisMaterial.programId > 0) {
			GLES20.glUseProgram(thisMaterial.programId);
			checkGlError("useprogram with material ");
		}
		// The texture check runs after the program is bound. On false, the program stays bound and
		// no attributes are enabled.
		shouldBeRendered = loadMaterialTexture(pic, context, materialId);

		if (shouldBeRendered) {
			checkGlError("loadtexture with material ");
			// The texture is bound to unit 0 without setting a sampler uniform, which relies on a
			// sampler defaulting to unit 0.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
					thisMaterial.glTextureId);
			GLES20.glEnableVertexAttribArray(appHandlers[0]);
			GLES20.glEnableVertexAttribArray(appHandlers[1]);
			GLES20.glEnableVertexAttribArray(appHandlers[3]);
			checkGlError("enabled vertex attribs with material ");
		}

		return shouldBeRendered;
	}

	private void renderOneFaceMaterial(int materialId) {
		Material thisMaterial = pic.materials.get(materialId);

		checkGlError("binding uniforms before before");
		// Uniforms are uploaded on every draw from the instance matrices and the material's ka,
		// kd, ks and ns. Each upload is followed by checkGlError so a failure names the uniform.
		GLES20.glUniformMatrix4fv(appHandlers[2], 1, false,
				instance.getMvpMatrix(), 0);
		checkGlError("binding uniforms before");
		GLES20.glUniformMatrix4fv(appHandlers[11], 1, false,
				instance.getNormalMatrix(), 0);
		checkGlError("binding uniforms normal");
		GLES20.glUniform4fv(appHandlers[5], 1, lightColor, 0);
		checkGlError("binding uniforms lightcolor");
		GLES20.glUniform4fv(appHandlers[4], 1, lightPos, 0);
		checkGlError("binding uniforms lightpos");
		GLES20.glUniform3fv(appHandlers[10], 1, eyePos, 0);
		checkGlError("binding uniforms eyepos");
		GLES20.glUniform3fv(appHandlers[6], 1, thisMaterial.ka, 0);
		checkGlError("binding uniforms matambient");
		GLES20.glUniform3fv(appHandlers[7], 1, thisMaterial.kd, 0);
		checkGlError("binding uniforms matdiffuse");
		GLES20.glUniform3fv(appHandlers[8], 1, thisMaterial.ks, 0);
		checkGlError("binding uniforms matspecular");
		GLES20.glUniform1f(appHandlers[9], thisMaterial.ns);
		checkGlError("binding uniforms matshininess");
		checkGlError("binding uniforms after");
		// When pic has no vertex buffer id, two buffer names are generated together and handed to
		// pic, which then reports them as its VBO and IBO ids. Sizes are in bytes: 4 per float and
		// 2 per short, so 1200 floats upload 4800 bytes.
		if (pic.getVboId() < 0) {
			int intBuffer[] = new int[2];
			// Generate only 2 new buffers at once for vertices buffer and
			// index buffer
			GLES20.glGenBuffers(2, intBuffer, 0);
			pic.setVboIndexes(intBuffer);
			FloatBuffer vertexBuffer = pic.getMTriangleVertices();
			vertexBuffer.position(0);
			ShortBuffer indexBuffer = pic.getmIndexBuffer();
			indexBuffer.position(0);
			final int size = 4 * vertexBuffer.capacity();
			final int sizeIndex = 2 * indexBuffer.capacity();
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pic.getVboId());
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size, vertexBuffer,
					GLES20.GL_STATIC_DRAW);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, pic.getIboId());
			GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, sizeIndex,
					indexBuffer, GLES20.GL_STATIC_DRAW);
			// To free up some RAM
			pic.setmTriangleVertices(null);
			// From here on, the mesh data exists only in the GL buffers; pic holds neither array.
			pic.setmIndexBuffer(null);
		}

		// Attribute pointers take byte offsets into the bound array buffer, so it is bound first.
		// Vertices, normals and UVs share one interleaved stride.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pic.getVboId());
		checkGlError("rendering GLES200");
		// Both branches make the same calls; the flag only picks the other-package GLES20 class
		// when the platform lacks the offset overloads.
		if (shouldUseGLES20Fix) {
			fix.android.opengl.GLES20.glVertexAttribPointer(appHandlers[0], 3,
					GLES20.GL_FLOAT, false,
					pic.getTriangleVerticesDataStrideBytes(),
					pic.getVerticesDataOffset());
			checkGlError("rendering GLES201");
			fix.android.opengl.GLES20.glVertexAttribPointer(appHandlers[3], 3,
					GLES20.GL_FLOAT, false,
					pic.getTriangleVerticesDataStrideBytes(),
					pic.getNormalDataOffset());
			checkGlError("rendering GLES202");
			fix.android.opengl.GLES20.glVertexAttribPointer(appHandlers[1], 2,
					GLES20.GL_FLOAT, false,
					pic.getTriangleVerticesDataStrideBytes(),
					pic.getUVDataOffset());
			checkGlError("rendering GLES203");
		} else {
			attribPointersGingerbread(appHandlers[0], 3, GLES20.GL_FLOAT,
					false, pic.getTriangleVerticesDataStrideBytes(),
					pic.getVerticesDataOffset());
			attribPointersGingerbread(appHandlers[3], 3, GLES20.GL_FLOAT,
					false, pic.getTriangleVerticesDataStrideBytes(),
					pic.getNormalDataOffset());
			attribPointersGingerbread(appHandlers[1], 2, GLES20.GL_FLOAT,
					false, pic.getTriangleVerticesDataStrideBytes(),
					pic.getUVDataOffset());
		}
		checkGlError("rendering GLES204");
		// Bind the index buffer before drawing the elements
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, pic.getIboId());
		// Each material draws only its own slice of the shared index buffer, as triangles of
		// unsigned 16-bit indices.
		if (shouldUseGLES20Fix) {
			checkGlError("rendering GLES205");
			fix.android.opengl.GLES20.glDrawElements(GLES20.GL_TRIANGLES,
					pic.getIndiceLength(materialId), GLES20.GL_UNSIGNED_SHORT,
					pic.getIndiceOffset(materialId));
			checkGlError("rendering GLES206");
		} else {
			drawElementsGingerbread(GLES20.GL_TRIANGLES,
					pic.getIndiceLength(materialId),
					GLES20.GL_UNSIGNED_SHORT,
					pic.getIndiceOffset(materialId));
		}
	}

	/**
	 * Kept in its own method so the API level 9 offset overload is referenced only here, and
	 * reached only when the probe found it.
	 */
	@TargetApi(9)
	private void attribPointersGingerbread(int indx, int size, int type,
			boolean normalized, int stride, int offset) {
		GLES20.glVertexAttribPointer(indx, size, type, normalized, stride,
				offset);
	}

	@TargetApi(9)
	private void drawElementsGingerbread(int mode, int count, int type,
			int offset) {
		GLES20.glDrawElements(mode, count, type, offset);
	}

	/**
	 * Undoes the attribute enabling and program binding done by prepareGLES20MaterialRendering;
	 * onDrawFrame calls it only when that returned true.
	 */
	private void cleanupGLES20MaterialRendering(int materialId) {
		Material thisMaterial = pic.materials.get(materialId);
		GLES20.glDisableVertexAttribArray(appHandlers[0]);
		GLES20.glDisableVertexAttribArray(appHandlers[1]);
		GLES20.glDisableVertexAttribArray(appHandlers[3]);
		if (thisMaterial.programId > 0) {
			GLES20.glUseProgram(0);
		}
	}

	/**
	 * Any pending GL error is logged and thrown as a RuntimeException out of the GL callback.
	 * glGetError reports one stored flag per call, so an earlier error can surface under a later
	 * label.
	 */
	private static void checkGlError(String op) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

}
