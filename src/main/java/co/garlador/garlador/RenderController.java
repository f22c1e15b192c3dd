package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.Collections;

/**
 * Sends the share events (VersionReporter) to the API server's /events.
 */
class RenderController {
    private final ApiClient apiClient;

    RenderController(@NonNull ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    void report(@NonNull VersionReporter event) {
        // Each event is sent at once as its own one-element batch, never collected with others.
        apiClient.sendEvents(Collections.<ClientEvent>singletonList(event), false);
    }
}
