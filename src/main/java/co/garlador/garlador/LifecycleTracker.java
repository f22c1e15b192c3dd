/*
 * Acts on one lifecycle event alone: when an activity resumes, it sends the data of that
 * activity's launching intent to the shared LinkHandler, marked as not handled. Every other
 * callback is left empty.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Follows the app's activities and passes the link each resumed activity was opened with to the
 * link handler.
 */
final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private final LinkHandler linkHandler;

    LifecycleTracker(@NonNull LinkHandler linkHandler) {
        this.linkHandler = linkHandler;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // An activity that resumes again, for example after coming back from another screen,
        // reports the same intent data each time. getData() may be null, and LinkHandler.handle
        // then returns at once.
        Intent intent = activity.getIntent();
        if (intent != null) {
            // false tells the handler the link came from an activity's intent rather than from
            // handleDeepLink.
            linkHandler.handle(intent.getData(), false);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
