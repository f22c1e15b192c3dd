/*
 * Wraps the HTTP API. It builds two OkHttp clients that share Hawk signing, default Accept and
 * User-Agent headers, logging, DNS and timeouts, and gives one of them a disk cache. Entry points
 * check their input and build the request on the caller's thread, then pass a task to post, which
 * queues it on a single background handler thread. The listener setters and register fill plain
 * fields that the remaining methods read to forward results. isCacheStale reads only the cache and
 * passes any cached share behaviors to dataListener before fetchShareBehaviors decides whether to
 * queue a fetch.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import okhttp3.CacheControl;
import okhttp3.Cache;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class ApiClient implements DebugSink {

    /**
     * Used only to build the share-behaviors path in fetchShareBehaviors.
     */
    private final String appId;
    /**
     * Serves both as the Accept header value and as the content type of every JSON body sent from
     * this class.
     */
    private static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/vnd.garlador.v2+json");
    /**
     * Gson type tokens let the payload maps serialize with a declared generic type rather than the
     * runtime HashMap type.
     */
    private static final Type EVENTS_TYPE = new TypeToken<Map<String, Object>>() {}.getType();
    static final Type SHARE_TYPE = new TypeToken<Map<String, Share>>() {}.getType();

    final Gson gson = ServiceRegistry.getInstance().getGson();
    /**
     * Every task passed to post runs on this handler's thread one after another, in the order it
     * was posted.
     */
    private final Handler handler = UrlUtils.newHandlerThread("APIClient");
    /**
     * Volatile because it is written from the caller's thread and read from other threads.
     */
    volatile ShotObserver shotObserver;
    private ShareListener shareListener;
    private EventsListener eventsListener;
    @Nullable
    DataListener dataListener;
    private FileListener fileListener;
    private ShareUpdateListener shareUpdateListener;
    /**
     * Starts at 0, so the first debug submission is never throttled.
     */
    private long lastDebugSubmitMillis;

    /**
     * Both clients come from one builder chain, so they share interceptors, DNS, timeouts and
     * retry settings; only cacheClient has a cache.
     */
    final OkHttpClient uploadClient;
    final OkHttpClient cacheClient;
    final String baseUrl;

    public ApiClient(@NonNull ApiKey apiKey, IdStore idStore, String baseUrl, @NonNull String appName, @NonNull String appVersion, @Nullable String integration, @Nullable String integrationVersion, @NonNull File cache, long timeoutMillis, RetryPolicy retryPolicy) {
        this.appId = apiKey.getAppId();

        // The signer is keyed with the API key id and secret and carries the stored user id.
        HawkBuilder hawkBuilder =
                new HawkBuilder(apiKey.getId(), apiKey.getSecret())
                        .withUser(idStore.getId());

        // Hands every MediaType's MIME type to the Hawk builder.
        for (MediaType mt : MediaType.values()) {
            hawkBuilder.addType(mt.mimeType);
        }

        StringBuilder userAgentBuilder = new StringBuilder();
        // Example: "Garlador/5.0.3 MyGame/1.2 Android/30 (Pixel 5) unity/2021.3". The integration
        // is appended only when non-null, and its version only when the integration is present.
        userAgentBuilder.append("Garlador/")
                .append("5.0.3")
                .append(' ')
                .append(appName)
                .append('/')
                .append(appVersion)
                .append(" Android/")
                .append(Build.VERSION.SDK_INT)
                .append(" (")
                .append(Build.MODEL)
                .append(')');

        if (integration != null) {
            userAgentBuilder.append(' ').append(integration);
            if (integrationVersion != null) {
                userAgentBuilder.append('/').append(integrationVersion);
            }
        }

        Headers defaultHeaders = new Headers.Builder()
                .add("Accept", JSON_MEDIA_TYPE.toString())
                .add("User-Agent", userAgentBuilder.toString())
                .build();

        HttpLoggingConfig loggingConfig = new HttpLoggingConfig();
        // The logging interceptor is a network interceptor, so it sees each request after the
        // application interceptors (signing, default headers) have run. Connection retry is on
        // only for RetryPolicy.ON_CONNECTION_FAILURE.
        uploadClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(new HttpLoggingInterceptor(loggingConfig))
                .addInterceptor(hawkBuilder.build())
                .addInterceptor(new DefaultHeadersInterceptor(defaultHeaders))
                .dns(loggingConfig)
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(retryPolicy == RetryPolicy.ON_CONNECTION_FAILURE)
                .build();
        // Caps the disk cache at 2097152 bytes (2 MiB). newBuilder keeps every other setting of
        // uploadClient.
        this.cacheClient = uploadClient.newBuilder().cache(new Cache(cache, 2097152L)).build();

        this.baseUrl = baseUrl;
    }

    void dispatchShares(List<Share> shares) {
        if (shareUpdateListener != null) {
            shareUpdateListener.onSharesUpdated(shares);
        }
    }

    /**
     * Null or empty lists are ignored, as are event types other than the two share-opened kinds.
     * When share-opened events are present, shareListener must already be set, because this method
     * does not check it.
     */
    final void dispatchNotificationEvents(@Nullable List<NotificationEvent> events) {
        if (events == null || events.isEmpty()) {
            return;
        }
        for (NotificationEvent n : events) {
            if (n instanceof SentShareOpenedEvent) {
                shareListener.onSentShareOpened((SentShareOpenedEvent) n);
            } else if (n instanceof ReceivedShareOpenedEvent) {
                shareListener.onReceivedShareOpened((ReceivedShareOpenedEvent) n);
            }
        }
    }

    void dispatchShare(Share share) {
        if (shareUpdateListener != null) {
            shareUpdateListener.onSharesReceived(Collections.singletonList(share));
        }
    }

    void setShotObserver(ShotObserver shotObserver) {
        // Make sure the reference is visible to other threads
        this.shotObserver = shotObserver;
    }

    /**
     * Sends a body of the form {"data": events, "metrics": trace}, and the "metrics" key is added
     * only when the debugger has trace data.
     */
    void sendEvents(final List<ClientEvent> events, boolean handleNotifications) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("data", events);
        Map<String, Object> traceData = Debugger.getTraceData();
        if (traceData != null) {
            payload.put("metrics", traceData);
        }
        String reqBody = gson.toJson(payload, EVENTS_TYPE);
        Uri.Builder url = Uri.parse(baseUrl).buildUpon();
        // Uri.Builder.path replaces any path already in baseUrl, unlike the other endpoints, which
        // add to the baseUrl string.
        url.path("events");
        if (!handleNotifications) {
            url.appendQueryParameter("includeNotifications", "false");
        }
        Request request = new Request.Builder()
                .url(url.toString())
                .post(RequestBody.create(JSON_MEDIA_TYPE, reqBody))
                .build();

        // The start time is taken on the caller's thread, before the task waits in the handler
        // queue.
        long startTime = System.nanoTime();
        post(new SendEventsTask(this, startTime, request, events));
    }

    /**
     * Only the cache check runs under the instrumentation. The finally block ends it on the early
     * return as well as after posting.
     */
    void fetchShareBehaviors() {
        Debugger.instrumentMediumDefault("get-share-behaviors");
        try {
            String url = baseUrl + "/apps/" + appId + "/share-behaviors/android";
            if (!isCacheStale(url)) {
                return;
            }
            long startTime = System.nanoTime();
            post(new FetchBehaviorsTask(this, startTime, url));
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }

    /**
     * Returns true when the network should be asked. FORCE_CACHE never touches the network:
     * without a stored entry, cacheResponse() is null and the answer is true.
     */
    boolean isCacheStale(String url) {
        Request cacheOnlyRequest = new Request.Builder().get().url(url).cacheControl(CacheControl.FORCE_CACHE).build();
        Response response = null;
        try {
            response = cacheClient.newCall(cacheOnlyRequest).execute();

            boolean stale;
            if (response.cacheResponse() == null) {
                Debugger.recordString("cached", "none");
                return true;
            }
            // When the cached answer has no max-age, maxAgeSeconds() is -1, which gives -1000 ms.
            // The response then counts as stale as soon as one second has passed.
            long maxAge = response.cacheControl().maxAgeSeconds() * 1000L;
            long now = System.currentTimeMillis();
            Debugger.recordLong("maxAge", maxAge / 1000);
            Debugger.recordLong("age", (now - response.sentRequestAtMillis()) / 1000);
            // Example: max-age 600 means a stale result once more than 600,000 ms have passed
            // since the cached request was sent.
            stale = now > response.sentRequestAtMillis() + maxAge;

            ShareBehaviors shareBehaviors = null;
            try {
                // Cached behaviors are handed to dataListener even when stale, so it has data
                // while the refresh runs. A body that fails to parse forces stale.
                shareBehaviors = gson.fromJson(response.body().string(), ShareBehaviors.class);
            } catch (JsonParseException e) {
                Debugger.logError(e);
                stale = true;
            }
            if (shareBehaviors != null && dataListener != null) {
                Debugger.recordString("cached", stale ? "stale" : "fresh");
                dataListener.setShareBehaviors(shareBehaviors.data);
            }
            return stale;
        } catch (IOException e) {
            Debugger.logError(e);
            return true;
        } finally {
            // Closes the cached response on every path, including the early return.
            UrlUtils.closeQuietly(response);
        }
    }

    /**
     * The callback is not invoked when the method returns early because the list is empty or no
     * share has a user id.
     */
    void updateShares(@NonNull List<Share> shares, @NonNull Garlador.ShareCallback callback) {
        if (shares.isEmpty()) {
            Debugger.traceMessage("No shares given for update, ignoring");
            return;
        }
        Queue<String> referralCodes = new ArrayDeque<>();
        // Every share is marked unsubmitted, but only shares whose referral code has a user id are
        // queued for the update.
        for (Share s : shares) {
            if (s.getReferralCode().hasUserId()) {
                referralCodes.add(s.getReferralCode().toString());
            }
            s.setSubmitted(false);
        }
        if (referralCodes.isEmpty()) {
            Debugger.traceMessage("No shares with userId known, skipping update");
            return;
        }
        long start = System.nanoTime();
        // Stores a handler created on the calling thread before the task is queued.
        HandlerHolder.looperHandler.set(UrlUtils.createLooperHandler("share"));
        post(new UpdateSharesTask(this, start, referralCodes, callback));
    }

    void uploadGif(Context context, MediaType mediaType, File gifFile, Share share) {
        if (gifFile == null || share == null) {
            Debugger.trace("Error: Attempted GIF upload, but file or share object was null");
            return;
        }
        // Copies the file on the caller's thread. The task uploads the copy, and the original file
        // is left alone.
        File mediaFile = UrlUtils.copyGifToUpload(context, gifFile);
        if (mediaFile == null) {
            Debugger.traceMessage("Failed to copy media for upload, aborting");
            return;
        }
        long startTime = System.nanoTime();
        post(new UploadGifTask(this, startTime, share, mediaType, mediaFile));
    }

    void uploadShare(Share share) {
        if (share == null) {
            Debugger.trace("Error: Attempted to upload share, but was null");
            return;
        }

        Map<String, Object> payload = new HashMap<>();
        payload.put("data", share);
        // The body is {"data": share}, serialized with SHARE_TYPE.
        String reqBody = gson.toJson(payload, SHARE_TYPE);

        Request request = new Request.Builder()
                .url(baseUrl + "/shares")
                .post(RequestBody.create(JSON_MEDIA_TYPE, reqBody))
                .build();
        long startTime = System.nanoTime();
        post(new UploadShareTask(this, startTime, request, share));
    }

    @Override
    public void submitDebugData(Map<String, Object> data) {
        if (data == null) {
            Debugger.traceMessage("Ignoring null debug data");
            return;
        }
        long currentTime = System.currentTimeMillis();
        // The timestamp is updated before the request runs, so a failed send still blocks
        // resubmission for 30 s. Example: sent at 0 s, dropped at 20 s, sent again at 31 s.
        if (currentTime - lastDebugSubmitMillis < 30000) {
            Debugger.traceMessage("Not submitting debug data since it was recently submitted");
            return;
        }
        lastDebugSubmitMillis = currentTime;

        String payload = gson.toJson(data);
        Request request = new Request.Builder()
                .url(baseUrl + "/issues")
                .post(RequestBody.create(JSON_MEDIA_TYPE, payload))
                .build();
        long startTime = System.nanoTime();
        post(new SubmitDebugTask(this, startTime, request, payload));
    }

    /**
     * The event bus side: hands a registered listener to the setter of its type. Other objects are
     * ignored.
     */
    void register(Object listener) {
        // The checks are independent rather than else-if, so an object implementing several
        // listener interfaces is registered for each one.
        if (listener instanceof ShareListener) {
            setShareListener((ShareListener) listener);
        }
        if (listener instanceof ShotObserver) {
            setShotObserver((ShotObserver) listener);
        }
        if (listener instanceof EventsListener) {
            setEventsListener((EventsListener) listener);
        }
    }

    void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    void setEventsListener(EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    public void setFileListener(FileListener listener) {
        this.fileListener = listener;
    }

    public void setShareUpdateListener(ShareUpdateListener shareUpdateListener) {
        this.shareUpdateListener = shareUpdateListener;
    }

    /**
     * Passes only the first 8 characters of the code to the listener, so the code is expected to
     * be at least that long. The full code is logged.
     */
    void handleReferralCode(ReferralCode referralCode) {
        String code = referralCode.toString();
        if (code != null && this.shareListener != null) {
            shareListener.onReferralCode(code.substring(0, 8));
            Debugger.debug("Got referral code through share upload: %s", code);
        }
    }

    /**
     * eventsListener is told about the sent batch. The shot observer then polls every 5 min by
     * default, or every 10 s if any event in the batch has an urgent detail.
     */
    void updatePollInterval(List<ClientEvent> requestEvents) {
        if (eventsListener != null) {
            eventsListener.onEventsSent(requestEvents);
        }
        if (this.shotObserver != null) {
            long pollIntervalMillis = 5 * 60 * 1000;
            for (ClientEvent e : requestEvents) {
                if (e.detail.urgent != null) {
                    pollIntervalMillis = 10 * 1000;
                    break;
                }
            }
            shotObserver.setIntervalMillis(pollIntervalMillis);
        }
    }

    /**
     * Gives the file and share to fileListener.onMediaReady, then calls
     * shotObserver.onShotCreated. Each step is skipped if its listener is missing.
     */
    void notifyUploadFailed(File file, Share share) {
        if (fileListener != null) {
            fileListener.onMediaReady(file, share);
        }

        if (shotObserver != null) {
            shotObserver.onShotCreated();
        }
    }

    void handleShareOpened(ShareOpenedData event) {
        // Without a shareListener, everything below is skipped, including the debugger flag and
        // the warning sent by the server.
        if (shareListener == null) {
            return;
        }

        dispatchNotificationEvents(event.notifications);
        String referrerId = event.referralCode;
        if (referrerId != null) {
            shareListener.onReferralCode(referrerId);
        }
        Debugger.traceMessage(event.trace);
        if (event.debug != null) {
            Debugger.setEnabled(event.debug);
        }
        if (event.warning != null) {
            Debugger.warn(event.warning);
        }
    }

    /**
     * Runs the request on the calling thread and returns the body of a 2xx answer, or null (the
     * failure is logged).
     */
    @Nullable
    static String call(OkHttpClient client, Request request) {
        Response response = null;
        try {
            response = client.newCall(request).execute();
            // On a non-2xx response the body is not read. Only the path and status code are
            // logged.
            if (!response.isSuccessful()) {
                Debugger.trace("Request to %s failed with %d", request.url().encodedPath(), response.code());
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            Debugger.logError(e);
            return null;
        } finally {
            UrlUtils.closeQuietly(response);
        }
    }

    /**
     * Queues the task on the background handler thread rather than running it right away.
     */
    void post(Runnable runnable) {
        this.handler.post(runnable);
    }

}
