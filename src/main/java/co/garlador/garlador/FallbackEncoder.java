package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The GIF encoder, always offered beside the MP4 one. It hands the frames' pixels to the native library's GIF writer;
 * without that library nothing is persisted and the share falls back to its fallback image.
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
        if (frames.isEmpty()) {
            throw new EncodeException("No frames to encode", null);
        }
        NativeBridge2 backend = JNI.getBackend();
        GifColorTable colorTable = GifSettings.colorTable;
        File file = getMediaType().getOutputFile(context, recording.getId(), recording.getOutputName());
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
        int delayMs = 1000 / Math.max(recording.getTargetPlaybackFrameRate(), 1);
        for (int i = 0; i < frames.size(); i++) {
            boolean last = i == frames.size() - 1;
            byte[] pixels = readPixels(context, recording, frames.get(i), last);
            if (pixels != null) {
                backend.addGifFrame(pixels, last ? recording.getLastFrameDelay() : delayMs);
            }
        }
        if (backend.persistGif() < 0 || !file.exists()) {
            Debugger.recordString("error", "persist-gif");
            return null;
        }
        return file;
    }

    @Nullable
    private byte[] readPixels(Context context, Recording recording, File frame, boolean last) {
        Bitmap image = decodeFrame(context, recording, frame, last);
        if (image == null) {
            Debugger.traceMessage("Unable to decode frame to bitmap, skipping");
            return null;
        }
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
