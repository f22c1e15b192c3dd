package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * The way back from the ShotObserver to the SDK instance that owns it.
 */
final class OwnerCallback {
    private final Garlador owner;

    OwnerCallback(@NonNull Garlador owner) {
        this.owner = owner;
    }

    /**
     * Sends an empty batch of events, whose answer carries the notifications and the user ID.
     */
    void poll() {
        // The owner's eventBus is used directly. The list is empty, so only the answer matters.
        owner.eventBus.sendEvents(new ArrayList<ClientEvent>(), true);
    }
}
