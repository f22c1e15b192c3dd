package co.garlador.garlador;

import androidx.annotation.Nullable;

/**
 * The settings of a GarladorConfig. The registry's copy holds those in force since start.
 */
final class Settings {
    /**
     * Volatile so a listener set on one thread is seen by the threads that read it.
     */
    @Nullable
    volatile BaseEventListener eventListener;

    /**
     * Copies the listener reference once; later changes to other are not followed.
     */
    void apply(Settings other) {
        this.eventListener = other.eventListener;
    }

    @Nullable
    BaseEventListener getEventListener() {
        return eventListener;
    }
}
