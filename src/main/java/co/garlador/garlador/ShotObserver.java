package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Polls the API server's /events for notifications and the user ID: once at start, then every
 * interval, which the API client sets from the events it sent (10 s when one is urgent, else 5
 * minutes). A new shot makes it poll at once.
 */
final class ShotObserver implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OwnerCallback owner;
    /**
     * Five minutes until the API client sets another interval.
     */
    private volatile long intervalMillis = 5 * 60 * 1000;

    ShotObserver(@NonNull Context context, @NonNull OwnerCallback owner) {
        this.owner = owner;
    }

    void start() {
        reschedule(0);
    }

    void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        // The new interval counts from now, not from the last poll.
        reschedule(intervalMillis);
    }

    void onShotCreated() {
        reschedule(0);
    }

    private void reschedule(long delayMillis) {
        // Removing first keeps at most one poll pending, so an immediate poll does not add a
        // second cycle.
        handler.removeCallbacks(this);
        handler.postDelayed(this, delayMillis);
    }

    @Override
    public void run() {
        try {
            owner.poll();
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        }
        // Posted after the poll even when it threw, so a failed poll does not end the cycle.
        handler.postDelayed(this, intervalMillis);
    }
}
