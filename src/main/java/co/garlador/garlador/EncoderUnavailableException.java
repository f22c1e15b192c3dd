package co.garlador.garlador;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device has no usable encoder for a format. The event names the encoder; details say why.
 */
class EncoderUnavailableException extends Exception {
    final String event;
    /**
     * A linked map, so the details print in the order they were added.
     */
    final Map<String, Object> details = new LinkedHashMap<>();

    EncoderUnavailableException(String event, String message) {
        super(message);
        this.event = event;
    }

    EncoderUnavailableException(String event, String message, Throwable cause) {
        super(message, cause);
        this.event = event;
    }

    void addDetail(String name, Object value) {
        details.put(name, value);
    }

    void report() {
        // The event name is recorded before the trace, which lists the message and the details.
        Debugger.recordString("unavailable", event);
        Debugger.trace("%s unavailable: %s %s", event, getMessage(), details);
    }
}
