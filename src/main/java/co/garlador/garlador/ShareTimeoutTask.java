package co.garlador.garlador;

/**
 * Runs 10 s after the chooser opened: if no result came for that share by then, the share possibly completed.
 */
class ShareTimeoutTask implements Runnable {
    final AsyncShareTask task;
    private final Share share;

    ShareTimeoutTask(AsyncShareTask task) {
        this.task = task;
        // The share is captured now, so a share started later is not finished by this timeout.
        this.share = task.manager.shareTracker.getCurrentShare();
    }

    @Override
    public void run() {
        // finish is false when a result already ended this share, so the listener hears of it at
        // most once.
        if (share != null && task.manager.shareTracker.finish(share.shareId())) {
            BaseEventListener listener = task.manager.eventListener();
            if (listener != null) {
                listener.sharePossiblyCompleted();
            }
        }
    }
}
