package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Decides which frames a recording keeps once it has more than its max frames: the newest, frames spread over the
 * whole recording, or the frames around the highest score.
 */
@Keep
public enum OverflowStrategy {
    LATEST,
    TIMELAPSE,
    HIGHLIGHT
}
