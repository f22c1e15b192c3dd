/*
 * Gives a base listener in which each callback it implements just writes an info line to the
 * Android log under the tag "Garlador". A subclass can override only the events it handles and
 * keep the logging for the rest.
 */
package co.garlador.garlador;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * A simple class for observing events from Garlador
 */
@Keep
public abstract class EventListener implements BaseEventListener {
	private static final String TAG = "Garlador";

	public EventListener() {
	}

	@Override
	public void linkClicked(@NonNull LinkClickedEvent linkClickedEvent) {
		// The event's own toString supplies the details that get logged.
		Log.i(TAG, "Link clicked: " + linkClickedEvent);
	}

	@Override
	public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent receivedShareOpenedEvent) {
		Log.i(TAG, "Received share opened: " + receivedShareOpenedEvent);
	}

	@Override
	public void sentShareOpened(@NonNull SentShareOpenedEvent sentShareOpenedEvent) {
		Log.i(TAG, "Sent share opened: " + sentShareOpenedEvent);
	}

	@Override
	public void shareCompleted() {
		Log.i(TAG, "Share completed");
	}

	@Override
	public void shareDismissed() {
		Log.i(TAG, "Share dismissed");
	}

	@Override
	public void sharePossiblyCompleted() {
		Log.i(TAG, "Share possibly completed");
	}
}
