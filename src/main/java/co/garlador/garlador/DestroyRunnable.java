package co.garlador.garlador;

/**
 * Runs on the preview's frame-loader thread, after the work queued before it: frees the frames and ends the thread.
 */
class DestroyRunnable implements Runnable {
    private final GifImageView view;

    DestroyRunnable(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        try {
            view.releaseResources();
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            // This is in finally, so the loader thread ends even when freeing the frames fails.
            view.frameLoaderHandler.getLooper().quit();
        }
    }
}
