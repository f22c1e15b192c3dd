/*
 * Supplies the GL setup for drawing into an Android Surface, such as an encoder's input surface.
 * It asks for an 8-bit RGB, ES2-renderable config flagged as recordable and creates a window
 * surface on the chosen config. It uses one 2D texture and a shader pair that samples that texture
 * at the interpolated coordinates. GlFrameRenderer calls these hooks, and onConfigChosen hands the
 * created surface back through setEglSurface.
 */
package co.garlador.garlador;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class EglWindowSurface extends GlFrameRenderer {

    EglWindowSurface(Surface surface) {
        super(surface);
    }

    @Override
    void onConfigChosen(android.opengl.EGLConfig eglConfig) {
        // The list holds only the EGL_NONE terminator, so the window surface is created with
        // default attributes.
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        setEglSurface(EGL14.eglCreateWindowSurface(getEglDisplay(), eglConfig, getSurface(), surfaceAttribs, 0));
        checkEglError("eglCreateWindowSurface");
    }

    @Override
    int[] getConfigAttributes() {
        // Key/value pairs ended by EGL_NONE; EGL_RECORDABLE_ANDROID requests a config whose frames
        // a video encoder can take as input.
        return new int[] {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
    }

    @Override
    int getTextureCount() {
        return 1;
    }

    @Override
    int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    @Override
    String getVertexShaderSource() {
        // Positions pass through untransformed, so vertex data must already be in clip space.
        return  "attribute vec4 vPosition;" +
                "attribute vec2 aTexCoordinate;" +
                "varying vec2 vTexCoordinate;" +
                "void main() {" +
                "  gl_Position = vPosition;" +
                "  vTexCoordinate = aTexCoordinate;" +
                "}";
    }

    @Override
    String getFragmentShaderSource() {
        return  "precision mediump float;" +
                "varying highp vec2 vTexCoordinate;" +
                "uniform sampler2D uTexture;" +
                "void main() {" +
                "  gl_FragColor = texture2D(uTexture, vTexCoordinate);" +
                "}";
    }
}
