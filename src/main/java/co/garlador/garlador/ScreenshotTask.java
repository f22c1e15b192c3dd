/*
 * Takes a one-frame screenshot and shares it. run first reposts itself onto the main looper when
 * called from another thread. It then merges the caller's recording config over the manager's
 * default, forces a fixed recording ID, one frame and the LATEST overflow strategy, captures a
 * view, and shares with a config that names that same ID. RuntimeExceptions are logged, and the
 * finally block closes the instrumentation opened at the start.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.Nullable;

import java.lang.ref.SoftReference;

/**
 * Queued on the capture thread behind the frames already taken; on the main thread it captures the view (without one,
 * the activity's window) as the one frame of the screenshot recording and shares that recording.
 */
class ScreenshotTask implements Runnable {
    /**
     * The capture and the share both use this ID, so the share picks up the recording this task
     * just captured.
     */
    static final String RECORDING_ID = "co.garlador.garlador.ScreenshotRecordingId";

    private final Garlador garlador;
    private final long startNanos;
    private final RecordingConfig recordingConfig;
    private final View view;
    private final ShareConfig shareConfig;
    private final Activity activity;

    ScreenshotTask(Garlador garlador, long startNanos, @Nullable RecordingConfig recordingConfig, @Nullable View view,
                   @Nullable ShareConfig shareConfig, Activity activity) {
        this.garlador = garlador;
        this.startNanos = startNanos;
        this.recordingConfig = recordingConfig;
        this.view = view;
        this.shareConfig = shareConfig;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Off the main thread the task posts itself to the main looper and returns, so the capture
        // only ever runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this);
            return;
        }
        Debugger.instrumentMediumDefault("screenshot");
        try {
            Debugger.recordQueueWait(startNanos);
            RecordingManager manager = garlador.recordingManager;
            ImmutableRecordingConfig config = manager.getDefaultConfig().merge(recordingConfig);
            config.recordingId = RECORDING_ID;
            config.maxFrames = 1;
            config.overflowStrategyRef = new SoftReference<>(OverflowStrategy.LATEST);
            // Without a given view, the activity's decor view, the root of its window, is
            // captured.
            manager.captureOne(view != null ? view : activity.getWindow().getDecorView(), config, true);
            // A null share config is replaced by a default one before the recording ID is set.
            garlador.share(activity, (shareConfig == null ? new ShareConfig() : shareConfig).recordingId(RECORDING_ID));
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }
}
