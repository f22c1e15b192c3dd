/*
 * Carries the Uri and the optional referral code of a deep link that handleDeepLink accepted.
 * Custom writeObject and readObject methods store the Uri as its string and the referral code as
 * an object, in that order. toString prints both for debugging.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * Event created when a link is handled by {@link Garlador#handleDeepLink(Uri)}.
 */
public final class LinkClickedEvent implements Serializable {
    private static final long serialVersionUID = 1;

    private Uri url;
    private ReferralCode referralCode;

    LinkClickedEvent(@NonNull Uri url, @Nullable ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }

    private void readObject(ObjectInputStream inputStream)
            throws IOException, ClassNotFoundException {
        // android.net.Uri is not Serializable, so it travels as a string and is parsed back here.
        // The order of these reads must match writeObject.
        url = Uri.parse((String) inputStream.readObject());
        referralCode = (ReferralCode) inputStream.readObject();
    }

    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        // url must be non-null here, which the @NonNull constructor parameter expects.
        outputStream.writeObject(url.toString());
        outputStream.writeObject(referralCode);
    }

    /**
     * The referral code of the clicked link, or null.
     */
    @Keep @Nullable
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    /**
     * The url parsed from the clicked link.
     */
    @Keep @NonNull
    public Uri getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // A missing referral code prints as null.
        return String.format(Locale.ENGLISH, "LinkClickedEvent(url=\"%s\", referralCode=%s)", getUrl(), referralCode == null ? null : referralCode.toString(true));
    }
}
