package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * The getShares filter used when the caller gives none: it accepts every share.
 */
class DefaultShareFilter implements Garlador.ShareFilter {
    final SharingManager manager;

    DefaultShareFilter(SharingManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean accept(@NonNull Share share) {
        // Every share passes, so nothing is filtered out.
        return true;
    }
}
