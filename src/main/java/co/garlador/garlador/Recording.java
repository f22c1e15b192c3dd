/*
 * Wraps an immutable config with the state that changes while recording: the actual frame rate,
 * the frame size, the current media id and the finish date. Frame questions (files, count, score)
 * go to the config's overflow strategy. Callers pair lock() with unlock() around each frame write,
 * and the frame readers here take the same lock.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A recording: its config, its overflow strategy (which knows the frame files) and what was captured. Frames are
 * written while holding lock(), so readers of the frame list see whole frames.
 */
class Recording {
    private final ImmutableRecordingConfig config;
    /**
     * Reentrant, so a thread that already holds it through lock() can still call getFrameCount(),
     * which locks again.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Volatile because the capture thread sets the size while other threads read these fields
     * without the lock.
     */
    private volatile int frameRate;
    private volatile int width;
    private volatile int height;
    private volatile String mediaId;
    private volatile Date dateFinished;

    Recording(ImmutableRecordingConfig config) {
        this(config, true);
    }

    /**
     * A fresh recording binds its config's new strategy; a restored one (fresh false) keeps the restored strategy's
     * state.
     */
    Recording(ImmutableRecordingConfig config, boolean fresh) {
        this.config = config;
        // Starts at the target rate; setFrameRate may change it later, while getTargetFrameRate()
        // keeps returning the config's value.
        this.frameRate = config.getFrameRate();
        if (fresh) {
            config.overflowStrategy.bindRecording(this);
        }
    }

    @NonNull
    String getId() {
        return config.getRecordingId();
    }

    /**
     * The sub-folder the encoders write to: the current media's.
     */
    @Nullable
    String getOutputName() {
        return mediaId;
    }

    int getMaxFrames() {
        return config.getMaxFrames();
    }

    double getPeakLocation() {
        return config.getPeakLocation();
    }

    int getFrameRate() {
        return frameRate;
    }

    void setFrameRate(int frameRate) {
        // Clamped to at least 1, so setFrameRate(0) or setFrameRate(-5) stores 1 fps.
        this.frameRate = Math.max(frameRate, 1);
    }

    int getTargetFrameRate() {
        return config.getFrameRate();
    }

    int getTargetPlaybackFrameRate() {
        return config.getPlaybackFrameRate();
    }

    int getLastFrameDelay() {
        return config.getLastFrameDelay();
    }

    @Nullable
    String getMediaId() {
        return mediaId;
    }

    void setMediaId(@Nullable String mediaId) {
        this.mediaId = mediaId;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    @Nullable
    Date getDateFinished() {
        return dateFinished;
    }

    void setDateFinished(@Nullable Date dateFinished) {
        this.dateFinished = dateFinished;
    }

    BaseOverflowStrategy getOverflowStrategy() {
        return config.overflowStrategy;
    }

    @Nullable
    Rect getCropRect() {
        return config.getRect();
    }

    @Nullable
    FrameOverlay getLastFrameOverlay() {
        return config.resolveLastFrameOverlay();
    }

    void lock() {
        lock.lock();
    }

    void unlock() {
        lock.unlock();
    }

    /**
     * Waits up to timeoutMs for a frame being written, then lists the frame files oldest first.
     */
    @NonNull
    List<File> takeFrames(long timeoutMs) {
        try {
            // On timeout the files are listed anyway, without the lock, rather than returning
            // nothing.
            if (!lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                Debugger.traceMessage("Timed out waiting for frames to be written");
                return getOverflowStrategy().getFiles();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and gives an empty list.
            Thread.currentThread().interrupt();
            return Collections.emptyList();
        }
        try {
            return getOverflowStrategy().getFiles();
        } finally {
            // Released only after getFiles() has built its list.
            lock.unlock();
        }
    }

    int getFrameCount() {
        // Held so the count cannot change during a frame write.
        lock();
        try {
            return getOverflowStrategy().getFrameCount();
        } finally {
            unlock();
        }
    }

    int getScore() {
        return getOverflowStrategy().getRecordingScore();
    }

    void registerScore(int delta) {
        getOverflowStrategy().registerScoreChange(delta);
    }

    boolean hasMedia() {
        // Each of these three checks takes the lock through getFrameCount(). With 0 frames there
        // is no media; with 1 frame the recording is single-encoder; with 2 or more it wants MP4.
        return getFrameCount() > 0;
    }

    /**
     * A single frame is shared as an image only.
     */
    boolean isSingleEncoder() {
        return getFrameCount() == 1;
    }

    boolean wantsMp4() {
        return getFrameCount() > 1;
    }

    @Override
    public String toString() {
        // The finished field shows only whether a finish date is set, not the date itself.
        return String.format(Locale.ENGLISH, "Recording(id=\"%s\", %dx%d, frameRate=%dfps, mediaId=%s, finished=%s)",
                getId(), width, height, frameRate, mediaId, dateFinished != null);
    }
}
