/*
 * Handles the broadcast sent after a target is picked in a share chooser. It records the chosen
 * package and activity, plus the shared stream and MIME type from the original intent, then
 * notifies the ShareListener. Each early return records which piece was missing and skips the
 * callback. RuntimeExceptions are logged instead of thrown, and the finally block ends the
 * instrumentation started at the top on every path.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

class ShareResultReceiver extends BroadcastReceiver {
    private final ShareListener callback;

    ShareResultReceiver(ShareListener callback) {
        this.callback = callback;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void onReceive(Context context, Intent intent) {
        try {
            Debugger.instrumentMediumDefault("intent-selected");

            if (intent == null) {
                Debugger.recordString("outcome", "missing-intent");
                return;
            }

            Bundle extras = intent.getExtras();
            if (extras == null) {
                Debugger.recordString("outcome", "missing-extras");
                return;
            }

            // EXTRA_CHOSEN_COMPONENT is only supplied from Lollipop MR1, which matches the
            // TargetApi.
            ComponentName componentName = extras.getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
            if (componentName == null) {
                Debugger.recordString("outcome", "missing-component-info");
                return;
            }

            String pkg = componentName.getPackageName();
            String activity = componentName.getClassName();

            Debugger.recordString("package", pkg);
            Debugger.recordString("activity", activity);

            // File and type are recorded only when this extra is an Intent; otherwise the callback
            // still runs without them.
            Parcelable extra = intent.getParcelableExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT");
            if (extra instanceof Intent) {
                Intent originalIntent = (Intent) extra;
                Debugger.recordObject("file", originalIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                Debugger.recordString("type", originalIntent.getType());
            }

            // A null callback throws here, and the exception is caught and logged below.
            callback.onShareChannelSelected(pkg, activity);
        } catch(RuntimeException e) {
            Debugger.logError(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }
}
