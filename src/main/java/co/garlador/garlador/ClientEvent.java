package co.garlador.garlador;

/**
 * An event sent to POST /events.
 */
class ClientEvent {
    final String type;
    final Detail detail;

    ClientEvent(String type, Detail detail) {
        this.type = type;
        this.detail = detail;
    }

    static class Detail {
        /**
         * Non-null when the server should be polled again soon.
         */
        Boolean urgent;

        /**
         * Fields start null, so a new Detail asks for no early poll.
         */
        Detail() {
        }
    }
}
