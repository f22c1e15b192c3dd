package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Helper for rendering a frame, either into a GLSurfaceView, a TextureView, or an encoder surface.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class GlFrameRenderer {
    /**
     * Two triangles, 0-1-2 and 0-2-3, cover the quad with 6 indices into vertices.
     */
    private final static short[] drawOrder = {0, 1, 2, 0, 2, 3};
    /**
     * Each vertex has 3 floats, so the stride used in drawFrame is 3 * 4 = 12 bytes.
     */
    private final static float[] vertices = {
            -1, 1, 0,   // 0: left, top
            -1, -1, 0,   // 1: left, bottom
            1, -1, 0,   // 2: right, bottom
            1, 1, 0   // 3: right, top
    };
    /**
     * These pairs match the vertex order. The top vertices take t = 0, which holds the bitmap's
     * first (top) row after texImage2D, so the image is not flipped.
     */
    private final static float[] textureCoords = {
                    0, 0, // left, top
                    0, 1, // left, bottom
                    1, 1, // right, bottom
                    1, 0  //right, top
            };
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface surface;
    private int[] textures; // Texture names.
    private int program;
    private FloatBuffer textureCoordBuffer;
    private FloatBuffer vertexBuffer;
    private ShortBuffer drawOrderBuffer;
    private int positionHandle;
    private int textureHandle;
    private int textureCoordinateHandle;

    /**
     * Will own {@code surface}, as in be responsible for calling {@code surface.release()} when
     * {@link #release()} is called.
     *
     * @param surface The surface this renders to.
     */
    GlFrameRenderer(Surface surface) {
        // With a null surface nothing is initialized, and all EGL fields keep their EGL_NO_*
        // defaults.
        if (surface == null) {
            return;
        }
        this.surface = surface;
        init();
    }

    /**
     * Convenience function for rendering a bitmap.
     *
     * @param bitmap  The bitmap.
     * @param timestamp The timestamp to set on the egl surface.
     * @param stMatrixHandle The uniform handle that stMatrix will go into.
     * @param stMatrix The matrix used to transform the texture.
     * @return True if successful.
     */
    private boolean drawFrame(Bitmap bitmap,
                              long timestamp,
                              int stMatrixHandle,
                              float[] stMatrix) {
        // Draw onto the surface.
        GLES20.glUseProgram(getProgram());
        checkGlError("draw - glUseProgram");

        // Load the bitmap into the frame texture first.
        if (bitmap != null) {
            loadTexture(bitmap, true);
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        checkGlError("Draw bitmap - glClear");

        // Set up parameters.
        GLES20.glEnableVertexAttribArray(getPositionHandle());
        checkGlError("Draw bitmap - glEnableVertexAttribArray - positionHandle");
        GLES20.glVertexAttribPointer(getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, getVertexBuffer());
        checkGlError("glVertexAttribPointer - positionHandle");
        GLES20.glEnableVertexAttribArray(getTextureCoordinateHandle());
        checkGlError("glEnableVertexAttribArray - textureCoordinateHandle");
        GLES20.glVertexAttribPointer(getTextureCoordinateHandle(), 2, GLES20.GL_FLOAT, false, 0, getTextureCoordBuffer());
        checkGlError("glVertexAttribPointer - textureCoordinateHandle");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");
        // Sampler uniform 0 refers to texture unit GL_TEXTURE0, activated just above.
        GLES20.glUniform1i(getTextureHandle(), 0);
        checkGlError("glUniform1i");

        // drawBitmap passes -1 and null, so the matrix uniform is only set by callers that supply
        // both.
        if (stMatrixHandle != -1 && stMatrix != null) {
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
            checkGlError("glUniformMatrix4fv - stMatrix");
        }

        boolean success = drawTexture(timestamp);

        // Attribute arrays are enabled on every draw and disabled again afterwards, so each draw
        // starts from the same state.
        GLES20.glDisableVertexAttribArray(getPositionHandle());
        checkGlError("glDisableVertexAttribArray - positionHandle");
        GLES20.glDisableVertexAttribArray(getTextureCoordinateHandle());
        checkGlError("glDisableVertexAttribArray - textureCoordinateHandle");

        return success;
    }

    /**
     * Helper that checks for and logs OpenGL ES errors. While default these checks are disabled, if
     * overall logging is enabled the GLES error state will be checked and logged.
     */
    static void checkGlError(String op) {
        if (!Debugger.isEnabled())
            return;
        // glGetError returns and clears one error flag per call, so a single check may not report
        // every pending error.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Debugger.trace("%s: GLES20 error: 0x%x", op, error);
        }
    }

    private void setupTextures() {
        // With a count below 1 no textures are generated, and textures stays empty.
        if (getTextureCount() < 1) {
            return;
        }
        GLES20.glGenTextures(getTextureCount(), getTextures(), 0);
        checkGlError("Setup textures - glGenTextures");
        for (int i = 0; i < getTextureCount(); i++) {
            GLES20.glBindTexture(getTextureTarget(), getTextures()[i]);
            checkGlError("Setup textures - glBindTexture");
            // GL_NEAREST is not a mipmap filter and the wraps are clamped. OpenGL ES 2.0 needs
            // both for non-power-of-two bitmap textures to be complete.
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST);
            checkGlError("Setup textures - glTexParameterf - 1");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            checkGlError("Setup textures - glTexParameterf - 2");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 3");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 4");
        }
        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");
    }

    private int getPositionHandle() {
        return positionHandle;
    }

    private FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    private int getTextureCoordinateHandle() {
        return textureCoordinateHandle;
    }

    private FloatBuffer getTextureCoordBuffer() {
        return textureCoordBuffer;
    }

    private int getTextureHandle() {
        return textureHandle;
    }

    private void setupEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // The major version goes into version[0] and the minor into version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] attribList = getConfigAttributes();

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // At most one config is returned, because configs holds a single slot.
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
                numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Configure context for OpenGL ES 2.0.
        int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                attrib_list, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("null context");
        }

        // eglSurface is only assigned through setEglSurface, so subclasses must set it here, once
        // the config and context exist.
        onConfigChosen(configs[0]);

        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("surface was null");
        }

        // Make the EGL context and surface current.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    private void setupBuffers() {
        // Setup texture coordinates.
        ByteBuffer bb = ByteBuffer.allocateDirect(textureCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        textureCoordBuffer = bb.asFloatBuffer();
        textureCoordBuffer.put(textureCoords);
        ((Buffer) textureCoordBuffer).position(0);

        // Each float takes 4 bytes.
        bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

        // Each short takes 2 bytes.
        bb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        bb.order(ByteOrder.nativeOrder());
        drawOrderBuffer = bb.asShortBuffer();
        drawOrderBuffer.put(drawOrder);
        ((Buffer) drawOrderBuffer).position(0);
    }

    private void setupProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
                getVertexShaderSource());
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
                getFragmentShaderSource());

        GLES20.glAttachShader(getProgram(), vertexShader);
        checkGlError("Setup buffers - glAttachShader - vertexShader");
        GLES20.glAttachShader(getProgram(), fragmentShader);
        checkGlError("Setup buffers - glAttachShader - fragmentShader");
        GLES20.glLinkProgram(getProgram());
        checkGlError("Setup buffers - glLinkProgram");
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On link failure program becomes 0, and fetchHandles then throws IllegalStateException.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Debugger.debug("Could not link program: \n%s", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Rebinds the EGL context and surface to the calling thread before drawing from it.
     */
    public void makeCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * Fetches handles to variables in the shaders.
     */
    void fetchHandles() {
        if (getProgram() == 0) {
            throw new IllegalStateException("Invalid program, can't get handles");
        }
        // glGetAttribLocation and glGetUniformLocation return -1 when the name is not an active
        // variable in the linked shaders. These names must match the shader sources.
        positionHandle = GLES20.glGetAttribLocation(getProgram(), "vPosition");
        checkGlError("Setup textures - glGetAttribLocation - positionHandle");

        textureHandle = GLES20.glGetUniformLocation(getProgram(), "uTexture");
        checkGlError("Setup textures - glGetAttribLocation - textureHandle");

        textureCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTexCoordinate");
        checkGlError("Setup textures - glGetAttribLocation - textureCoordinateHandle");
    }

    void release() {
        // Surface and context are destroyed before the thread is released and the display
        // terminated. The fields are then reset to EGL_NO_*. The Surface passed in is owned here
        // and released too.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (surface != null) {
            surface.release();
        }
        surface = null;
    }

    Surface getSurface() {
        return surface;
    }

    int[] getTextures() {
        return textures;
    }

    EGLSurface getEglSurface() {
        return eglSurface;
    }

    EGLDisplay getEglDisplay() {
        return eglDisplay;
    }

    /**
     * The target the textures are bound to.
     */
    abstract int getTextureTarget();

    /**
     * Sets up EGL, the shader program, the buffers, the textures and the shader handles.
     */
    void init() {
        // Sized before setupTextures, which generates names into it.
        textures = new int[getTextureCount()];
        // EGL must come first: glCreateProgram and all other GL calls need a current context.
        setupEgl();  // Set up the EGL context.
        program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        setupBuffers();
        setupProgram();
        setupTextures();
        fetchHandles();  // The shaders must be compiled before handles can be fetched.
    }

    int getProgram() {
        return program;
    }

    /**
     * Draw the bitmap onto the surface.
     *
     * @param bitmap The bitmap to be drawn.
     * @param presentationTime The presentation time set on the EGL surface, or -1 to not present.
     * @return Whether rendering was successful or not.
     */
    boolean drawBitmap(Bitmap bitmap,
                              long presentationTime) {
        // With presentationTime -1 the frame is drawn but buffers are not swapped, so nothing is
        // presented.
        return drawFrame(bitmap, presentationTime, -1, null);
    }

    /**
     * Loads a {@link Bitmap} into the appropriate OpenGL ES texture.
     *
     * @param bitmap    The bitmap to be loaded into a texture.
     * @param loadFrame Whether the bitmap should be loaded into the frame texture, or the overlay
     *                  texture.
     */
    void loadTexture(@NonNull Bitmap bitmap, boolean loadFrame) {
        // Index 0 is the frame texture and index 1 the overlay. Passing false needs
        // getTextureCount() of at least 2.
        GLES20.glBindTexture(
                getTextureTarget(),
                textures[loadFrame ? 0 : 1]);
        checkGlError("glBindTexture - frame");
        // texImage2D redefines the texture's storage to the bitmap's size on each call.
        GLUtils.texImage2D(getTextureTarget(), 0, bitmap, 0);
        checkGlError("Draw bitmap - texImage2D");
    }

    /**
     * Draws the frame texture onto the EGL surface and, given a presentation time, swaps buffers.
     */
    private boolean drawTexture(long presentationTime) {
        GLES20.glBindTexture(getTextureTarget(), getTextures()[0]);
        checkGlError("glBindTexture - drawTexture");
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawOrderBuffer);
        checkGlError("glDrawElements");

        boolean success = true;
        // 0 counts as a valid time. The swap is still attempted when setting the timestamp fails,
        // and either failure makes the result false.
        if (presentationTime > -1) {
            if (!EGLExt.eglPresentationTimeANDROID(getEglDisplay(), getEglSurface(), presentationTime)) {
                Debugger.debug("Failed to set timestamp: %d", presentationTime);
                checkEglError("eglPresentationTimeANDROID");
                success = false;
            }
            if (!EGL14.eglSwapBuffers(getEglDisplay(), getEglSurface())) {
                Debugger.traceMessage("Failed to swap buffers");
                checkEglError("eglSwapBuffers");
                success = false;
            }
        }
        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");
        return success;
    }

    /**
     * Helper that checks for and logs EGL errors. While default these checks are disabled, if
     * overall logging is enabled the EGL error state will be checked and logged.
     */
    static void checkEglError(String op) {
        if (!Debugger.isEnabled())
            return;
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            Debugger.trace("%s: EGL error: 0x%x", op, error);
        }
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader");

        GLES20.glShaderSource(shader, source);
        checkGlError("glShaderSource");

        GLES20.glCompileShader(shader);
        checkGlError("glCompileShader");
        // A shader name of 0 means glCreateShader failed.
        if (shader == 0) {
            throw new RuntimeException("Unable to load shader");
        }
        return shader;
    }

    /**
     * Passed to eglChooseConfig, so the list must end with EGL_NONE.
     */
    abstract int[] getConfigAttributes();
    abstract int getTextureCount();
    abstract void onConfigChosen(EGLConfig config);

    void setEglSurface(EGLSurface eglSurface) {
        this.eglSurface = eglSurface;
    }

    abstract String getVertexShaderSource();
    abstract String getFragmentShaderSource();
}
