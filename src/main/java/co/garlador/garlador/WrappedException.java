package co.garlador.garlador;

/**
 * An exception thrown by the app's own code inside an SDK call, which the SDK rethrows instead of
 * swallowing.
 */
final class WrappedException extends RuntimeException {
    /**
     * Takes only unchecked exceptions, so getCause always returns a RuntimeException.
     */
    WrappedException(RuntimeException cause) {
        super(cause);
    }
}
