/*
 * A native implementation of NativeBridge in which each override passes its arguments straight to
 * the matching static method on JNI and returns its result. NativeFlag arguments are turned into
 * their nativeValue int, so a null flag throws NullPointerException before the native call. The
 * constructor calls JNI.native_initialize and throws RuntimeException when it returns false, so an
 * instance exists only once that call succeeds.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

class JniNativeBridge extends NativeBridge {
    @Override
    void initializeGif(int width, int height, String fileName, int highLevel) {
        JNI.native_initializeGif(width, height, fileName, highLevel);
    }

    @Override
    void signalCaptureSemaphore() {
        JNI.native_signalCaptureSemaphore();
    }

    @Override
    void notifyRenderComplete() {
        JNI.native_notifyRenderComplete();
    }

    @Override
    @Nullable
    String getCpuFlags() {
        return JNI.native_getCpuFlags();
    }

    @Override
    void initBackgroundCaptureThread() {
        JNI.native_initBackgroundCaptureThread();
    }

    @Override
    void resetCaptureBuffers() {
        JNI.native_resetCaptureBuffers();
    }

    @NonNull
    @Override
    int[] getSize() {
        return JNI.native_getSize();
    }

    @Override
    void initRenderThread() {
        JNI.native_initRenderThread();
    }

    JniNativeBridge() {
        // Runs once per instance, so creating a second bridge calls native_initialize again.
        if(!JNI.native_initialize()) {
            throw new RuntimeException("Couldn't initialize JNI");
        }
    }

    @Override
    void analyzeGifFrame(byte[] frameData) {
        JNI.native_analyzeGifFrame(frameData);
    }

    @Override
    void addGifFrame(byte[] frameData, int index) {
        JNI.native_addGifFrame(frameData, index);
    }

    @Override
    long persistGif() {
        return JNI.native_persistGif();
    }

    @Override
    int saveFrame(@NonNull ByteBuffer buffer, @NonNull String name, int id, boolean flip, NativeFlag flag) {
        // Passes arguments in the Java order, with flip before the flag value, to
        // native_saveFrameFlip.
        return JNI.native_saveFrameFlip(buffer, name, id, flip, flag.nativeValue);
    }

    @Override
    void setRenderThreadInitMethod(Object object, String methodName) {
        JNI.native_setRenderThreadInitMethod(object, methodName);
    }

    @Override
    void setUnscaledDimensions(int width, int height) {
        JNI.native_setUnscaledDimensions(width, height);
    }

    @Override
    void initializeScreenCapture(double d) {
        JNI.native_initializeScreenCapture(d);
    }

    @Override
    Frame readFrame(@NonNull String path, @NonNull Frame reusedFrame) {
        // Returns whatever the native side gives back for the path, with reusedFrame passed along.
        return JNI.native_readFrame(path, reusedFrame);
    }

    @Override
    void freeFrame(@NonNull Frame frame) {
        JNI.native_freeFrame(frame);
    }

    @Override
    long writeFrameToDisk(String sideName, int id, NativeFlag flag, boolean flip) {
        // The native call takes the flag value before flip, in the same order as this method.
        return JNI.native_writeOpenGLFrameToDisk(sideName, id, flag.nativeValue, flip);
    }

    @Override
    void initCapture(double fps, String hiLevel) {
        JNI.native_initCapture(fps, hiLevel);
    }

    @Override
    void setDebug(boolean debug) {
        JNI.native_setDebug(debug);
    }
}
