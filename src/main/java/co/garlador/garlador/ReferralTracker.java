/*
 * Routes link clicks, opened-share notifications and the server's user ID to the app's listeners.
 * dispatch calls the settings' event listener on the caller's thread, while the opened-share
 * callbacks and user ID notifications are posted to the main looper. The user ID is saved through
 * ReferralStore under USER_ID_KEY and read back from the same preferences, which lets setListener
 * replay a known ID and lets onReferralCode skip one already stored.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Hands link clicks and opened-share notifications to the EventListener of the settings, keeps
 * the user ID the server gives and tells the user ID listener of it, on the main thread.
 */
final class ReferralTracker implements ShareListener {
    private final ReferralStore referralStore;
    private final SharedPreferences preferences;
    private final Settings settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private volatile Garlador.OnUserIdReceivedListener listener;

    ReferralTracker(@NonNull ReferralStore referralStore, @NonNull SharedPreferences preferences, @NonNull Settings settings) {
        this.referralStore = referralStore;
        this.preferences = preferences;
        this.settings = settings;
    }

    /**
     * Unlike the opened-share callbacks, this calls the event listener synchronously on the
     * calling thread.
     */
    void dispatch(@NonNull LinkClickedEvent event) {
        Debugger.traceMessage("Link clicked: " + event);
        BaseEventListener eventListener = settings.getEventListener();
        if (eventListener != null) {
            eventListener.linkClicked(event);
        }
    }

    /**
     * Sets the listener, and gives it the user ID at once when it is already known.
     */
    void setListener(@Nullable Garlador.OnUserIdReceivedListener listener) {
        this.listener = listener;
        // Reads the key that ReferralStore writes, so an ID saved in an earlier run reaches a
        // listener set now.
        String userId = preferences.getString(ReferralStore.USER_ID_KEY, null);
        if (userId != null) {
            notifyUserId(userId);
        }
    }

    @Override
    public void onReferralCode(String userId) {
        // Null, or an ID equal to the stored one, returns early, so a repeated server answer
        // neither rewrites the preferences nor notifies again.
        if (userId == null || userId.equals(preferences.getString(ReferralStore.USER_ID_KEY, null))) {
            return;
        }
        referralStore.saveUserId(userId);
        notifyUserId(userId);
    }

    @Override
    public void onSentShareOpened(final SentShareOpenedEvent event) {
        // The listener is read before posting, so the runnable calls the one in force when the
        // event arrived, even if the settings change before it runs.
        final BaseEventListener eventListener = settings.getEventListener();
        if (eventListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.sentShareOpened(event);
                }
            });
        }
    }

    @Override
    public void onReceivedShareOpened(final ReceivedShareOpenedEvent event) {
        final BaseEventListener eventListener = settings.getEventListener();
        if (eventListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.receivedShareOpened(event);
                }
            });
        }
    }

    private void notifyUserId(final String userId) {
        // The local copy fixes which listener gets this ID, so a later setListener cannot redirect
        // a notification that is already queued.
        final Garlador.OnUserIdReceivedListener current = listener;
        if (current != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    current.onUserIdReceived(userId);
                }
            });
        }
    }
}
