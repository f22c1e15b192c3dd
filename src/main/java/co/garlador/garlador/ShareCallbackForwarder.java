package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Passes received shares to manager.upsertShares along with the wrapped callback, which saves them
 * and then calls that callback on its own thread.
 */
class ShareCallbackForwarder implements Garlador.ShareCallback {
    final SharingManager manager;
    final Garlador.ShareCallback callback;

    ShareCallbackForwarder(SharingManager manager,
                           Garlador.ShareCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void shares(@NonNull List<Share> shares) {
        manager.upsertShares(shares, callback);
    }
}
