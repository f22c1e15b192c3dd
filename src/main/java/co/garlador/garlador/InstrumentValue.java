package co.garlador.garlador;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * A value recorded on an instrumentation that writes itself as "key.name" properties.
 */
interface InstrumentValue {
    /**
     * The properties go into computed, with key as their prefix.
     */
    void writeProperties(@NonNull JsonObject computed, @NonNull String key);

    void appendProperties(@NonNull StringBuilder out, @NonNull String key);
}
