package co.garlador.garlador;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Referral codes: this user's ID, which the server gives, and the codes of shares, an 8-character
 * user ID followed by a share ID.
 */
final class ReferralStore {
    /**
     * This user's ID; ReferralCode reads it for codes made here.
     */
    static final String USER_ID_KEY = "garlador-referral-link";

    private final SharedPreferences preferences;

    ReferralStore(@NonNull SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Splits a code into the sharer's user ID and the share ID, or returns null for null or a code too short to hold
     * a user ID.
     */
    @Nullable
    ReferralCode resolve(@Nullable String code) {
        // Codes shorter than 8 characters cannot hold the sharer's user ID; exactly 8 gives an
        // empty share ID.
        if (code == null || code.length() < 8) {
            return null;
        }
        // Example: "abcdefghXYZ" gives user ID "abcdefgh" and share ID "XYZ".
        return new ReferralCode(code.substring(0, 8), code.substring(8));
    }

    /**
     * A code for a new share of this user, whose user ID is read from the preferences.
     */
    @NonNull
    ReferralCode newCode() {
        // The null user ID leaves ReferralCode to read this user's ID from the preferences under
        // USER_ID_KEY.
        return new ReferralCode(null, UrlUtils.randomString(8));
    }

    void saveUserId(@NonNull String userId) {
        // apply() writes to disk in the background, but reads of these preferences see the new
        // value at once.
        preferences.edit().putString(USER_ID_KEY, userId).apply();
    }

    /**
     * Forgets this user's ID.
     */
    void clear() {
        preferences.edit().remove(USER_ID_KEY).apply();
    }
}
