package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Passes received shares to manager.refreshShares along with the wrapped callback, instead of
 * calling that callback directly.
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
        manager.refreshShares(shares, callback);
    }
}
