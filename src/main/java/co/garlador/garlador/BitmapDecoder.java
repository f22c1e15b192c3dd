package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes frame files. Frames are PNG files, written and read in Java.
 */
class BitmapDecoder {

    /**
     * Decodes a frame file, reusing options.inBitmap when given, and records its size in frame. Null when the file
     * cannot be decoded.
     */
    @Nullable
    Bitmap decode(@NonNull String path, @Nullable BitmapFactory.Options options, @NonNull Frame frame) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (IllegalArgumentException e) {
            // inBitmap cannot hold this frame: decode into a new bitmap.
            Debugger.debug("Unable to reuse bitmap for %s", path);
            // inBitmap must be cleared, or the retry fails the same way.
            options.inBitmap = null;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        if (bitmap != null) {
            // Only a successful decode updates frame, so when the decode gives null, frame keeps
            // its previous size.
            frame.width = bitmap.getWidth();
            frame.height = bitmap.getHeight();
        }
        return bitmap;
    }

    boolean saveToFile(@NonNull Bitmap bitmap, @NonNull File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 is ignored. A false result means compress
            // failed. The stream is closed either way.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Debugger.debug("Unable to write frame %s: %s", file.getAbsolutePath(), Debugger.stackTraceOf(e));
            return false;
        } finally {
            UrlUtils.closeQuietly(out);
        }
    }
}
