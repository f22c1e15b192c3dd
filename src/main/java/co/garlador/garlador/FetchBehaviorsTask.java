/*
 * Runs one behaviors fetch: parses the body with the client's Gson and passes its data list to the
 * client's data listener, if one is set, inside one Debugger span.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import okhttp3.Request;

/**
 * GET /apps/{appId}/share-behaviors/android through the caching client, so the next cache check
 * finds the answer.
 */
final class FetchBehaviorsTask implements Runnable {
    private final ApiClient api;
    /**
     * Enqueue time, passed to Debugger.recordQueueWait once the task runs.
     */
    private final long startNs;
    private final String url;

    FetchBehaviorsTask(ApiClient api, long startNs, String url) {
        this.api = api;
        this.startNs = startNs;
        this.url = url;
    }

    @Override
    public void run() {
        Debugger.instrumentMediumDefault("get-share-behaviors");
        try {
            Debugger.recordQueueWait(startNs);
            String body = ApiClient.call(api.cacheClient, new Request.Builder().get().url(url).build());
            // A null body ends the task; the finally still ends the span.
            if (body == null) {
                return;
            }
            ShareBehaviors behaviors = api.gson.fromJson(body, ShareBehaviors.class);
            if (behaviors != null && api.dataListener != null) {
                api.dataListener.setShareBehaviors(behaviors.data);
            }
        } catch (JsonParseException e) {
            Debugger.logError(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }
}
