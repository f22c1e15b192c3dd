package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

/**
 * Represents a referral code, which is a combination of a user ID identifying the sharer, and a
 * share ID identifying the share.
 */
public class ReferralCode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String userId;

    private final String shareId;

    /**
     * User IDs shorter than 8 characters are discarded, so resolveUserId falls back to the stored
     * preference. For example, "abc" is dropped.
     */
    ReferralCode(@Nullable String userId, @Nullable String shareId) {
        if (userId == null || userId.length() < 8) {
            this.userId = null;
        } else {
            this.userId = userId;
        }
        this.shareId = shareId;
    }

    @Nullable
    private String resolveUserId() {
        if (userId != null) {
            return userId;
        }
        // This is read on every call, so the resolved user ID can change after construction if the
        // preference changes.
        return ServiceRegistry.get().getPreferences()
                .getString("garlador-referral-link", null);
    }

    boolean hasUserId() {
        return resolveUserId() != null;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || ReferralCode.class != o.getClass()) return false;

        ReferralCode referralCode = (ReferralCode) o;

        // Equality compares the concatenated strings as resolved at call time, so it can depend on
        // the current preference.
        return this.toString().equals(referralCode.toString());
    }

    @Keep
    @NonNull
    public String getShareId() {
        return shareId == null ? "" : shareId;
    }

    /**
     * Gets the user ID, which is used to identify the sharing user.
     * @return The user ID.
     */
    @Keep
    @NonNull
    public String getUserId() {
        // A RuntimeException during the lookup is logged and turned into an empty string, so this
        // never throws.
        try {
            String userId = resolveUserId();
            return userId == null ? "" : userId;
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        }
        return "";
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares the string forms
        return toString().hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Gets a string with the user and share ID included in it.
     * @param readable Set to true if you want a string that is readable when printed in a console.
     * @return The user ID followed by the share ID, or a labelled form of both if readable is true
     */
    @Keep
    @NonNull public String toString(boolean readable) {
        if (readable) {
            return String.format(Locale.ENGLISH, "ReferralCode(userId=\"%s\", shareId=\"%s\")", getUserId(), getShareId());
        }

        // User ID then share ID, with no separator. This is the value Share.buildShareUri puts in
        // the "_m" parameter.
        return getUserId() + getShareId();
    }
}
