/*
 * Encodes a recording as a GIF. With a JniNativeBridge backend, raw frame pixels go to the native
 * writer in this order: initializeGif, analyzeGifFrame per frame for an adaptive palette,
 * addGifFrame per frame, then persistGif. Any other backend uses writeGif, which builds the file
 * in Java with gifencoder. Both paths skip frames that fail to decode and hold the final frame
 * longer.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.gifencoder.Color;
import com.squareup.gifencoder.ColorQuantizer;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.HashMultiset;
import com.squareup.gifencoder.Image;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.Multiset;
import com.squareup.gifencoder.UniformQuantizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The GIF encoder, always offered beside the MP4 one. It hands the frames' pixels to the native library's GIF writer;
 * without that library it writes the GIF in Java with gifencoder.
 */
class FallbackEncoder extends MediaEncoder {

    @Override
    @NonNull
    Handler getHandler() {
        return UrlUtils.newHandlerThread("GIFEncoder");
    }

    @Override
    @Nullable
    File encodeMedia(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames) throws EncodeException {
        // An empty list throws here, so both writers below always have at least one frame.
        if (frames.isEmpty()) {
            throw new EncodeException("No frames to encode", null);
        }
        NativeBridge backend = JNI.getBackend();
        // The volatile setting is read once, so one encode uses one table even if the app changes
        // it meanwhile.
        GifColorTable colorTable = GifSettings.colorTable;
        File file = getMediaType().getOutputFile(context, recording.getId(), recording.getOutputName());
        // The rate is floored at 1 to avoid dividing by zero: 15 fps gives 1000 / 15 = 66 ms, and
        // 0 gives 1000 ms.
        int delayMs = 1000 / Math.max(recording.getTargetPlaybackFrameRate(), 1);
        if (!(backend instanceof JniNativeBridge)) {
            return writeGif(context, recording, frames, colorTable, delayMs, file);
        }
        // The colour table goes to native code as its ordinal, so reordering GifColorTable changes
        // the value sent.
        backend.initializeGif(recording.getWidth(), recording.getHeight(), file.getAbsolutePath(), colorTable.ordinal());
        // An adaptive palette is built from every frame before any frame is added.
        if (colorTable == GifColorTable.ADAPTIVE) {
            for (File frame : frames) {
                byte[] pixels = readPixels(context, recording, frame, false);
                if (pixels != null) {
                    backend.analyzeGifFrame(pixels);
                }
            }
        }
        for (int i = 0; i < frames.size(); i++) {
            boolean last = i == frames.size() - 1;
            byte[] pixels = readPixels(context, recording, frames.get(i), last);
            if (pixels != null) {
                // Here the final frame's delay is getLastFrameDelay() alone, where writeGif adds
                // it to delayMs.
                backend.addGifFrame(pixels, last ? recording.getLastFrameDelay() : delayMs);
            }
        }
        // A negative persist result or a missing file is recorded and gives null, where writeGif
        // throws on I/O failure.
        if (backend.persistGif() < 0 || !file.exists()) {
            Debugger.recordString("error", "persist-gif");
            return null;
        }
        return file;
    }

    /**
     * The same frames as the native writer gets, each shown as long as the preview shows it.
     */
    @NonNull
    private File writeGif(Context context, Recording recording, List<File> frames, GifColorTable colorTable, int delayMs,
                          File file) throws EncodeException {
        ColorQuantizer quantizer = UniformQuantizer.INSTANCE;
        if (colorTable == GifColorTable.ADAPTIVE) {
            // One palette for the whole GIF, made from every frame before any frame is added.
            Multiset<Color> colors = new HashMultiset<>();
            for (File frame : frames) {
                Image image = readImage(context, recording, frame, false);
                for (int p = 0; image != null && p < image.getNumPixels(); p++) {
                    colors.add(image.getColor(p));
                }
            }
            // Median cut reduces the counted colours of all frames to at most 256, the limit of a
            // GIF palette.
            Set<Color> palette = MedianCutQuantizer.INSTANCE.quantize(colors, 256);
            // This quantizer ignores its arguments and returns the shared palette for every frame.
            quantizer = (original, maxColorCount) -> palette;
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            GifEncoder gif = new GifEncoder(out, recording.getWidth(), recording.getHeight(), 0);
            for (int i = 0; i < frames.size(); i++) {
                boolean last = i == frames.size() - 1;
                Image image = readImage(context, recording, frames.get(i), last);
                if (image != null) {
                    // The final frame shows for delayMs plus the last-frame delay: with 66 ms and
                    // a 2000 ms last-frame delay, that is 2066 ms.
                    gif.addImage(image, new ImageOptions().setColorQuantizer(quantizer)
                            .setDelay(last ? delayMs + recording.getLastFrameDelay() : delayMs, TimeUnit.MILLISECONDS));
                }
            }
            // Completes the GIF before try-with-resources closes the stream; any IOException,
            // including one from opening the file, becomes an EncodeException.
            gif.finishEncoding();
        } catch (IOException e) {
            throw new EncodeException("Unable to write the GIF", e);
        }
        return file;
    }

    @Nullable
    private Image readImage(Context context, Recording recording, File frame, boolean last) {
        Bitmap image = decodeFrame(context, recording, frame, last);
        if (image == null) {
            Debugger.traceMessage("Unable to decode frame to bitmap, skipping");
            return null;
        }
        int width = image.getWidth();
        // getPixels fills ARGB ints row by row with a stride of width, the layout Image.fromRgb
        // reads; the bitmap is recycled once they are copied.
        int[] rgb = new int[width * image.getHeight()];
        image.getPixels(rgb, 0, width, 0, 0, width, image.getHeight());
        image.recycle();
        return Image.fromRgb(rgb, width);
    }

    @Nullable
    private byte[] readPixels(Context context, Recording recording, File frame, boolean last) {
        Bitmap image = decodeFrame(context, recording, frame, last);
        if (image == null) {
            Debugger.traceMessage("Unable to decode frame to bitmap, skipping");
            return null;
        }
        // Sized by getByteCount, the buffer takes the bitmap's pixels raw, in its own config
        // layout, with no per-pixel conversion.
        ByteBuffer buffer = ByteBuffer.allocate(image.getByteCount());
        image.copyPixelsToBuffer(buffer);
        image.recycle();
        return buffer.array();
    }

    @Override
    MediaType getMediaType() {
        return MediaType.GIF;
    }
}
