/*
 * Encodes a recording as a single PNG: only the final frame, decoded as the last frame, is saved
 * through the shared BitmapDecoder, on a handler named PNGEncoder.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

/**
 * The shared image encoder: writes the last frame of a recording, with the last-frame overlay, as a PNG.
 */
class EncoderCache extends MediaEncoder {

    @Override
    @NonNull
    Handler getHandler() {
        return UrlUtils.newHandlerThread("PNGEncoder");
    }

    @Override
    File encodeMedia(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames) throws EncodeException {
        if (frames.isEmpty()) {
            throw new EncodeException("No frames to encode", null);
        }
        // The true flag marks this as the last frame, as FallbackEncoder does for its final frame.
        Bitmap image = decodeFrame(context, recording, frames.get(frames.size() - 1), true);
        if (image == null) {
            throw new EncodeException("Unable to decode frame", null);
        }
        File file = getMediaType().getOutputFile(context, recording.getId(), recording.getOutputName());
        boolean saved = ServiceRegistry.getInstance().getBitmapDecoder().saveToFile(image, file);
        // The bitmap is recycled whether or not saving worked, and a failed save gives null
        // instead of throwing.
        image.recycle();
        return saved ? file : null;
    }

    @Override
    MediaType getMediaType() {
        return MediaType.PNG;
    }
}
