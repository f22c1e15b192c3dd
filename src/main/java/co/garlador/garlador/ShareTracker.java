package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Follows the share whose chooser is open until its result (or its timeout) comes, and reports the link between a
 * share token and its share.
 */
class ShareTracker {
    private final RenderController renderController;
    @Nullable
    private Share currentShare;
    /**
     * True from start until the first matching finish; a second finish of the same share returns
     * false.
     */
    private boolean pending;

    ShareTracker(@NonNull RenderController renderController) {
        this.renderController = renderController;
    }

    synchronized void start(@NonNull Share share) {
        currentShare = share;
        pending = true;
    }

    @Nullable
    synchronized Share getCurrentShare() {
        return currentShare;
    }

    /**
     * Ends the wait for a result of the given share.
     *
     * @return whether it was still waiting, that is, no result or timeout ended it before
     */
    synchronized boolean finish(@Nullable String shareId) {
        // A different share's ID, or a finish after the share already ended, leaves the state
        // unchanged.
        if (!pending || currentShare == null || !currentShare.shareId().equals(shareId)) {
            return false;
        }
        pending = false;
        return true;
    }

    /**
     * Not synchronized: it touches no tracked state.
     */
    void track(@NonNull ShareLinks links) {
        renderController.report(links);
    }
}
