/*
 * A no-op bridge in which every method does nothing or returns a fixed value. Results are -1,
 * readFrame and getCpuFlags return null, and getSize returns a zeroed two-element array.
 * JniNativeBridge overrides each method with a native call.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

class NativeBridge {
    int saveFrame(@NonNull ByteBuffer buffer, @NonNull String name, int id, boolean flip, NativeFlag flag) {
        return -1;
    }
    long persistGif() {
        return -1;
    }
    long writeFrameToDisk(String sideName, int id, NativeFlag flag, boolean flip) {
        return -1;
    }
    @Nullable
    Frame readFrame(@NonNull String path, @NonNull Frame reusedFrame) {
        // Always null; reusedFrame is left untouched.
        return null;

    }
    void freeFrame(@NonNull Frame frame) {
    }
    void setRenderThreadInitMethod(Object object, String methodName) {
    }
    void setDebug(boolean debug) {
    }
    void analyzeGifFrame(byte[] frameData) {
    }
    void addGifFrame(byte[] frameData, int index) {
    }
    void initializeScreenCapture(double d) {
    }
    void initCapture(double fps, String hiLevel) {
    }
    void setUnscaledDimensions(int width, int height) {
    }
    void initializeGif(int width, int height, String fileName, int highLevel) {
    }
    void signalCaptureSemaphore() {
    }
    void notifyRenderComplete() {
    }

    @Nullable
    String getCpuFlags() {
        return null;
    }
    void initBackgroundCaptureThread() {
    }
    void resetCaptureBuffers() {
    }
    @NonNull
    int[] getSize() {
        // A new zeroed array of length 2 on every call.
        return new int[2];
    }
    void initRenderThread() {
    }
}
