package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * The id of this install, made on first use and kept in the preferences until reset. Requests
 * carry it in the ext field of their Hawk signature.
 */
final class IdStore {
    private static final String KEY = "garlador-install-id";

    private final SharedPreferences preferences;

    IdStore(@NonNull Context context) {
        this.preferences = ServiceRegistry.from(context).getPreferences();
    }

    @NonNull
    synchronized String getId() {
        // Apply updates the in-memory preferences at once, so the next read sees the new id.
        // Synchronized keeps two callers from each making an id.
        String id = preferences.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY, id).apply();
        }
        return id;
    }

    /**
     * Forgets the id, so that the next getId() makes a new one.
     */
    synchronized void reset() {
        // Only the stored value goes, and no new id is made here.
        preferences.edit().remove(KEY).apply();
    }
}
