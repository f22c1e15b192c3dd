/*
 * Sends a prepared share request on the upload client and passes the server's answer on. A null
 * body from ApiClient.call ends the task quietly, and a body Gson cannot parse is logged.
 * Otherwise the accepted share is dispatched, and its referral code goes to the API client's
 * referral handling when it holds a user id. Queue wait since startNs is recorded first, and
 * instrumentation ends in the finally block on every path.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.util.Map;

import okhttp3.Request;

/**
 * POST /shares; the server answers the share with its full referral code, which carries this
 * user's id.
 */
final class UploadShareTask implements Runnable {
    private final ApiClient api;
    private final long startNs;
    private final Request request;
    private final Share share;

    UploadShareTask(ApiClient api, long startNs, Request request, Share share) {
        this.api = api;
        this.startNs = startNs;
        this.request = request;
        this.share = share;
    }

    @Override
    public void run() {
        Debugger.instrumentMediumDefault("upload-share");
        try {
            Debugger.recordQueueWait(startNs);
            String body = ApiClient.call(api.uploadClient, request);
            if (body == null) {
                return;
            }
            Map<String, Share> answer = api.gson.fromJson(body, ApiClient.SHARE_TYPE);
            // Falls back to the share that was sent when Gson yields no map or the map has no
            // "data" entry, so dispatchShare always gets a share.
            Share accepted = answer == null || answer.get("data") == null ? share : answer.get("data");
            api.dispatchShare(accepted);
            if (accepted.getReferralCode().hasUserId()) {
                api.handleReferralCode(accepted.getReferralCode());
            }
        } catch (JsonParseException e) {
            Debugger.logError(e);
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }
}
