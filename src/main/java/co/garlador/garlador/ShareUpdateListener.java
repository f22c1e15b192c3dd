package co.garlador.garlador;

import java.util.List;

/**
 * Receives the share lists the server returns.
 */
interface ShareUpdateListener {
    /**
     * Shares the server returned for their referral codes.
     */
    void onSharesUpdated(List<Share> shares);

    /**
     * A share the server accepted.
     */
    void onSharesReceived(List<Share> shares);
}
