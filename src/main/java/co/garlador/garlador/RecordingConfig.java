package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * A set of configuration parameters used to instantiate a new Recording.
 */
public final class RecordingConfig extends ImmutableRecordingConfig {

    /**
     * Stays null until playbackFrameRate(...) is called. Once it is set, frameRate(...) no longer
     * derives the playback rate, whatever order the two calls come in.
     */
    private volatile Boolean playbackFrameRateSet;

    /**
     * Derives the playback rate from the capture rate unless one was set explicitly. This keeps an
     * explicit playbackFrameRate(...) from being overwritten by a later frameRate(...).
     */
    private void computePlaybackFrameRate() {
        if (this.playbackFrameRateSet != null) {
            return;
        }
        // Playback runs 20% faster than capture, rounded to the nearest whole rate. For example,
        // 10 fps gives 12 and 24 fps gives round(28.8) = 29.
        playbackFrameRate = Math.round(frameRate * 1.2f);
    }

    /**
     * Merge two RecordingConfigs
     * @param source the source to merge into this
     * @return an immutable copy of the merged config
     */
    @NonNull
    ImmutableRecordingConfig merge(@Nullable RecordingConfig source) {
        // Builds a new config in which each non-null field of source wins and anything else falls
        // back to this. Only the returned object is written; neither input is modified.
        ImmutableRecordingConfig config = new ImmutableRecordingConfig();

        // The strategy and maxFrames are resolved before the copy because their merged combination
        // has to be checked together.
        Reference<OverflowStrategy> overflowStrategyRef =
                source == null || source.overflowStrategyRef == null ?
                        this.overflowStrategyRef : source.overflowStrategyRef;

        Integer maxFrames = source == null || source.maxFrames == null ?
                this.maxFrames : source.maxFrames;
        // The check runs on the merged values, so a TIMELAPSE strategy from one config and
        // maxFrames=1 from the other still trigger the switch to LATEST.
        if (maxFrames != null && maxFrames == 1 && overflowStrategyRef != null
                && overflowStrategyRef.get().equals(OverflowStrategy.TIMELAPSE)) {
            Debugger.trace("maxFrames=1 and strategy=timelapse are incompatible, using latest instead");
            overflowStrategyRef = new SoftReference<OverflowStrategy>(OverflowStrategy.LATEST);
        }

        // With no source, every field is copied from this. maxFrames and the strategy still take
        // the values resolved above, including any switch to LATEST.
        if (source == null) {
            config.rect = this.rect;
            config.frameRate = this.frameRate;
            config.playbackFrameRate = this.playbackFrameRate;
            config.lastFrameDelay = this.lastFrameDelay;
            config.lastFrameOverlay = this.lastFrameOverlay;
            config.lastFrameOverlayId = this.lastFrameOverlayId;
            config.lastFrameOverlayAsset = this.lastFrameOverlayAsset;
            config.maxFrames = maxFrames;
            config.overflowStrategyRef = overflowStrategyRef;
            config.peakLocation = this.peakLocation;
            config.recordingId = this.recordingId;
        } else {

            // From here on, a field counts as unset only when it is null. Empty or zero values
            // from source still override this.
            config.rect = source.rect == null
                    ? this.rect : source.rect;

            config.frameRate = source.frameRate == null
                    ? this.frameRate : source.frameRate;

            config.playbackFrameRate = source.playbackFrameRate == null
                    ? this.playbackFrameRate : source.playbackFrameRate;

            config.lastFrameDelay = source.lastFrameDelay == null
                    ? this.lastFrameDelay : source.lastFrameDelay;

            config.lastFrameOverlay = source.lastFrameOverlay == null
                    ? this.lastFrameOverlay : source.lastFrameOverlay;
            config.lastFrameOverlayId = source.lastFrameOverlayId == null
                    ? this.lastFrameOverlayId : source.lastFrameOverlayId;

            config.lastFrameOverlayAsset = source.lastFrameOverlayAsset == null
                    ? this.lastFrameOverlayAsset : source.lastFrameOverlayAsset;

            config.maxFrames = maxFrames;
            config.overflowStrategyRef = overflowStrategyRef;

            config.peakLocation = source.peakLocation == null
                    ? this.peakLocation : source.peakLocation;

            config.recordingId = source.recordingId == null
                    ? this.recordingId : source.recordingId;
        }

        return config;
    }

    /**
     * Sets the number of frames per second to capture. Values below 1 are set to 1.
     * @param frameRate number of frames per second
     * @return The configuration instance for chaining
     */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        // Values below 1 become 1. The playback rate is recomputed on both paths, so frameRate(0)
        // gives capture 1 and playback round(1.2) = 1.
        if (frameRate < 1) {
            Debugger.trace("Attempted to set frame rate less than 1, setting to 1");
            this.frameRate = 1;
            computePlaybackFrameRate();
            return this;
        }
        this.frameRate = frameRate;
        computePlaybackFrameRate();
        return this;
    }

    /**
     * A developer provided identifier for the recording.
     * @param identifier The developer provided identifier for the recording.
     * @return The configuration instance for chaining
     */
    @Keep
    public RecordingConfig id(@Nullable String identifier) {
        // A null identifier is stored as an empty string. Because merge only skips null, an
        // id(null) made here still overrides the other config's id.
        this.recordingId = identifier == null ?  "" : identifier;
        return this;
    }

    /**
     * Number of milliseconds the last frame should remain as freeze frame.
     *
     * @param lastFrameDelay
     *  The number of milliseconds the last frame should remain
     * @return The configuration instance for chaining
     */
    @Keep
    public RecordingConfig lastFrameDelay(@IntRange(from=0) int lastFrameDelay) {
        // Negative delays are clamped to 0 rather than rejected.
        if (lastFrameDelay < 0) {
            Debugger.trace("Attempted to set last frame delay less than 0, setting to 0");
            lastFrameDelay = 0;
        }
        this.lastFrameDelay = lastFrameDelay;
        return this;
    }

    /**
     * Resource Id for an image with alpha to put as an overlay over the last frame.
     * @param resourceId The DrawableRes that will be used as the overlay.
     * @return The configuration instance for chaining
     */
    @Keep
    public RecordingConfig lastFrameOverlay(@DrawableRes int resourceId) {
        // This sets the resource id. The asset URI is a separate field, and merge resolves the two
        // independently.
        this.lastFrameOverlayId = resourceId;
        return this;
    }

    /**
     * Url of an image with alpha to put as an overlay over the last frame.
     * @param uri The location of the overlay image
     * @return The configuration instance for chaining
     */
    @Keep
    public RecordingConfig lastFrameOverlayAsset(String uri) {
        this.lastFrameOverlayAsset = uri;
        return this;
    }

    /**
     * Set a limit for the maximum number of frames to be recorded.
     * @param maxFrames the number of frames to be recorded
     * @return The configuration instance for chaining
     */
    @Keep
    public RecordingConfig maxFrames(@IntRange(from=1) int maxFrames) {
        // Values below 1 become 1. Combined with TIMELAPSE, merge then switches the strategy to
        // LATEST.
        if (maxFrames < 1) {
            Debugger.trace("Attempted to set max frames to less than 1, setting to 1");
            this.maxFrames = 1;
            return this;
        }
        this.maxFrames = maxFrames;
        return this;
    }

    /**
     * Set the OverflowStrategy, which controls what frames will be excluded when the video is
     * encoded.
     * @param overflowStrategy The OverflowStrategy to use
     * @return The configuration instance for chaining
     */
    @Keep
    public RecordingConfig overflowStrategy(OverflowStrategy overflowStrategy) {
        // This always stores a new non-null reference, so in merge this config's strategy takes
        // precedence over the other one's.
        this.overflowStrategyRef = new SoftReference<OverflowStrategy>(overflowStrategy);
        return this;
    }

    /**
     * Peak location from 0 to 1, 0 meaning start, 1 meaning end.
     * @param peakLocation The peak location for the recording experience
     * @return The configuration instance for chaining
     */
    @Keep
    public RecordingConfig peakLocation(@FloatRange(from=0, to=1) double peakLocation) {
        // Clamps into [0, 1]. For example, 1.5 is stored as 1.0 and -0.2 as 0.0.
        if (peakLocation < 0) {
            Debugger.trace("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0.0;
            return this;
        }
        if (peakLocation > 1) {
            Debugger.trace("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1.0;
            return this;
        }
        this.peakLocation = peakLocation;
        return this;
    }
    /**
     * Frame rate used when playing back the recording
     * @param frameRate number of frames per second
     * @return The configuration instance for chaining
     */
    @Keep
    public RecordingConfig playbackFrameRate(@IntRange(from=1) int frameRate) {
        // The flag is set before the range check, so even a clamped value stops frameRate(...)
        // from deriving the playback rate.
        this.playbackFrameRateSet = Boolean.TRUE;
        if (frameRate < 1) {
            Debugger.trace("Attempted to set playback frame rate less than 1, setting to 1");
            this.playbackFrameRate = 1;
            return this;
        }
        this.playbackFrameRate = frameRate;
        return this;
    }

    /**
     * Package-private setters store values as given, with no clamping. A null rect means no crop.
     */
    RecordingConfig setCropRect(@Nullable Rect cropRect) {
        this.rect = cropRect;
        return this;
    }

    /**
     * This writes the overflowStrategy field. That field is separate from the overflowStrategyRef
     * used by overflowStrategy(...) and merge.
     */
    RecordingConfig setOverflowStrategy(BaseOverflowStrategy overflowStrategy) {
        this.overflowStrategy = overflowStrategy;
        return this;
    }

    RecordingConfig setLastFrameOverlay(FrameOverlay lastFrameOverlay) {
        this.lastFrameOverlay = lastFrameOverlay;
        return this;
    }
}
