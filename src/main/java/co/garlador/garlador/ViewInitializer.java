package co.garlador.garlador;

/**
 * Runs on the preview's frame-loader thread: shows the first frame and loads the second.
 */
class ViewInitializer implements Runnable {
    private final GifImageView view;

    ViewInitializer(GifImageView view) {
        this.view = view;
    }

    /**
     * Runs on the frame-loader thread, off the UI thread.
     */
    @Override
    public void run() {
        view.showFirstFrame();
    }
}
