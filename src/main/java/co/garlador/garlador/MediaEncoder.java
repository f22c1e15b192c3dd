package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base class for implementing media encoders
 */
abstract class MediaEncoder {
    @NonNull
    private final Handler handler = this.getHandler();

    @Nullable
    private static volatile EncoderCache sharedInstance;

    @NonNull
    static EncoderCache getSharedInstance() {
        // This is lazy creation without a lock; concurrent first calls can each create an
        // instance, and the last one written wins.
        EncoderCache cache = MediaEncoder.sharedInstance;
        if (cache != null) {
            return cache;
        } else {
            return MediaEncoder.sharedInstance = new EncoderCache();
        }
    }

    @Nullable
    static EncoderCache peekSharedInstance() {
        return sharedInstance;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void quitHandlerThread() {
        final Handler handler = this.handler;
        // A null token removes all pending callbacks and messages; quitSafely lets due messages
        // finish first and needs API 18.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
    }

    private static volatile List<MediaEncoder> encoders;

    /**
     * Creates and initializes the various encoders.
     *
     * @param context the application context
     * @return all encoders that could be initialized
     */
    static synchronized List<MediaEncoder> createEncoders(@NonNull Context context) {
        // The list is created once and cached. On API below 18, the empty result is not cached, so
        // each call checks again.
        if (encoders != null) {
            return encoders;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return Collections.emptyList();
        }

        final List<MediaEncoder> encoders = new ArrayList<>(2);

        // Use the screen size from the WindowManager, falling back to 800x640
        int resWidth = 800, resHeight = 640;
        final WindowManager windowMngr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowMngr != null) {
            Point point = new Point();
            // The size excludes system decorations, so it can be smaller than the physical
            // display.
            windowMngr.getDefaultDisplay().getSize(point);
            resWidth = point.x;
            resHeight = point.y;
        }

        ImageEncoder iEnc = null;
        boolean added = false;
        try {
            iEnc = new ImageEncoder();
            final ImageEncoder.ImageEncoderOptions options = iEnc.createOptions(resWidth, resHeight, false);
            iEnc.prepare(options, 10);
            encoders.add(iEnc);
            added = true;
        } catch (EncoderUnavailableException e) {
            e.report();
        } catch (RuntimeException e) {
            Debugger.logRuntimeException(e);
        } finally {
            // Only an encoder that could not be set up is shut down
            if (!added && iEnc != null) {
                iEnc.quitHandlerThread();
            }
        }
        // The fallback encoder is always appended, so the list is never empty on API 18 and above.
        encoders.add(new FallbackEncoder());
        MediaEncoder.encoders = encoders;
        return MediaEncoder.encoders;
    }

    /**
     * Encodes the recording by posting an encode task to this encoder's handler.
     *
     * @param recording to be encoded if a fallback is not created
     * @param shareConfig used to write the fallback image if encoding fails
     * @param callback used to upload the encoded media
     * @param barrier optional barrier to wait on before uploading the media
     */
    void encode(
            @NonNull final Context context,
            @NonNull final Recording recording,
            @NonNull final ImmutableShareConfig shareConfig,
            @NonNull final Share share,
            @NonNull final ApiClient callback,
            @Nullable CyclicBarrier barrier) {
        final long now = System.nanoTime();
        this.post(new EncodeTask(this, context, recording, now, share, shareConfig, barrier, callback));
    }

    boolean awaitBarrier(CyclicBarrier barrier) {
        if (barrier == null) {
            return true;
        }

        try {
            // A timeout still returns true, so the caller proceeds with its upload anyway. An
            // interrupt restores the interrupt flag and returns false.
            barrier.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Debugger.traceMessage("Interrupted while waiting for other encoders to finish");
            Thread.currentThread().interrupt();
            return false;
        } catch (BrokenBarrierException e) {
            Debugger.traceMessage("Barrier was broken while waiting for other encoders to finish");
            return false;
        } catch (TimeoutException e) {
            Debugger.traceMessage("Timed out while waiting for other encoders to finish");
        }
        return true;
    }

    /**
     * Writes the fallback image and moves it into place.
     *
     * @param context to be used to write the fallback image
     * @param shareConfig to be used to write the fallback image
     */
    void encodeFallback(Context context, ImmutableShareConfig shareConfig) {
        Debugger.traceMessage("Failed to add frames or failed to persist. Attempting to use fallback image.");
        final long now = System.nanoTime();
        final File fallback = UrlUtils.getFallbackImageFile(context, shareConfig);
        if (fallback == null) {
            return;
        }
        Debugger.recordElapsed("writeFallbackMs", now);
        Debugger.recordObject("mediaType", this.getMediaType());
        Debugger.recordString("fallbackType", UrlUtils.parseExtension(fallback.getName()));
        this.renameMedia(fallback, new File(fallback.getParentFile(), "fallback"));
    }

    void moveToMediaFile(Context context, File encodedMediaFile, String recordingName, String mediaId) {
        File cachedMediaFile = this.getMediaType().fileFor(context, recordingName, mediaId);
        this.renameMedia(encodedMediaFile, cachedMediaFile);
    }

    private void renameMedia(File src, File dest) {
        // If the rename fails, the source is deleted rather than left behind as a stray temp file.
        if (!src.renameTo(dest)) {
            Debugger.debug("Failed to rename temp media: %s", src.getAbsolutePath());
            Debugger.recordString("error", "failed-rename");
            if (!src.delete()) {
                Debugger.debug("Unable to delete temp media at %s", src.getAbsolutePath());
            }
        }
    }

    /**
     * Creates options for efficiently decoding frames.
     *
     * @param width the width of the frames
     * @param height the height of the frames
     * @return options that can be passed to decodeByteArray
     */
    BitmapFactory.Options createBitmapOptions(int width, int height) {
        // The bitmap given as inBitmap is reused by decodes, which avoids allocating a new bitmap
        // for every frame; this requires frames of compatible size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = bitmap;
        return options;
    }

    /**
     * Decodes a frame file; the last frame gets the recording's last-frame overlay. Null when it cannot be decoded.
     */
    @Nullable
    Bitmap decodeFrame(@NonNull Context context, @NonNull Recording recording, @NonNull File frame, boolean last) {
        Bitmap image = ServiceRegistry.getInstance().getBitmapDecoder().decode(frame.getAbsolutePath(), null, new Frame(0, 0));
        FrameOverlay overlay = recording.getLastFrameOverlay();
        if (image != null && last && overlay != null) {
            image = overlay.addLastFrameOverlay(context, image);
        }
        return image;
    }

    void post(Runnable r) {
        this.handler.post(r);
    }

    @NonNull
    abstract Handler getHandler();

    abstract File encodeMedia(@NonNull Context context, @NonNull Recording recording,  @NonNull List<File> frames)
            throws EncodeException;

    /**
     * Whether the encoded media is there to share: its file exists and is not empty.
     */
    boolean canShare(@NonNull Context context, @NonNull String recordingName, @Nullable String mediaId) {
        File media = getMediaType().fileFor(context, recordingName, mediaId);
        return media.exists() && media.length() > 0;
    }

    abstract MediaType getMediaType();
}
