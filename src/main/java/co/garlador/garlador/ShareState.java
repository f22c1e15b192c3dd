package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * State of a share.
 */
@Keep
public enum ShareState {
    /**
     * The only state; Keep preserves the constant names under code shrinking.
     */
    SENT
}
