package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * One frame of a preview: its file and how long it stays on screen.
 */
@Keep
public class PreviewFrame {
    @Keep
    public final String path;
    @Keep
    public final int delayMs;

    PreviewFrame(String path, int delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
