package co.garlador.garlador;

import android.graphics.drawable.Drawable;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the main thread: puts the first loaded frame on screen, then lets the loader go on.
 */
class FirstFrameLatchRunnable implements Runnable {
    private final GifImageView view;
    private final CountDownLatch latch;

    FirstFrameLatchRunnable(GifImageView view, CountDownLatch latch) {
        this.view = view;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            Drawable first;
            // loadedFrame is written by the loader thread, so it is read under frameLock.
            synchronized (view.frameLock) {
                first = view.loadedFrame;
            }
            if (first != null) {
                view.setImageDrawable(first);
            }
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            // Counted down in finally, so the waiting loader goes on even when showing the frame
            // fails.
            latch.countDown();
        }
    }
}
