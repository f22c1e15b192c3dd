package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Follows the links that open the app: those handed to Garlador.handleDeepLink, and those found
 * in the intents of the activities, and records each on the current instrumentation.
 */
final class LinkHandler {
    private final Uri baseUrl;

    LinkHandler(@NonNull Uri baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @param handled whether the link went through handleDeepLink, rather than an activity's intent
     */
    void handle(@Nullable Uri link, boolean handled) {
        // An intent without data reaches here as null, and nothing is recorded.
        if (link == null) {
            return;
        }
        // The link and flag are recorded; baseUrl only appears in the debug message.
        Debugger.recordObject("link", link);
        Debugger.recordBoolean("handled", handled);
        Debugger.debug("Link %s (base %s), handled: %s", link, baseUrl, handled);
    }
}
