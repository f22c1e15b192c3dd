/*
 * Runnable that carries out one share from values captured when it was built: run asks the manager
 * to build the share intent, launches it from the stored activity, records a share link that pairs
 * the current token with the tracker's current share id, and schedules a ShareTimeoutTask on the
 * manager's handler. startTime feeds the queue-wait measurement.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

class AsyncShareTask implements Runnable {
    final SharingManager manager;
    final long startTime;
    final ImmutableShareConfig shareConfig;
    final Uri uri;
    final String[] shareTargets;
    final Bundle extras;
    final Activity activity;


    AsyncShareTask(SharingManager manager, long startTime,
                   ImmutableShareConfig shareConfig, Uri uri, String[] shareTargets,
                   Bundle extras, Activity activity) {
        this.manager = manager;
        this.startTime = startTime;
        this.shareConfig = shareConfig;
        this.uri = uri;
        this.shareTargets = shareTargets;
        this.extras = extras;
        this.activity = activity;
    }

    @Override
    public void run() {
        Debugger.instrumentLow("share.async");
        try {
            Debugger.recordQueueWait(startTime);
            Debugger.recordObject("shareConfig", shareConfig);

            Intent intent = manager.buildShareIntent(shareConfig, uri, shareTargets, extras);
            activity.startActivity(intent);

            String token = manager.tokenSource.getToken();
            manager.shareTracker.track(
                    ShareLinks.create(token, manager.shareTracker.getCurrentShare().shareId()));
            // Posted last, so a RuntimeException in any earlier step skips this ten-second timeout
            // and is only logged.
            manager.shareHandler.postDelayed(
                    new ShareTimeoutTask(this),
                    10000L);

        } catch(RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            // Runs on every path, so each instrumentLow is closed.
            Debugger.endCurrentInstrumentation();
        }
    }

}
