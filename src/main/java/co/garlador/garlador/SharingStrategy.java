package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * What a share puts first: the link to the game, or the recorded media.
 */
@Keep
public enum SharingStrategy {
    /**
     * Keep preserves the constant names under code shrinking.
     */
    LINK,
    MEDIA
}
