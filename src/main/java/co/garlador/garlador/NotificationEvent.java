package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.Date;

/**
 * An event the API server reports about shares: a sent share or a received share was opened.
 */
public abstract class NotificationEvent {
    @Keep
    @NonNull
    public abstract Date getCreatedAt();
}
