package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of configuration parameters used to instantiate a new Share.
 */
public class ShareConfig extends ImmutableShareConfig {
    /**
     * Creates an empty share configuration
     */
    @Keep
    public ShareConfig() {}

    /**
     * Data to attach to a share
     * @param data a Map with string keys
     * @return This configuration instance for chaining
     */
    @Keep
    public ShareConfig data(@Nullable Map<String, Object> data) {
        // The map is kept by reference, and merge copies it into a new map.
        this.data = data;
        return this;
    }

    /**
     * Json-formatted data to attach to a share.
     * @param dataJson json to be deserialized into the share data, or null to clear it.
     * @return This configuration instance for chaining.
     */
    @Keep
    public ShareConfig dataAsJson(@Nullable String dataJson) {
        if (dataJson == null) {
            this.data = null;
        } else {
            // The JSON is parsed with Gson into ShareSerializer.MAP_TYPE. Malformed JSON makes
            // Gson throw, and the existing data is then left unchanged.
            this.data = ServiceRegistry.get().getGson().fromJson(dataJson, ShareSerializer.MAP_TYPE);
        }

        return this;
    }

    /**
     * Resource id for a fallback image for the share.
     * @param resourceId A DrawableRes the Id of the drawable set as fallback
     * @return This configuration instance for chaining
     */
    @Keep
    public ShareConfig fallbackImage(@DrawableRes int resourceId) {
        // merge treats this field as unset only when it is null.
        this.fallbackImage = resourceId;
        return this;
    }

    /**
     * URL for a fallback image for the share.
     * @param uri the uri that should be used as a fallback
     * @return This configuration instance for chaining
     */
    @Keep
    public ShareConfig fallbackImageAsset(@Nullable String uri) {
        this.fallbackImageAsset = uri;
        return this;
    }

    /**
     * A prefilled message for the send user.
     * @param message A custom message that will be prefilled.
     * @return This configuration instance for chaining
     */
    @Keep
    public ShareConfig message(@Nullable String message) {
        this.message = message;
        return this;
    }

    /**
     * Sets a custom title for the modal.
     * @param modalTitle The modal title
     * @return The config instance for chaining
     */
    @Keep
    public ShareConfig modalTitle(@Nullable String modalTitle) {
        this.modalTitle = modalTitle;
        return this;
    }

    /**
     * The id of the recording to use for the share.
     * @param recordingId the identifier chosen by the client.
     * @return This configuration instance for chaining
     */
    @Keep
    public ShareConfig recordingId(@Nullable String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    /**
     * The sharing strategy to use for the share.
     * @param strategy the sharing strategy
     * @return This configuration instance for chaining
     */
    @Keep
    public ShareConfig strategy(@NonNull SharingStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    /**
     * Sets the url for the share.
     *
     * @param url The url to share
     * @return This configuration instance for chaining
     */
    @Keep
    public ShareConfig url(@Nullable Uri url) {
        this.url = url;
        return this;
    }

    @NonNull
    ImmutableShareConfig merge(@Nullable ShareConfig source) {
        // Builds a new config. Scalar fields come from source when non-null, else from this. Data
        // maps are combined key by key, with source winning on clashes.
        ImmutableShareConfig config = new ImmutableShareConfig();

        // This config's data is copied first, so the result never shares either input's map. For
        // example, {a:1, b:2} merged with source {b:3} gives {a:1, b:3}.
        if (data != null) {
            config.data = new HashMap<String, Object>();
            config.data.putAll(data);
        }

        if (source == null) {
            config.recordingId = this.recordingId;
            config.fallbackImage = this.fallbackImage;
            config.fallbackImageAsset = this.fallbackImageAsset;
            config.url = this.url;
            config.strategy = this.strategy;
            config.message = this.message;
            config.modalTitle = this.modalTitle;
        } else {
            config.recordingId = source.recordingId == null
                    ? this.recordingId : source.recordingId;
            config.fallbackImage = source.fallbackImage == null
                    ? this.fallbackImage : source.fallbackImage;
            config.fallbackImageAsset = source.fallbackImageAsset == null
                    ? this.fallbackImageAsset : source.fallbackImageAsset;
            config.url = source.url == null
                    ? this.url : source.url;
            config.strategy = source.strategy == null
                    ? this.strategy : source.strategy;
            config.message = source.message == null
                    ? this.message : source.message;
            // Source data is added on top of the copy, and a new map is created if this config had
            // no data.
            if (source.data != null) {
                if (config.data == null) {
                    config.data = new HashMap<String, Object>();
                }
                config.data.putAll(source.data);
            }
            config.modalTitle = source.modalTitle == null
                    ? this.modalTitle : source.modalTitle;
        }

        return config;
    }
}
