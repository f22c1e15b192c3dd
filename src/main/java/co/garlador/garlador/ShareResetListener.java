package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * Told by the sharing manager when a share flow has ended.
 */
final class ShareResetListener {
    private final Garlador owner;

    ShareResetListener(@NonNull Garlador owner) {
        this.owner = owner;
    }

    /**
     * Only logs; no state of the owner changes.
     */
    void onReset() {
        Debugger.debug("Share ended, sharing from %s can start again", owner.baseUrl);
    }
}
