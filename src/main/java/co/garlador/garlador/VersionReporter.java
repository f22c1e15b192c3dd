package co.garlador.garlador;

import androidx.annotation.Nullable;

/**
 * An event about a share, or about the host app, reported to the API server through the RenderController: its type,
 * the share token, and a payload.
 */
class VersionReporter extends ClientEvent {
    final String token;
    final Payload payload = new Payload();

    static class Payload {
        String channel;
        String appVersion;
        String shareId;
    }

    /**
     * token may be null, as it is for host-version events.
     */
    VersionReporter(String type, @Nullable String token) {
        super(type, new ClientEvent.Detail());
        this.token = token;
    }

    /**
     * Reports the version of the host app.
     */
    static void report(String hostVersion) {
        // No share token: this event is not tied to a share, and channel and shareId stay null.
        VersionReporter event = new VersionReporter("host-version", null);
        event.payload.appVersion = hostVersion;
        ServiceRegistry.getInstance().getRenderController().report(event);
    }
}
