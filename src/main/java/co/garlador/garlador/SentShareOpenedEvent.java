package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Notification that a share sent by this user has been opened by another user.
 */
final public class SentShareOpenedEvent extends NotificationEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Whether the open happened in the first session.
     */
    private final boolean isFirstSession;

    /**
     * The user ID of the user who opened the share.
     */
    private final String receiverUserId;

    /**
     * The date of this event.
     */
    private final Date date;

    /**
     * The share the open of which triggered this event.
     */
    private final Share share;

    /**
     * share may be null, and receiverUserId and date are stored as given. getCreatedAt returns
     * this same Date instance.
     */
    SentShareOpenedEvent(boolean isFirstSession, @NonNull String receiverUserId, @Nullable Share share, @NonNull Date date) {
        super();
        this.isFirstSession = isFirstSession;
        this.receiverUserId = receiverUserId;
        this.share = share;
        this.date = date;
    }

    /**
     * Gets the date of this event.
     * @return The date.
     */
    @Keep
    @NonNull
    @Override
    public Date getCreatedAt() {
        return date;
    }

    /**
     * Gets the user ID of the user who opened the share.
     * @return The user ID of the receiving user
     */
    @Keep
    @NonNull public String getReceiverUserId() {
        return receiverUserId;
    }

    /**
     * @return The share that was opened, which may be null.
     */
    @Keep
    @Nullable public Share getShare() {
        return share;
    }

    /**
     * Indicates whether the open happened in the first session.
     * @return A boolean
     */
    @Keep
    public boolean isFirstSession() {
        return isFirstSession;
    }

    @NonNull
    @Override
    public String toString() {
        // DateFormat holds mutable state, so a new formatter is built per call instead of one
        // being shared.
        DateFormat df = new IsoDateFormat();
        // Locale.ENGLISH keeps the output the same regardless of the device locale. The share is
        // printed via Share.toString.
        return String.format(Locale.ENGLISH,
                "SentShareOpenedEvent(isFirstSession=%s, receiverUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession,
                receiverUserId,
                df.format(date),
                share);
    }
}
