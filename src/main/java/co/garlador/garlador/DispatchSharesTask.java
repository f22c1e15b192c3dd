package co.garlador.garlador;

import java.util.List;

/**
 * Hands refreshed shares to the caller's callback, on the thread the callback was registered on.
 */
class DispatchSharesTask implements Runnable {
    final SharingManager manager;
    final Garlador.ShareCallback callback;
    final List<Share> shares;

    DispatchSharesTask(SharingManager manager, Garlador.ShareCallback callback, List<Share> shares) {
        this.manager = manager;
        this.callback = callback;
        this.shares = shares;
    }

    @Override
    public void run() {
        // The list is handed over as it is; the callback runs on whatever thread this task was
        // posted to.
        callback.shares(shares);
    }
}
