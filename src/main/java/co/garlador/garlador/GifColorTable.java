package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * How GIF colours are chosen: one palette analysed from all frames of the recording, or a fixed web-safe palette.
 */
@Keep
public enum GifColorTable {
    /**
     * The order matters, because the native GIF writer receives the ordinal.
     */
    ADAPTIVE,
    WEB_SAFE
}
