package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * The events the SDK reports to the app's EventListener.
 */
interface BaseEventListener {
    void linkClicked(@NonNull LinkClickedEvent linkClickedEvent);

    void receivedShareOpened(@NonNull ReceivedShareOpenedEvent receivedShareOpenedEvent);

    void sentShareOpened(@NonNull SentShareOpenedEvent sentShareOpenedEvent);

    /**
     * The three share callbacks take no event object, unlike the open and click callbacks.
     */
    void shareCompleted();

    void shareDismissed();

    void sharePossiblyCompleted();
}
