package co.garlador.garlador;

/**
 * Encoding a recording failed; the caller falls back.
 */
class EncodeException extends Exception {
    /**
     * cause may be null when no underlying exception exists.
     */
    EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
