/*
 * Posts a prepared batch of events on the upload client, hands the parsed answer to the API
 * client, then updates the poll interval from the events that were sent. A null body ends the run
 * early, and neither step happens.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.util.List;

import okhttp3.Request;

/**
 * POST /events; the answer carries this user's id, notifications and debug settings.
 */
final class SendEventsTask implements Runnable {
    private final ApiClient api;
    private final long startNs;
    private final Request request;
    private final List<ClientEvent> events;

    SendEventsTask(ApiClient api, long startNs, Request request, List<ClientEvent> events) {
        this.api = api;
        this.startNs = startNs;
        this.request = request;
        this.events = events;
    }

    @Override
    public void run() {
        Debugger.instrumentMediumDefault("send-events");
        try {
            Debugger.recordQueueWait(startNs);
            String body = ApiClient.call(api.uploadClient, request);
            if (body == null) {
                return;
            }
            try {
                // Parse failures are logged and swallowed, so a malformed answer still lets the
                // poll interval below be updated.
                api.handleShareOpened(ShareOpenedData.parse(api.gson, body));
            } catch (JsonParseException | IllegalStateException e) {
                Debugger.logError(e);
            }
            api.updatePollInterval(events);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }
}
