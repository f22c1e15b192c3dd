/*
 * Drains a queue of referral codes, fetching each share with a GET on the upload client and
 * collecting the data field of every answer that parses. Codes whose request yields no body, or
 * whose body fails to parse, are skipped; parse failures are logged. The API client's dispatch and
 * then the callback run on this thread, and only when at least one share was found.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import okhttp3.Request;

/**
 * GET /shares/{referralCode} for each code, then hands the shares the server knows to the listener
 * and the callback.
 */
final class UpdateSharesTask implements Runnable {
    private final ApiClient api;
    private final long startNs;
    private final Queue<String> referralCodes;
    private final Garlador.ShareCallback callback;

    UpdateSharesTask(ApiClient api, long startNs, Queue<String> referralCodes, Garlador.ShareCallback callback) {
        this.api = api;
        this.startNs = startNs;
        this.referralCodes = referralCodes;
        this.callback = callback;
    }

    @Override
    public void run() {
        Debugger.instrumentMediumDefault("update-shares");
        try {
            Debugger.recordQueueWait(startNs);
            List<Share> shares = new ArrayList<>();
            String code;
            // poll removes each code as it is handled, so the queue is empty when the loop ends.
            while ((code = referralCodes.poll()) != null) {
                // The code is appended to the path as is, without URL encoding.
                String body = ApiClient.call(api.uploadClient, new Request.Builder().get().url(api.baseUrl + "/shares/" + code).build());
                if (body == null) {
                    continue;
                }
                try {
                    Map<String, Share> answer = api.gson.fromJson(body, ApiClient.SHARE_TYPE);
                    // A null answer or a missing data field is ignored. For example, with codes A
                    // and B where B's request returns null, shares holds one item and both
                    // consumers get a list of one.
                    if (answer != null && answer.get("data") != null) {
                        shares.add(answer.get("data"));
                    }
                } catch (JsonParseException e) {
                    Debugger.logError(e);
                }
            }
            if (!shares.isEmpty()) {
                api.dispatchShares(shares);
                callback.shares(shares);
            }
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }
}
