package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records views. Frames are drawn on the main thread at the recording's frame rate, and written on the capture
 * thread as files named by the strategy's index in the recording's directory; the state goes to recordingState.json
 * when a recording pauses or stops.
 */
class RecordingManager {
    /**
     * This is static, so one capture scale applies to every manager. A value of 0 or below means
     * unscaled (see capture).
     */
    private static volatile double scaleFactor;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler captureHandler = UrlUtils.newHandlerThread("GarladorCapture");
    private final Gson gson;
    /**
     * Access is guarded by synchronized (recordings), because both the main thread and the capture
     * thread use this map.
     */
    private final Map<String, Recording> recordings = new HashMap<>();
    private volatile RecordingConfig defaultConfig = new RecordingConfig();
    private volatile boolean keepCompleted = true;
    private volatile Recording current;
    private volatile View view;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Recording recording = current;
            View target = view;
            // The loop reschedules itself only while both a recording and a view are set, so
            // clearing either ends it at the next tick.
            if (recording == null || target == null) {
                return;
            }
            // Capture runs before rescheduling, so the drawing time adds to the interval.
            capture(target, recording, false);
            // The delay is 1000 / rate: 10 fps gives 100 ms and 30 fps gives 33 ms. Rates above
            // 1000 give 0.
            mainHandler.postDelayed(this, 1000L / recording.getTargetFrameRate());
        }
    };

    RecordingManager(Context context) {
        this.context = context;
        this.gson = new GsonBuilder()
                .registerTypeAdapter(Recording.class, new RecordingSerializer())
                .registerTypeAdapter(BaseOverflowStrategy.class, new BaseOverflowStrategy.Serializer(this.context))
                .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Deserializer())
                .create();
    }

    /**
     * Frames are drawn from the view in Java whatever the method; the other methods would need the native library.
     * A scale factor of 0 keeps the view's size.
     */
    static void setCaptureMethod(Garlador.CaptureMethod method, double scale) {
        // This only logs a trace; the scale is stored either way.
        if (method != Garlador.CaptureMethod.VIEW && !(JNI.getBackend() instanceof JniNativeBridge)) {
            Debugger.trace("Capture method %s needs the native library, drawing the view instead", method.name());
        }
        scaleFactor = scale;
    }

    @NonNull
    RecordingConfig getDefaultConfig() {
        return defaultConfig;
    }

    void setDefaultConfig(@Nullable RecordingConfig config) {
        defaultConfig = config == null ? new RecordingConfig() : config;
    }

    /**
     * Starts capturing the view. Without a config, a paused recording goes on; otherwise a new one starts.
     */
    void startRecording(@Nullable View view, @Nullable RecordingConfig config) {
        Recording recording = current;
        // A new recording opens when a config is given, when there is none, or when the current
        // one is finished.
        if (config != null || recording == null || recording.getDateFinished() != null) {
            open(defaultConfig.merge(config));
        }
        // Any tick already posted is removed, so two capture loops never run at once.
        mainHandler.removeCallbacks(tick);
        this.view = view;
        // With a null view the recording is still opened, but nothing is captured.
        if (view == null) {
            Debugger.trace("No view to record");
            return;
        }
        mainHandler.post(tick);
    }

    void captureFrame(@Nullable View view, @Nullable RecordingConfig config, boolean autoStop) {
        // A null config stays null, which lets captureOne reuse the current recording.
        captureOne(view, config == null ? null : defaultConfig.merge(config), autoStop);
    }

    /**
     * Captures one frame into the current recording, or into a new one with the given config. autoStop makes it the
     * final frame and stops the recording.
     */
    void captureOne(@Nullable View view, @Nullable ImmutableRecordingConfig config, boolean autoStop) {
        if (view == null) {
            Debugger.trace("No view to capture");
            return;
        }
        Recording recording = current;
        if (config != null || recording == null || recording.getDateFinished() != null) {
            recording = open(config != null ? config : defaultConfig.merge(null));
        }
        capture(view, recording, autoStop);
        // Capture only posted the write, so the finish date is set before the final frame reaches
        // disk.
        if (autoStop) {
            stop();
        }
    }

    void pause() {
        mainHandler.removeCallbacks(tick);
        view = null;
        final Recording recording = current;
        if (recording != null) {
            // The save runs on the capture thread after the frames already posted, so the state
            // includes them.
            captureHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveState(recording);
                }
            });
        }
    }

    void stop() {
        Recording recording = current;
        // A second stop keeps the first finish date.
        if (recording != null && recording.getDateFinished() == null) {
            recording.setDateFinished(new Date());
        }
        pause();
    }

    void delete(@Nullable String id) {
        // Null maps to the empty id, matching findRecording.
        final String recordingId = id == null ? "" : id;
        Recording recording = current;
        if (recording != null && recording.getId().equals(recordingId)) {
            mainHandler.removeCallbacks(tick);
            view = null;
            current = null;
        }
        synchronized (recordings) {
            recordings.remove(recordingId);
        }
        // This is posted after the writes already queued, so their files are deleted as well.
        captureHandler.post(new Runnable() {
            @Override
            public void run() {
                UrlUtils.deleteTree(UrlUtils.getSubDirWithoutCreate(context, recordingId));
            }
        });
    }

    /**
     * When false, finished recordings are deleted now and whenever a new recording starts.
     */
    void setKeepCompleted(boolean keep) {
        keepCompleted = keep;
        // Setting true deletes nothing. open() reads the flag each time a recording starts.
        if (!keep) {
            captureHandler.post(new Runnable() {
                @Override
                public void run() {
                    deleteCompleted();
                }
            });
        }
    }

    int getFrameRate(@Nullable String id) {
        Recording recording = findRecording(id);
        // An unknown id gives the default config's rate.
        return recording == null ? defaultConfig.getFrameRate() : recording.getFrameRate();
    }

    void registerScore(int delta) {
        Recording recording = current;
        if (recording == null) {
            Debugger.trace("No recording to register a score change with");
            return;
        }
        recording.registerScore(delta);
    }

    void scheduleTask(Runnable task) {
        captureHandler.post(task);
    }

    /**
     * The recording with this id, in memory or restored from its state file, after the frames already captured are
     * written. Null when there is none.
     */
    @Nullable
    Recording findRecording(@Nullable String id) {
        String recordingId = id == null ? "" : id;
        // The flush first lets queued state saves finish, so the file read below is current.
        flush();
        // The lock is held through the file read, so two callers never restore the same id twice.
        synchronized (recordings) {
            Recording recording = recordings.get(recordingId);
            if (recording != null) {
                return recording;
            }
            File state = UrlUtils.recordingStateFile(UrlUtils.getSubDirWithoutCreate(context, recordingId));
            if (!state.isFile()) {
                return null;
            }
            Reader in = null;
            try {
                in = UrlUtils.openUtf8Reader(state);
                recording = gson.fromJson(in, Recording.class);
            } catch (Exception e) {
                Debugger.debug("Unable to read recording state %s: %s", state.getPath(), Debugger.stackTraceOf(e));
                return null;
            } finally {
                UrlUtils.closeQuietly(in);
            }
            if (recording != null) {
                // The result is cached, so later look-ups return this same instance.
                recordings.put(recordingId, recording);
            }
            return recording;
        }
    }

    /**
     * The recording to share: the one with the config's id, or an empty one.
     */
    @NonNull
    Recording createRecording(@NonNull RecordingConfig config) {
        ImmutableRecordingConfig merged = defaultConfig.merge(config);
        Recording recording = findRecording(merged.getRecordingId());
        // An unknown id gives a new recording that is not put in recordings here.
        return recording != null ? recording : merged.createRecording(context);
    }

    /**
     * The frames of a recording with their delays: 1/playback frame rate each, the last one held lastFrameDelay
     * longer. Null when the recording has no frames.
     */
    @Nullable
    PreviewData buildPreview(@Nullable String id) {
        Recording recording = findRecording(id);
        if (recording == null) {
            return null;
        }
        List<PreviewFrame> frames = new ArrayList<>();
        // The rate is at least 1. At 15 fps this gives 66 ms after integer division, and a rate of
        // 0 gives 1000 ms.
        int delayMs = 1000 / Math.max(recording.getTargetPlaybackFrameRate(), 1);
        // This waits up to 2 s for a frame being written. Files that have gone are skipped.
        for (File file : recording.takeFrames(2000L)) {
            if (file.isFile()) {
                frames.add(new PreviewFrame(file.getAbsolutePath(), delayMs));
            }
        }
        if (frames.isEmpty()) {
            return null;
        }
        // The last frame stays delayMs + lastFrameDelay, for example 66 + 500 = 566 ms.
        PreviewFrame last = frames.remove(frames.size() - 1);
        frames.add(new PreviewFrame(last.path, delayMs + recording.getLastFrameDelay()));
        return new PreviewData(frames);
    }

    private Recording open(ImmutableRecordingConfig config) {
        // The old recording's tick stops before the new recording becomes current.
        mainHandler.removeCallbacks(tick);
        final String id = config.getRecordingId();
        // The flag is read now, so the deletion follows the setting at open time.
        final boolean deleteCompleted = !keepCompleted;
        // Earlier frames and state under this id go first, after the writes already queued.
        captureHandler.post(new Runnable() {
            @Override
            public void run() {
                if (deleteCompleted) {
                    deleteCompleted();
                }
                UrlUtils.deleteTree(UrlUtils.getSubDirWithoutCreate(context, id));
            }
        });
        Recording recording = config.createRecording(context);
        synchronized (recordings) {
            recordings.put(id, recording);
        }
        // The previous current recording stays in recordings and is not stopped or saved here.
        current = recording;
        return recording;
    }

    /**
     * Draws the view (cropped to the config's rect, scaled by the capture scale) into a bitmap on this thread, and
     * has the capture thread write it.
     */
    private void capture(View view, final Recording recording, final boolean finalFrame) {
        Rect area = new Rect(0, 0, view.getWidth(), view.getHeight());
        Rect crop = recording.getCropRect();
        // intersect clips the area to the crop. No overlap gives an empty area, and the frame is
        // skipped below.
        if (crop != null && !area.intersect(crop)) {
            area.setEmpty();
        }
        double scale = scaleFactor > 0 ? scaleFactor : 1;
        // A 1080x1920 view at scale 0.5 gives 540x960.
        int width = (int) Math.round(area.width() * scale);
        int height = (int) Math.round(area.height() * scale);
        // This also catches a view that has not been laid out yet (0x0).
        if (width < 1 || height < 1) {
            Debugger.trace("View has no size to capture, frame skipped");
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scale is applied, then translate in view pixels, so the crop's top-left corner lands at
        // 0,0.
        canvas.scale((float) scale, (float) scale);
        canvas.translate(-area.left, -area.top);
        // The view is drawn on the calling thread. After posting, the bitmap is used only by the
        // capture thread.
        view.draw(canvas);
        captureHandler.post(new Runnable() {
            @Override
            public void run() {
                writeFrame(recording, bitmap, finalFrame);
            }
        });
    }

    /**
     * The strategies' protocol: nextFrameIndex gives the frame's index or -1 to skip it, frameStored marks it stored.
     */
    private void writeFrame(Recording recording, Bitmap bitmap, boolean finalFrame) {
        // The lock makes the index, the file and frameStored one step, which readers of the frame
        // list depend on.
        recording.lock();
        try {
            BaseOverflowStrategy strategy = recording.getOverflowStrategy();
            int index = strategy.nextFrameIndex(finalFrame);
            if (index < 0) {
                return;
            }
            File dir = strategy.getFile();
            // mkdirs returns false when the directory already exists, so isDirectory is checked
            // first.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Debugger.trace("Unable to create recording directory %s", dir.getPath());
                return;
            }
            if (ServiceRegistry.getInstance().getBitmapDecoder().saveToFile(bitmap, new File(dir, Integer.toString(index)))) {
                // Only a saved file counts; if saving fails, frameStored is not called and the
                // size is not set.
                strategy.frameStored();
                recording.setSize(bitmap.getWidth(), bitmap.getHeight());
            }
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            recording.unlock();
            // The bitmap is recycled in every case, after the lock is released.
            bitmap.recycle();
        }
    }

    private void saveState(Recording recording) {
        // The lock is held so that no frame is written while the state is serialized.
        recording.lock();
        Writer out = null;
        try {
            File dir = UrlUtils.getSubDir(context, recording.getId());
            out = UrlUtils.openUtf8Writer(UrlUtils.recordingStateFile(dir));
            gson.toJson(recording, Recording.class, out);
        } catch (Exception e) {
            Debugger.debug("Unable to save recording state: %s", Debugger.stackTraceOf(e));
        } finally {
            UrlUtils.closeQuietly(out);
            recording.unlock();
        }
    }

    private void deleteCompleted() {
        synchronized (recordings) {
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // loop.
            Iterator<Recording> it = recordings.values().iterator();
            while (it.hasNext()) {
                if (it.next().getDateFinished() != null) {
                    it.remove();
                }
            }
        }
        Recording recording = current;
        if (recording != null && recording.getDateFinished() != null) {
            // A finished current recording is dropped too, so the next capture opens a new one.
            current = null;
        }
        UrlUtils.deleteCompletedRecordings(context);
    }

    /**
     * Waits (up to 2 s) for the frames and tasks already queued on the capture thread.
     */
    private void flush() {
        // On the capture thread itself the latch task could not run before the timeout, so there
        // is no wait.
        if (Looper.myLooper() == captureHandler.getLooper()) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        captureHandler.post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        try {
            // This returns after 2 s even if the queue has not drained, and the await result is
            // ignored.
            done.await(2L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the wait ends early.
            Thread.currentThread().interrupt();
        }
    }
}
