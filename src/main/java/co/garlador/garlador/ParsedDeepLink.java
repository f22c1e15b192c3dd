package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A link under the base URL: its path, query and fragment without the _m parameter, and the _m
 * value, which holds the sharer's user ID followed by the share ID.
 */
final class ParsedDeepLink {
    @NonNull
    final String url;
    /**
     * This is nullable, so callers must check it before use; url is always set.
     */
    @Nullable
    final String userId;

    ParsedDeepLink(@NonNull String url, @Nullable String userId) {
        this.url = url;
        this.userId = userId;
    }
}
