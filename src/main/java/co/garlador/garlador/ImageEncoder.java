/*
 * Turns a list of image frame files into an H.264 MP4 through MediaCodec, an EGL input surface and
 * MediaMuxer. encodeMedia first tries the highest listed AVC profile that the first AVC encoder
 * advertises. If that attempt gives no file and a profile was actually applied, it runs again
 * without profile and level. Each attempt configures a codec, decodes the frames one by one and
 * draws them on the surface with timestamps. It drains one output buffer per pass into a muxer
 * that is created once the encoder reports its output format. The fields carry per-attempt state
 * between these steps, and releaseResources frees them afterwards.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2) // Required for `MediaCodec` APIs.
class ImageEncoder extends MediaEncoder {
    /**
     * Capacity 6 with load factor 1.0 holds the six profiles below without resizing.
     */
    private static final Set<Integer> SUPPORTED_PROFILES = new HashSet<>(6, 1.0f);

    static {
        // buildFormat keeps the numerically highest of these constants, so the order of the adds
        // has no effect.
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        SUPPORTED_PROFILES.add(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
    }

    /**
     * Set at the start of each attempt and read by encodeFrame, writePadding and drainEncoder.
     */
    private volatile Recording recording;
    private MediaCodec codec;
    private EglWindowSurface inputSurface;
    private ByteBuffer[] outputBuffers;
    private MediaMuxer mediaMuxer;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Muxer track of the single video stream, set when the muxer starts.
     */
    private int trackIndex;
    /**
     * Counts bitmaps the surface accepted; it drives the timestamps and decides whether a file is
     * returned.
     */
    private int framesWritten;
    /**
     * Not reset in encodeWithSettings, so a retry adds its decode time to the first attempt's
     * total.
     */
    private long frameLoadTimeMs;
    /**
     * Cleared by buildFormat when no supported profile is found, which stops encodeMedia from
     * retrying.
     */
    private boolean useProfileLevel;

    /**
     * Release all resources held by this object.
     */
    private void releaseResources() {
        // Surface, then muxer, then codec, each in its own try so a failure in one still lets the
        // others be released.
        if (inputSurface != null) {
            try {
                inputSurface.release();
            } catch (RuntimeException e) {
                Debugger.logException("Caught exception trying to release input surface", e);
            }
        }
        if(mediaMuxer != null) {
            try {
                mediaMuxer.stop();
                mediaMuxer.release();
            } catch (RuntimeException e) {
                Debugger.logException("Caught exception trying to release media muxer", e);
            }
        }
        if (codec != null) {
            try {
                codec.flush();
                codec.stop();
                codec.release();
            } catch (RuntimeException e) {
                Debugger.logException("Caught exception trying to release codec", e);
            }
        }
    }

    @NonNull
    private MediaCodecInfo findAvcEncoderInfo() throws EncoderUnavailableException {
        // Returns the first encoder, in list order, that advertises video/avc and records its
        // name; throws EncoderUnavailableException when none does.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) {
                    Debugger.recordString("codec", info.getName());
                    return info;
                }
            }
        }
        throw new EncoderUnavailableException("encode-h264", "Unable to get MediaCodecInfo");
    }

    private MediaCodec createAvcEncoder() throws IOException {
        return MediaCodec.createEncoderByType("video/avc");
    }

    @Override
    @Nullable
    File encodeMedia(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames) throws EncodeException {
        // The retry runs only when the first attempt returned null and a profile was applied.
        // RuntimeExceptions become EncodeException and are not retried.
        File result = encodeWithSettings(context, recording, frames, true);
        if (result == null && useProfileLevel) {
            Debugger.recordBoolean("retry", true);
            Debugger.traceMessage("Failed to encode with custom profile/level combination. Attempting again without these settings");
            result = encodeWithSettings(context, recording, frames, false);
        }
        return result;
    }

    @Nullable
    private File encodeWithSettings(
            @NonNull Context context,
            @NonNull Recording recording,
            @NonNull List<File> frames,
            boolean useProfileLevel
    ) throws EncodeException {
        // Per-attempt state is reset here because the same instance may encode again for the
        // retry.
        this.recording = recording;
        this.trackIndex = 0;
        this.framesWritten = 0;
        this.useProfileLevel = useProfileLevel;
        int frameRate = recording.getFrameRate();
        // One Frame is reused for every decode and released in the finally block.
        Frame decodedFrame = new Frame(0, 0);
        try {
            // The input surface has to be created after configure and before start.
            codec = createCodec(buildFormat(recording.getWidth(), recording.getHeight(), useProfileLevel), frameRate);
            inputSurface = new EglWindowSurface(codec.createInputSurface());
            codec.start();

            // A failed delete is only traced; the muxer later writes to the same path.
            File file = getMediaType().getOutputFile(context, recording.getId(), recording.getOutputName());
            if (!UrlUtils.deleteFile(file)) {
                Debugger.traceMessage("Unable to delete previous MP4 file.");
            }
            // The EGL context has to be current on this thread before any bitmap is drawn.
            inputSurface.makeCurrent();

            BitmapFactory.Options options = createBitmapOptions(recording.getWidth(), recording.getHeight());

            // encodeFrame advances frameNum until it reports COMPLETE, after which passes only
            // drain. An ERROR pass skips the drain and moves on to the next frame. For example,
            // with 3 frames where frame 1 fails to decode: frame 0 is drawn and drained, frame 1
            // is skipped, frame 2 signals end of input, then draining repeats until end of stream.
            boolean endOfInput = false;
            FrameStatus frameResult = FrameStatus.INCOMPLETE;
            int frameNum = 0;

            outputBuffers = codec.getOutputBuffers();
            while (!endOfInput) {
                if (frameResult != FrameStatus.COMPLETE) {
                    frameResult = encodeFrame(context, options, frames, frameRate, frameNum++, decodedFrame);
                }
                if (frameResult != FrameStatus.ERROR) {
                    endOfInput = drainEncoder(context);
                }
            }
            // Frames that were undecodable or rejected by the surface.
            Debugger.recordInt("failedFrames", frames.size() - framesWritten);
            Debugger.recordLong("frameLoadTimeMs", frameLoadTimeMs);
            // With no frame written the result is null, which lets encodeMedia retry.
            if (framesWritten > 0) {
                return file;
            }
            return null;
        } catch (EncoderUnavailableException e) {
            Debugger.logRuntimeException(e);
            return null;
        } catch (RuntimeException e) {
            Debugger.logException("Exception during encoding", e);
            throw new EncodeException("Unknown error", e);
        } finally {
            decodedFrame.release();
            releaseResources();
        }
    }

    /**
     * The frame size and profile choice an encoder is probed with.
     */
    static class ImageEncoderOptions {
        final int width;
        final int height;
        final boolean useProfileLevel;

        ImageEncoderOptions(int width, int height, boolean useProfileLevel) {
            this.width = width;
            this.height = height;
            this.useProfileLevel = useProfileLevel;
        }
    }

    ImageEncoderOptions createOptions(int width, int height, boolean useProfileLevel) {
        return new ImageEncoderOptions(width, height, useProfileLevel);
    }

    /**
     * Probes the device: creates and configures an H.264 codec for the options, then releases it. Throws when there
     * is none.
     */
    void prepare(ImageEncoderOptions options, int frameRate) throws EncoderUnavailableException {
        // Also replaces bufferInfo and may clear the useProfileLevel field as side effects.
        createCodec(buildFormat(options.width, options.height, options.useProfileLevel), frameRate).release();
    }

    private static long frameTimeNanos(int frame, int frameRate) {
        // Timestamp in ns, e.g. frame 3 at 30 fps gives 3,000,000,000 / 30 = 100,000,000; a
        // frameRate of 0 throws ArithmeticException.
        return frame * 1000000000L / frameRate;
    }

    @Override
    @NonNull
    Handler getHandler() {
        return UrlUtils.newHandlerThread("MP4Encoder");
    }

    @Override
    boolean canShare(@NonNull Context context, @NonNull String recordingName, @Nullable String mediaId) {
        // Only an existing, non-empty file counts as shareable.
        File mp4 = getMediaType().fileFor(context, recordingName, mediaId);
        return mp4.exists() && mp4.length() > 0;
    }

    @NonNull
    MediaFormat buildFormat(int width, int height, boolean useProfileLevel)
            throws EncoderUnavailableException {
        // -1 means no profile or level has been chosen.
        int profile = -1;
        int level = -1;
        MediaCodecInfo codecInfo = findAvcEncoderInfo();
        MediaCodecInfo.CodecCapabilities capabilities =
                codecInfo.getCapabilitiesForType("video/avc");

        if (useProfileLevel) {
            // Strict > keeps the first entry listed for the top profile, so its level is the one
            // used.
            for (MediaCodecInfo.CodecProfileLevel info : capabilities.profileLevels) {
                if (SUPPORTED_PROFILES.contains(info.profile) && info.profile > profile) {
                    profile = info.profile;
                    level = info.level;

                    Debugger.recordInt("mp4Profile", profile);
                    Debugger.recordInt("mp4Level", level);
                }
            }
        }

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", UrlUtils.roundUpTo16(width), UrlUtils.roundUpTo16(height));
        // Surface input format, since frames arrive through createInputSurface and not through
        // byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 1,000,000 bits per second with a key frame every 1 second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        if (profile > -1 && level > -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_LEVEL, level);
        } else {
            // Marks that no profile was applied, so encodeMedia does not retry.
            this.useProfileLevel = false;
        }

        return format;
    }

    @NonNull
    @SneakyThrows
    MediaCodec createCodec(@NonNull MediaFormat format, int frameRate) {
        MediaCodec codec;
        // drainEncoder reuses this BufferInfo for every dequeue.
        bufferInfo = new MediaCodec.BufferInfo();
        try {
            // From Lollipop the lookup matches an encoder to the whole format; before that the
            // first encoder for the type is taken.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                codec = createCodecForFormat(format);
            } else {
                codec = createAvcEncoder();
            }
        } catch (IOException e) {
            throw new EncoderUnavailableException("encode-h264", "Unable to create MediaCodec", e);
        }
        // The frame rate is added only after the lookup, because on Lollipop findEncoderForFormat
        // fails for a format carrying a frame rate. This changes the caller's format object.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            EncoderUnavailableException ex = new EncoderUnavailableException("encode-h264", "Unable to configure codec", e);
            // Error code and diagnostic info are only available on CodecException from
            // Marshmallow. The codec is released before rethrowing so it isn't left open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e instanceof MediaCodec.CodecException) {
                ex.addDetail("code", ((MediaCodec.CodecException) e).getErrorCode());
                ex.addDetail("diagnostic", ((MediaCodec.CodecException) e).getDiagnosticInfo());
                ex.addDetail("codec", codec.getName());
            }
            codec.release();
            throw ex;
        }
        return codec;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private MediaCodec createCodecForFormat(MediaFormat format) throws IOException {
        MediaCodec codec;
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String name = mcl.findEncoderForFormat(format);

        // findEncoderForFormat returns null when no encoder matches, so it falls back to creation
        // by type.
        if (name == null) {
            codec = createAvcEncoder();
        } else {
            codec = MediaCodec.createByCodecName(name);
        }
        return codec;
    }

    private FrameStatus encodeFrame(
            Context context, BitmapFactory.Options options,
            List<File> frames, int frameRate, int frameNum, Frame decodedFrame)
    {
        File file;
        Bitmap image;
        long absPtsNanos;
        // True for the final index; an empty list makes frames.get(0) throw, which surfaces as
        // EncodeException.
        boolean lastFrame = frameNum == frames.size() - 1;

        file = frames.get(frameNum);

        long startFrameLoadNs = System.nanoTime();
        image = ServiceRegistry.getInstance().getBitmapDecoder().decode(file.getAbsolutePath(), options, decodedFrame);
        // Whole milliseconds per frame, truncated before they are summed.
        frameLoadTimeMs += (System.nanoTime() - startFrameLoadNs) / 1000000;
        // An undecodable last frame still signals end of input so draining can reach end of
        // stream, but it gets no padding.
        if (image == null) {
            Debugger.traceMessage("Unable to decode frame to bitmap, skipping");
            if (lastFrame) {
                codec.signalEndOfInputStream();
            }
            return lastFrame ? FrameStatus.COMPLETE : FrameStatus.ERROR;
        }

        // Based on framesWritten rather than frameNum, so skipped frames leave no gap in time: the
        // frame after a skip takes the skipped slot.
        absPtsNanos = frameTimeNanos(framesWritten, frameRate);

        FrameOverlay fo = recording.getLastFrameOverlay();
        // The overlay is applied only to the final frame.
        if (lastFrame && fo != null) {
            image = fo.addLastFrameOverlay(context, image);
        }

        if(inputSurface.drawBitmap(image, absPtsNanos)) {
            framesWritten += 1;
        }

        if (lastFrame) {
            // Padding is drawn before end of input is signalled, because the surface takes no
            // frames after signalEndOfInputStream.
            writePadding(context, absPtsNanos);
            codec.signalEndOfInputStream();
        }

        return lastFrame ? FrameStatus.COMPLETE : FrameStatus.INCOMPLETE;
    }

    /**
     * Holds the last frame for getLastFrameDelay with two drawBitmap(null) calls: one at pts
     * plus the delay, one half a frame later. dtNanos uses integer milliseconds per frame, e.g. 30
     * fps gives 33 * 500000 = 16,500,000 ns; rates above 1000 give 0.
     */
    private void writePadding(Context context, long absPtsNanos) {
        // A delay below 1 ms adds no padding.
        if (recording.getLastFrameDelay() < 1) {
            return;
        }
        long dtNanos = 1000 / recording.getFrameRate() * 500000L;

        // The delay in ms becomes ns, e.g. 500 ms adds 500,000,000.
        absPtsNanos += recording.getLastFrameDelay() * 1000000L;

        // Draining between the draws keeps the encoder's output moving; the return values are not
        // used here.
        drainEncoder(context);
        inputSurface.drawBitmap(null, absPtsNanos);
        drainEncoder(context);
        inputSurface.drawBitmap(null, absPtsNanos + dtNanos);
        drainEncoder(context);
    }

    /**
     * Takes one output buffer from the encoder and writes it to the muxer, creating the muxer
     * when the output format becomes known.
     *
     * Returns true once the end of the stream was seen, or when the muxer couldn't be created.
     */
    private boolean drainEncoder(Context context) {
        // The timeout is in microseconds: 500,000 is half a second.
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 500000);
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // The output buffers were replaced; fetch them and dequeue again.
            outputBuffers = codec.getOutputBuffers();
            // If this second dequeue gives another status code, the negative check below throws.
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 500000);
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Should happen before receiving buffers, and should only happen once.
            // The muxer is started with the encoder's output format.
            File file = getMediaType().getOutputFile(context, recording.getId(), recording.getOutputName());
            try {
                mediaMuxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IllegalArgumentException e) {
                Debugger.logException("MP4 output isn't supported on this device", e);
                // Returning true ends the main loop with no muxer set.
                return true;
            } catch(IOException e) {
                Debugger.debug("Error creating MP4 file: %s", Debugger.stackTraceOf(e));
                return true;
            }
            final MediaFormat outputFormat = codec.getOutputFormat();
            // A single video track is added, and the muxer starts before any sample is written.
            trackIndex = mediaMuxer.addTrack(outputFormat);
            mediaMuxer.start();
            return false;
        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // No output available yet.
            Debugger.traceMessage("Timed out waiting for OutputBuffer, requeueing");

            return false;
        }
        // Any other negative status is unexpected; encodeWithSettings turns it into
        // EncodeException.
        if (outputBufferIndex < 0) {
            throw new RuntimeException("Unknown error waiting for OutputBuffer");
        }
        // Read from the buffer last dequeued, which may be the second dequeue above.
        boolean endOfStream = ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // The codec config data was pulled out and fed to the muxer when we got
            // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
            bufferInfo.size = 0;
        }

        if (bufferInfo.size > 0) {
            ((Buffer) outputBuffers[outputBufferIndex]).position(bufferInfo.offset);
            ((Buffer) outputBuffers[outputBufferIndex]).limit(bufferInfo.offset + bufferInfo.size);

            mediaMuxer.writeSampleData(trackIndex, outputBuffers[outputBufferIndex], bufferInfo);
        }

        // The buffer goes back to the codec in every case, including empty and config buffers.
        codec.releaseOutputBuffer(outputBufferIndex, false);

        return endOfStream;
    }

    @Override
    MediaType getMediaType() {
        return MediaType.MP4;
    }

}
