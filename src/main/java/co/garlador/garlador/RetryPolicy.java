package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Whether a request to the API server is retried when its connection fails.
 */
@Keep
public enum RetryPolicy {
    /**
     * Requests are never retried.
     */
    NONE,
    /**
     * Requests are retried when their connection fails.
     */
    ON_CONNECTION_FAILURE
}
