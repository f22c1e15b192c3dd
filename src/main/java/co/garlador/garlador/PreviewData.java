package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * The frames of a recording in playback order, each with its delay. Repeats by default. Read by the preview's
 * loader thread and the main thread.
 */
@Keep
public class PreviewData {
    private final List<PreviewFrame> frames;
    private boolean repeat = true;
    private int index = -1;

    PreviewData(@NonNull List<PreviewFrame> frames) {
        this.frames = frames;
    }

    @Keep
    public int getNumberOfFrames() {
        return frames.size();
    }

    @Keep
    public synchronized void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * The next frame, or null once the last one was handed out and the preview does not repeat.
     */
    @Keep
    @Nullable
    public synchronized PreviewFrame getNextFrame() {
        // With 3 frames the calls give 0, 1, 2, then 0 again when repeating, or null from then on
        // when not.
        if (index + 1 >= frames.size()) {
            // An empty list always yields null, even when repeating, so get() is never called on
            // it.
            if (!repeat || frames.isEmpty()) {
                return null;
            }
            index = -1;
        }
        return frames.get(++index);
    }

    /**
     * The frame last handed out, or the first before any was.
     */
    synchronized PreviewFrame currentFrame() {
        // With no frames this throws IndexOutOfBoundsException.
        return frames.get(Math.max(index, 0));
    }
}
