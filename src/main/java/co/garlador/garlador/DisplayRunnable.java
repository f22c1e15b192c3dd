package co.garlador.garlador;

/**
 * Runs on the preview's frame-loader thread: decodes the frame the display shows next.
 */
class DisplayRunnable implements Runnable {
    private final GifImageView view;

    DisplayRunnable(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Runs off the main thread, so decoding does not hold up drawing.
        view.loadNextFrame();
    }
}
