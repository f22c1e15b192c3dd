/*
 * Stores frames in a ring of at most maxSize files in the recording's directory, each named by its
 * slot number. nextFrameIndex gives the slot for the next frame, frameStored advances the count,
 * and getFiles lists the surviving slots from oldest to newest. bindRecording or restore must run
 * first, since they set the directory and maxSize; a maxSize of 0 makes the modulo throw
 * ArithmeticException. toJson and restore carry count, maxSize and the directory.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Overflow strategy that keeps the latest frames.
 *
 * Method used is circular indexing.
 */
class LatestOverflowStrategy extends BaseOverflowStrategy {

    LatestOverflowStrategy(final Context context) {
        super(context);
    }

    private int count;
    private int maxSize;

    private File fileAt(final int index) {
        return new File(file, Integer.toString(index));
    }

    @Override
    int nextFrameIndex(final boolean finalFrame) {
        // With maxSize 3 and count 4 the next slot is 1, overwriting the oldest frame; finalFrame
        // is ignored.
        return count % maxSize;
    }

    @Override
    public String getName() {
        return OverflowStrategy.LATEST.toString();
    }

    @Override
    public void frameStored() {
        this.count++;
    }

    @Override
    @NonNull
    List<File> getFiles() {
        final List<File> files = new ArrayList<File>(Math.min(count, maxSize));
        // Not yet wrapped: slots 0 to count-1 already run from oldest to newest.
        if (count <= maxSize) {
            for (int i = 0; i < count; i++) {
                files.add(fileAt(i % maxSize));
            }
        } else {
            // Wrapped: the oldest slot is count % maxSize. For count 5 and maxSize 3 this lists
            // slots 2, 0, 1, holding frames 2, 3, 4.
            int fileNumber = count % maxSize;
            for (int i = maxSize; i > 0; i--) {
                files.add(fileAt(fileNumber));
                fileNumber = (fileNumber + 1) % maxSize;
            }
        }
        return files;
    }

    @Override
    public int getFrameCount() {
        return Math.min(count, maxSize);
    }

    @Override
    public void bindRecording(final Recording recording) {
        // count is not reset here, so binding after frames were stored keeps the old count.
        this.file = UrlUtils.getSubDir(context, recording.getId());
        this.maxSize = recording.getMaxFrames();
    }

    @Override
    public JsonObject toJson(final JsonSerializationContext context) {
        final JsonObject json = new JsonObject();
        json.addProperty("recordingDirectory", file.getPath());
        json.addProperty("size", count);
        json.addProperty("maxSize", maxSize);
        return json;
    }

    @Override
    public void restore(final JsonObject json) {
        // All three keys are required; a missing key makes get return null and the chained call
        // throw NullPointerException.
        this.file = new File(json
                .get("recordingDirectory")
                .getAsString()
        );
        this.count = json
                .get("size")
                .getAsInt();
        this.maxSize = json
                .get("maxSize")
                .getAsInt();
    }
}
