/*
 * Handles broadcasts carrying a "referrer" string extra. A referrer that UrlUtils.isValidReferrer
 * accepts is parsed as a Uri and handed to Garlador.handleDeepLink; any other value records
 * handled=false.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/**
 * Receives broadcasts carrying a "referrer" extra and handles a valid referrer as a deep link.
 */
public class ReferralReceiver extends BroadcastReceiver {

    @Override
    @Keep
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        Debugger.instrumentLow("receive-referral");
        try {
            if (intent == null) {
                Debugger.traceMessage("Received null intent");
                return;
            }
            String referrer = intent.getStringExtra("referrer");
            Debugger.traceMessage("Received the following intent "+referrer);

            if (UrlUtils.isValidReferrer(referrer)) {
                Garlador.handleDeepLink(Uri.parse(referrer));
            } else {
                Debugger.recordBoolean("handled", false);
            }
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            // Runs on every path, including the early null-intent return and logged exceptions, so
            // the instrumentation opened at entry is always closed.
            Debugger.endCurrentInstrumentation();
        }
    }
}
