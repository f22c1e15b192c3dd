/*
 * Runs one encoding job on an encoder's handler thread. It reuses a cached media file if there is
 * one; otherwise it encodes the recording's frames under a low-frequency instrumentation and moves
 * the result into the cache, or writes a fallback image if encoding fails. It then syncs with
 * other encoders through the shared barrier and uploads only freshly encoded media.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

class EncodeTask implements Runnable {
    final Context context;
    final Recording recording;
    /**
     * System.nanoTime() taken when MediaEncoder.encode posted this task; used to record how long
     * it waited in the handler queue.
     */
    final long startNanos;
    final Share share;
    final ImmutableShareConfig config;
    final CyclicBarrier barrier;
    final ApiClient callback;
    final MediaEncoder encoder;

    EncodeTask(
            MediaEncoder encoder,
            Context context,
            Recording recording,
            long startNanos,
            Share share,
            ImmutableShareConfig config,
            CyclicBarrier barrier,
            ApiClient callback) {
        this.encoder = encoder;
        this.context = context;
        this.recording = recording;
        this.startNanos = startNanos;
        this.share = share;
        this.config = config;
        this.barrier = barrier;
        this.callback = callback;
    }

    @Override
    public void run() {
        final MediaEncoder encoder = this.encoder;

        final File cachedFile = encoder.getMediaType().fileFor(context, recording.getId(), recording.getMediaId());
        // An existing cached file means this media was already produced, so encoding and upload
        // are both skipped.
        final boolean shouldEncode = !cachedFile.exists();
        if (shouldEncode) {
            Debugger.instrumentLow("encode");
            Debugger.recordQueueWait(startNanos);
            File tempFile = null;
            try {
                if (!UrlUtils.deleteFile(cachedFile)) {
                    Debugger.trace(
                            "Unable to delete existing media file at %s. This may result in " +
                                    "a stale version of the media being shared",
                            cachedFile.getAbsolutePath()
                    );
                }
                final List<File> frames = recording.takeFrames(2000L);
                Debugger.recordString("referralCode", share.getReferralCode().toString());
                Debugger.recordObject("recording", recording);
                Debugger.recordObject("format", encoder.getMediaType());
                try {
                    tempFile = encoder.encodeMedia(context, recording, frames);
                } catch (EncodeException e) {
                    Debugger.logError(e);
                    Debugger.trace("Failed to encode media: %s", e.getMessage());
                }
            } catch (RuntimeException t) {
                Debugger.logRuntimeException(t);
            } finally {
                // Pops the instrumentation started above even when encoding threw, so this
                // thread's instrumentation stack stays balanced.
                Debugger.endCurrentInstrumentation();
            }
            if (tempFile != null) {
                encoder.moveToMediaFile(context, tempFile, recording.getId(), recording.getMediaId());
            } else {
                // With no encoded file, the barrier is still awaited so the other parties are not
                // left waiting, but nothing is uploaded.
                encoder.encodeFallback(context, config);
                encoder.awaitBarrier(barrier);
                return;
            }
        } else {
            Debugger.debug("Found cached media file for media id %s, reusing", recording.getMediaId());
        }

        // Non-image encoders wait before uploading and stop if the wait was interrupted or the
        // barrier broke; a timeout or null barrier still goes on. Image encoders wait after
        // uploading instead.
        if (!(encoder instanceof ImageEncoder) && !encoder.awaitBarrier(barrier)) {
            return;
        }

        if (!shouldEncode) {
            Debugger.traceMessage("Not uploading media since a cached version was found");
        } else if (encoder.canShare(context, recording.getId(), recording.getMediaId())) {
            callback.uploadGif(context, encoder.getMediaType(), cachedFile, share);
        }

        if (encoder instanceof ImageEncoder) {
            encoder.awaitBarrier(barrier);
        }
    }
}
