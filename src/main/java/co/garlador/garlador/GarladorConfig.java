package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The configuration Garlador.start takes. Each setter returns the config, so calls chain.
 */
@Keep
public class GarladorConfig {
    @Nullable
    private Uri baseUri;
    @NonNull
    private String apiBaseUrl = "https://api.sdk.example";
    /**
     * 10000 ms, which is 10 s, for each connect, read and write.
     */
    private long httpTimeout = 10000;
    @NonNull
    private RetryPolicy retryPolicy = RetryPolicy.ON_CONNECTION_FAILURE;
    /**
     * Final and shared: setEventListener writes into this object, and getSettings returns this
     * same object.
     */
    private final Settings settings = new Settings();

    public GarladorConfig() {
    }

    /**
     * The base of the share links, and of the deep links the SDK handles. When null, it is made
     * from the garlador_base_url_host/path strings, or from the API key's domain.
     */
    @Nullable
    public Uri getBaseUri() {
        return baseUri;
    }

    @NonNull
    public GarladorConfig setBaseUri(@Nullable Uri baseUri) {
        // Null is allowed and brings back the derived base described above.
        this.baseUri = baseUri;
        return this;
    }

    /**
     * The URL of the API server, without a trailing slash.
     */
    @NonNull
    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    @NonNull
    public GarladorConfig setApiBaseUrl(@NonNull String apiBaseUrl) {
        // Not checked here, so a trailing slash is kept as given.
        this.apiBaseUrl = apiBaseUrl;
        return this;
    }

    /**
     * Connect, read and write timeout of each request to the API server, in milliseconds.
     */
    public long getHttpTimeout() {
        return httpTimeout;
    }

    @NonNull
    public GarladorConfig setHttpTimeout(long httpTimeoutMillis) {
        // Not range-checked here; the value is stored as given.
        this.httpTimeout = httpTimeoutMillis;
        return this;
    }

    @NonNull
    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    @NonNull
    public GarladorConfig setRetryPolicy(@NonNull RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /**
     * The listener of link, share and notification events, or null for none.
     */
    @NonNull
    public GarladorConfig setEventListener(@Nullable EventListener eventListener) {
        this.settings.eventListener = eventListener;
        return this;
    }

    @NonNull
    Settings getSettings() {
        return settings;
    }
}
