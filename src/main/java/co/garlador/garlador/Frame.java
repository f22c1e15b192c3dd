package co.garlador.garlador;

/**
 * A reusable decode target: the size of the last decoded frame (and, with the native library, its pixels).
 */
class Frame {
    int width;
    int height;

    Frame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void release() {
        // Frees the pixels the backend holds for this frame.
        JNI.getBackend().freeFrame(this);
    }
}
