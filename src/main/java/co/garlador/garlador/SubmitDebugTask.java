/*
 * Sends a prepared debug-report request on the upload client after recording how long it waited in
 * the queue. A null response is only traced, with the payload's length, and is not retried here.
 */
package co.garlador.garlador;

import okhttp3.Request;

/**
 * POST /issues with a debug report.
 */
final class SubmitDebugTask implements Runnable {
    private final ApiClient api;
    private final long startNs;
    private final Request request;
    private final String payload;

    SubmitDebugTask(ApiClient api, long startNs, Request request, String payload) {
        this.api = api;
        this.startNs = startNs;
        this.request = request;
        this.payload = payload;
    }

    @Override
    public void run() {
        Debugger.recordQueueWait(startNs);
        if (ApiClient.call(api.uploadClient, request) == null) {
            Debugger.traceMessage("Debug data of " + payload.length() + " characters was not accepted");
        }
    }
}
