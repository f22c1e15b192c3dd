package co.garlador.garlador;

class FirstFrameLoader implements Runnable {
    final GifImageView view;

    FirstFrameLoader(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // getAndSet(-1) means only the first run after a start time is set records
        // instrumentation. Later runs see -1 and skip it.
        long instrumentationStartTimeNanos = view.startTimeNanos.getAndSet(-1);
        int width = 0;
        int height = 0;
        try {
            if (instrumentationStartTimeNanos > 0) {
                Debugger.instrumentMediumDefault("preview-first-frame");
                Debugger.setInstrumentationStartTime(instrumentationStartTimeNanos);
            }
            // The handoff happens under frameLock so loadedFrame is consumed exactly once. Clearing
            // it stops the same frame from being advanced again.
            synchronized (view.frameLock) {
                // Advance the first frame to view.displayedFrame.
                view.displayedFrame = view.loadedFrame;
                view.loadedFrame = null;
                if (view.displayedFrame != null) {
                    width = view.displayedFrame.getIntrinsicWidth();
                    height = view.displayedFrame.getIntrinsicHeight();
                }
            }
            // Update the view with the first frame.
            view.advanceFrame();
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            // This also runs after a caught RuntimeException, so width and height may still be 0
            // here.
            if (instrumentationStartTimeNanos > 0) {
                Debugger.recordInt("width", width);
                Debugger.recordInt("height", height);
                Debugger.endCurrentInstrumentation();
            }
        }
    }
}
