package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Told by the API client of each batch of events it sent.
 */
final class RecordingResetListener implements EventsListener {
    private final Garlador owner;

    RecordingResetListener(@NonNull Garlador owner) {
        this.owner = owner;
    }

    /**
     * Only logs the batch size and owner; the events are not read further or kept.
     */
    @Override
    public void onEventsSent(List<ClientEvent> events) {
        Debugger.debug("Sent %d events for %s", events.size(), owner.baseUrl);
    }
}
