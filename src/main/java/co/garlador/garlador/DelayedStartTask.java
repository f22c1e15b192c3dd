package co.garlador.garlador;

/**
 * Start-up work of the sharing manager, run on the share thread 2 s after it is built: fetches the share behaviors,
 * submits the shares the server has not taken yet, uploads the media left in the retry folder, and cleans up.
 */
class DelayedStartTask implements Runnable {
    final SharingManager manager;

    DelayedStartTask(SharingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // The steps run in order on one thread; a RuntimeException in one step skips the steps
        // after it.
        try {
            manager.uploader.fetchShareBehaviors();
            manager.submitUnsubmittedShares();
            manager.retryMediaFiles();
            manager.cleanupIfDue();
        } catch (RuntimeException e) {
            // Caught so that a failure is logged instead of ending the share thread.
            Debugger.logRuntimeException(e);
        }
    }
}
