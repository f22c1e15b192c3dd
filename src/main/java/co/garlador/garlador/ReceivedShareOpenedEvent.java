package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Notification that this user has opened a share sent by another user.
 */
final public class ReceivedShareOpenedEvent extends NotificationEvent implements Serializable {
    /**
     * Change this when the serialized fields change, or events serialized earlier will fail to
     * read.
     */
    private static final long serialVersionUID = 1L;

    private final boolean isFirstSession;
    private final String senderUserId;
    /**
     * Serializing this event also serializes share, so a non-null share has to be Serializable.
     */
    private final Share share;
    private final Date date;

    ReceivedShareOpenedEvent(boolean isFirstSession, @NonNull String senderUserId, @Nullable Share share, @NonNull Date date) {
        super();
        this.isFirstSession = isFirstSession;
        this.senderUserId = senderUserId;
        this.share = share;
        this.date = date;
    }

    @Keep
    @NonNull
    @Override
    public Date getCreatedAt() {
        return date;
    }

    /**
     * @return The user ID of the user who sent the share.
     */
    @Keep
    @NonNull
    public String getSenderUserId() {
        return senderUserId;
    }

    /**
     * @return The share that was opened, which may be null.
     */
    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    @Keep
    public boolean isFirstSession() {
        return isFirstSession;
    }

    @NonNull
    @Override
    public String toString() {
        // A new format is made per call because SimpleDateFormat is not thread-safe, so no
        // instance is shared.
        DateFormat df = new IsoDateFormat();
        // Locale.ENGLISH keeps the text the same on every device, whatever its language setting.
        return String.format(Locale.ENGLISH,
                "ReceivedShareOpenedEvent(isFirstSession=%s, senderUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession, senderUserId, df.format(date), share);
    }
}
