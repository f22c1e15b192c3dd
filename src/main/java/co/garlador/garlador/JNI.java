/*
 * Loads the native library once in the static initializer and picks a backend: a JniNativeBridge
 * if loading worked, otherwise a plain NativeBridge, with the failure logged through Debugger.
 * getBackend returns whichever was chosen and records native=false on each call made while the
 * fallback is in use. The native_ methods declare the library's entry points, and log forwards
 * text to Debugger.traceMessage.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * Static gateway to the native library. Callers go through getBackend so the SDK keeps running
 * with a NativeBridge when the library cannot be loaded.
 */
class JNI {
    private static NativeBridge backend;

    static {
        // The failure is kept here and logged in finally, once backend has been assigned on either
        // path.
        Throwable exception = null;
        try {
            System.loadLibrary("garlador");
            // JniNativeBridge is only created after loadLibrary succeeds, so its native calls can rely
            // on the library being loaded.
            backend = new JniNativeBridge();
        } catch (Exception | Error e) {
            // Catching Error also covers UnsatisfiedLinkError, which loadLibrary throws when the
            // library cannot be found. As a result, backend is never null once the class is
            // initialised.
            backend = new NativeBridge();
            exception = e;
        } finally {
            if (exception != null) {
                Debugger.logRuntimeException(exception);
            }
        }
    }

    @Keep
    static void log(String log) {
        Debugger.traceMessage(log);
    }

    @NonNull
    static NativeBridge getBackend() {
        // The check runs on every call, so each use of the fallback adds a debug record.
        if (!(backend instanceof JniNativeBridge)) {
            Debugger.recordBoolean("native", false);
        }
        return backend;
    }

    /**
     * These declarations resolve only when the library has loaded. Calling one while the fallback
     * backend is active throws UnsatisfiedLinkError.
     */
    static native String native_getCpuFlags();

    static native boolean native_initialize();

    static native void native_setRenderThreadInitMethod(Object renderThread, String initMethod);

    static native void native_initRenderThread();

    static native void native_setDebug(boolean enable);

    static native long native_writeOpenGLFrameToDisk(String diskPath, int width, int height, boolean flip);

    static native void native_initializeGif(int quality, int height, String directory, int address);

    static native void native_initializeScreenCapture(double scaleFactor);

    static native void native_initCapture(double framerate, String diskDirectory);

    static native void native_initBackgroundCaptureThread();

    static native void native_signalCaptureSemaphore();

    static native void native_analyzeGifFrame(byte[] pixels);

    static native void native_setUnscaledDimensions(int width, int height);

    static native int[] native_getSize();

    static native int native_saveFrameFlip(ByteBuffer byteBuffer, String diskPath, int width, boolean b, int height);

    static native void native_freeFrame(@NonNull Frame frame);

    static native void native_notifyRenderComplete();

    static native void native_addGifFrame(byte[] frame, int delay);

    static native long native_persistGif();

    static native void native_resetCaptureBuffers();

    static native Frame native_readFrame(String diskPath, Frame dst);

}
