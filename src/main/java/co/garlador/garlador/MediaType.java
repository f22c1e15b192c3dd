package co.garlador.garlador;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * The formats a recording is encoded to. Each file sits in the recording's directory, in the media id's sub-folder.
 */
enum MediaType {
    GIF(".gif", "image/gif"),
    PNG(".png", "image/png"),
    MP4(".mp4", "video/mp4");

    final String extension;
    final String mimeType;

    MediaType(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    File fileFor(Context context, String recordingId, String mediaId) {
        return UrlUtils.getRecordingMediaFile(context, recordingId, mediaId, extension, false);
    }

    File getOutputFile(Context context, String recordingId, String outputName) {
        return UrlUtils.getRecordingMediaFile(context, recordingId, outputName, extension, true);
    }

    /**
     * MP4 needs API 18 and an H.264 encoder on the device; the image formats are always written.
     */
    boolean isSupported(Context context) {
        if (this != MP4) {
            return true;
        }
        // The API level is checked first, so older devices never create the encoders.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        // A fresh encoder list is built on every call. The result is true as soon as one of them
        // produces MP4.
        for (MediaEncoder encoder : MediaEncoder.createEncoders(context)) {
            if (encoder.getMediaType() == MP4) {
                return true;
            }
        }
        return false;
    }
}
