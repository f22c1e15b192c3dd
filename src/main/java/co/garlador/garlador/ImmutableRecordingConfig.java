/*
 * Holds a recording's settings as nullable fields, with public getters that fill in defaults. The
 * defaults are 10 fps capture, 12 fps playback, 50 frames, a 1000 ms last-frame delay, peak
 * location 0.7, an empty id and the LATEST overflow strategy. resolveLastFrameOverlay builds the
 * overlay on first use, preferring a drawable id over an asset name, and caches it.
 * createRecording sets overflowStrategy from the configured type and then builds a Recording from
 * this config.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.util.Locale;

class ImmutableRecordingConfig {
	private static final OverflowStrategy DEFAULT_OVERFLOW_STRATEGY;
	String recordingId;
	Integer lastFrameDelay;
	Integer lastFrameOverlayId;
	String lastFrameOverlayAsset;
	Integer maxFrames;
	Integer frameRate;
	Integer playbackFrameRate;
	Reference<OverflowStrategy> overflowStrategyRef;
	Rect rect;
	Double peakLocation;

	/**
	 * Cache filled by resolveLastFrameOverlay; once set, later changes to the id or asset fields
	 * do not replace it.
	 */
	FrameOverlay lastFrameOverlay;
	BaseOverflowStrategy overflowStrategy; // created from the configured strategy in createRecording

	ImmutableRecordingConfig() {
	}

	@Nullable
	Rect getRect() {
		return this.rect;
	}

	@Keep
	public int getFrameRate() {
		return this.frameRate == null ? 10 : this.frameRate;
	}

	@Keep
	public int getLastFrameDelay() {
		return this.lastFrameDelay == null ? 1000 : this.lastFrameDelay;
	}

	@Keep
	@Nullable
	public String getLastFrameOverlayAsset() {
		return this.lastFrameOverlayAsset;
	}

	@Keep
	public int getLastFrameOverlay() {
		// 0, no resource, when no drawable overlay id is set.
		return this.lastFrameOverlayId == null ? 0 : this.lastFrameOverlayId;
	}

	@Keep
	public int getMaxFrames() {
		return this.maxFrames == null ? 50 : this.maxFrames;
	}

	@Keep
	@NonNull
	public OverflowStrategy getOverflowStrategy() {
		// The default applies only when no reference is set; a set reference returns whatever its
		// get yields.
		return this.overflowStrategyRef == null ? DEFAULT_OVERFLOW_STRATEGY : this.overflowStrategyRef.get();
	}

	@Keep
	public int getPlaybackFrameRate() {
		return this.playbackFrameRate == null ? 12 : this.playbackFrameRate;
	}

	@Keep
	@NonNull
	public String getRecordingId() {
		return this.recordingId == null ? "" : this.recordingId;
	}

	@Keep
	public double getPeakLocation() {
		return this.peakLocation == null ? 0.7 : this.peakLocation;
	}

	@Nullable
	FrameOverlay resolveLastFrameOverlay() {
		// When both an id and an asset are set the drawable id wins; with neither, every call
		// returns null and nothing is cached.
		if (this.lastFrameOverlay == null) {
			if (this.lastFrameOverlayId != null) {
				this.lastFrameOverlay = new DrawableFrameOverlay(this.lastFrameOverlayId);
			} else if (this.lastFrameOverlayAsset != null) {
				this.lastFrameOverlay = new AssetFrameOverlay(this.lastFrameOverlayAsset);
			}
		}

		return this.lastFrameOverlay;
	}

	Recording createRecording(Context context) {
		// A new strategy is built on each call and replaces any set by an earlier call before the
		// Recording is constructed.
		this.overflowStrategy = BaseOverflowStrategy.create(context, this.getOverflowStrategy());
		return new Recording(this);
	}

	@Override
	public String toString() {
		// Locale.ENGLISH keeps the numbers in ASCII digits on any device; resolving the overlay
		// here also caches it as a side effect.
		return String.format(Locale.ENGLISH, "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=\"%s\", %s)",
				this.getRecordingId(),
				this.getMaxFrames(),
				this.getLastFrameDelay(),
				this.getFrameRate(),
				this.getPlaybackFrameRate(),
				this.getOverflowStrategy(),
				resolveLastFrameOverlay() == null ? "lastFrameOverlay=null" : resolveLastFrameOverlay().toString()
		);
	}

	static {
		DEFAULT_OVERFLOW_STRATEGY = OverflowStrategy.LATEST;
	}
}
