/*
 * Works as a short-lived relay activity. onCreate launches the Intent passed in EXTRA_SHARE_INTENT
 * with request code 0 and remembers EXTRA_SHARE_ID. onActivityResult then reports to the
 * SharingManager whether that launch ended with RESULT_OK, together with the id, and finishes. The
 * id is saved and restored across recreation so the result still matches its share, and a restored
 * instance does not launch the Intent again.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Launches the share intent and reports its result to the sharing manager.
 */
public class ShareActivity extends Activity {
    /**
     * Only a positive value makes onCreate record the endToEndShareMs elapsed time.
     */
    static volatile long shareStartNanos;
    private String shareId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debugger.instrumentLow("share-activity-result");
        try {
            Debugger.recordInt("request", requestCode);
            Debugger.recordInt("code", resultCode);
            super.onActivityResult(requestCode, resultCode, data);
            // Only request code 0, the one used in onCreate, is reported to the manager. Any other
            // code still reaches the finally block.
            if (requestCode == 0) {
                SharingManager manager = ServiceRegistry.from(getApplicationContext()).getSharingManager();
                boolean didShare = resultCode == Activity.RESULT_OK;
                manager.onShareResult(didShare, shareId);
            }
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            // Runs on every path, exceptions included, so the in-progress reset and finish happen
            // whatever the result was.
            SharingManager.resetInProgress();

            // close activity
            finish();
            Debugger.endCurrentInstrumentation();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Debugger.instrumentLow("share-activity");
        try {
            super.onCreate(savedInstanceState);
            // On recreation the launched Intent is not started again. shareId is filled instead by
            // onRestoreInstanceState, which Android calls after onCreate.
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                // Restored from saved state, the share modal does not need to be recreated.
                Debugger.traceMessage("Restored ShareActivity, no need to recreate share modal. Aborting");
                Debugger.recordBoolean("restored", true);
                return;
            }
            // The share intent to launch is passed as an extra.
            final Intent clientIntent = getIntent();
            final Intent shareIntent = clientIntent.getParcelableExtra("EXTRA_SHARE_INTENT");

            shareId = clientIntent.getStringExtra("EXTRA_SHARE_ID");

            if (shareIntent != null) {
                startActivityForResult(shareIntent, 0);

                if (ShareActivity.shareStartNanos > 0) {
                    Debugger.recordElapsed("endToEndShareMs", ShareActivity.shareStartNanos);
                }
            } else {
                Debugger.traceMessage("No share intent detected, aborting");
                Debugger.recordBoolean("missingIntent", true);

                // Without an Intent to launch, the activity closes immediately and no result is
                // reported to the manager.
                finish();
            }
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
            finish();
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        shareId = savedInstanceState.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the id, even when it is null, puts the key in the bundle, which makes onCreate
        // treat the next creation as a restore.
        outState.putString("EXTRA_SHARE_ID", shareId);
        super.onSaveInstanceState(outState);
    }
}
