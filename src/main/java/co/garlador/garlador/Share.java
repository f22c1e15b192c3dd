/*
 * Models one share: its referral code, state, a url cut down to path, query and fragment, an
 * attached data map, timestamps, and media and fallback flags, with JSON names given by
 * SerializedName. The constructor starts a share in SENT state, stamps both dates with the current
 * time and normalizes the url. Later, buildShareUri turns that relative url into a full https link
 * under a given domain and identifier, appending the referral code. Shares sort newest first.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Share implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    @NonNull
    private ReferralCode referralCode;

    @SerializedName("state")
    private ShareState state;

    @SerializedName("url")
    private Uri url;

    @SerializedName("mediaId")
    private String mediaId;

    @SerializedName("baseUrl")
    private String baseUrl;

    @SerializedName("gifState")
    private String gifState;

    @SerializedName("isSubmitted")
    private boolean isSubmitted = false;

    @SerializedName("createdAt")
    private Date createdAt;

    @SerializedName("updatedAt")
    private Date updatedAt;

    @SerializedName("data")
    private Map<String, Object> data;

    /**
     * A null data map is replaced with a new empty HashMap. A supplied map is stored by reference,
     * so later changes to it show through getData.
     */
    Share(@Nullable Uri uri, @Nullable Map<String, Object> data, @NonNull ReferralCode referralCode) {
        this.referralCode = referralCode;
        this.state = ShareState.SENT;
        // Both fields point to the same Date instance until one of the setters replaces it.
        this.createdAt = this.updatedAt = UrlUtils.currentDate();

        this.data = data == null ? new HashMap<String, Object>() : data;
        normalizeUrl(uri);
    }

    @NonNull
    String shareId() {
        return referralCode.getShareId();
    }

    void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Compare in descending order of creation
     * @param another another object
     * @return Sends the one created last to the top
     */
    @Override
    public int compareTo(@NonNull Object another) {
        // The argument is cast to Share, so comparing against any other type throws
        // ClassCastException.
        return compareCreatedAt((Share) another);
    }

    boolean isFallback() {
        // True only after markFallback, or when gifState was deserialized as "fallback".
        return "fallback".equals(gifState);
    }

    String getBaseUrl() {
        return baseUrl;
    }

    @Keep
    @NonNull public Date getCreatedAt() {
        return createdAt;
    }

    @Keep
    @NonNull public Map<String, Object> getData() {
        return data;
    }

    @Keep
    @NonNull public String getDataAsJson() {
        return ServiceRegistry.get().getGson().toJson(data);
    }

    @Keep
    @NonNull public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Keep
    @NonNull public ShareState getState() {
        return state;
    }

    @Keep
    @NonNull public Date getUpdatedAt() {
        return updatedAt;
    }

    @Keep
    @NonNull public Uri getUrl() {
        return url;
    }

    boolean isSubmitted() {
        return isSubmitted;
    }

    @Nullable
    String getMediaId() {
        return mediaId;
    }

    @NonNull
    @Override
    public String toString() {
        DateFormat df = new IsoDateFormat();
        return String.format(Locale.ENGLISH,
                "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, createdAt=%s, updatedAt=%s)",
                state,
                referralCode.toString(true),
                url,
                data,
                df.format(createdAt),
                df.format(updatedAt));
    }

    /**
     * Keeps only the path, query and fragment of the given uri
     */
    private void normalizeUrl(@Nullable Uri uri) {
        if (uri == null) {
            // With no uri, the share points at the root path "/".
            this.url = Uri.parse("/");
            return;
        }
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.encodedPath(uri.getEncodedPath());
            builder.encodedQuery(uri.getEncodedQuery()).fragment(uri.getFragment());
            this.url = builder.build();
        } catch (RuntimeException e) {
            // If building fails, the share falls back to the root path instead of propagating the
            // exception.
            Debugger.logRuntimeException(e);
            this.url = Uri.parse("/");
        }
    }

    void setState(ShareState state) {
        this.state = state;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    void setBaseUrlFromUri(@NonNull Uri baseUri) {
        // Stores host and path joined with no scheme, so host example.com with path /app gives
        // "example.com/app".
        baseUrl = baseUri.getHost() + baseUri.getPath();
    }

    void setBaseUrl(@NonNull String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Builds a url to put in the share modal.
     * @param domain The host to use
     * @param identifier The path within the domain, or null or empty for the root
     * @return The resulting uri
     */
    @NonNull
    Uri buildShareUri(@NonNull String domain, @Nullable String identifier) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(domain);
        // A null or empty identifier gives the root path. Otherwise the builder makes the
        // identifier absolute because an authority is set.
        builder.encodedPath(identifier == null || identifier.isEmpty() ? "/" : identifier);

        // A stored path of "/" counts as empty, and a leading slash is stripped before appending
        // so segments are joined with a single slash. For example, identifier "abc" plus stored
        // path /p/q gives the path /abc/p/q.
        String path = url.getEncodedPath().equals("/") ? "" : url.getEncodedPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (!path.isEmpty()) {
            builder.appendEncodedPath(path);
        }

        // The stored query is copied unchanged. The _m parameter below is appended after it,
        // giving for example ?x=1&_m=....
        if (url.getEncodedQuery() != null) {
            builder.encodedQuery(url.getEncodedQuery());
        }
        if (referralCode.hasUserId()) {
            // The value is the compact toString form, the user ID followed by the share ID. It is
            // added only when a user ID resolves, either from the code itself or from preferences.
            builder.appendQueryParameter("_m", referralCode.toString());
        }
        builder.fragment(url.getFragment());
        return builder.build();
    }

    void markFallback() {
        gifState = "fallback";
    }

    void setMediaId(@Nullable String mediaId) {
        this.mediaId = mediaId;
    }

    void setSubmitted(boolean submitted) {
        isSubmitted = submitted;
    }

    public int compareCreatedAt(@NonNull Share another) {
        // The arguments are reversed to give descending order: if this share was created at 10:00
        // and another at 11:00, the result is positive, so the newer share sorts first.
        return another.createdAt.compareTo(createdAt);
    }
}
