/*
 * Holds the settings of one share in package-visible fields that other classes of the package fill
 * in. The getters replace a missing value with a default: no drawable reads as 0, no message or
 * title as fixed English text, no recording ID as "", and no strategy as LINK. createShare turns
 * the stored url and data into a Share for a given referral code. For debugging, the config
 * renders itself three ways: toString shows the raw fields, writeProperties fills a Gson
 * JsonObject, and appendProperties writes a space-separated text line, the last two naming each
 * entry with a caller-given key prefix.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Immutable configuration of a share.
 *
 * @see ShareConfig
 */
class ImmutableShareConfig implements InstrumentValue {
    /**
     * The recording ID identifying the share.
     */
    String recordingId;

    /**
     * The {@link SharingStrategy} used when sending using this share.
     */
    SharingStrategy strategy;

    /**
     * The id of an Android drawable to be used as fallback image.
     */
    @DrawableRes
    Integer fallbackImage;

    /**
     * Name of an asset to be used as fallback image.
     */
    String fallbackImageAsset;

    /**
     * URL to be shared.
     */
    Uri url;

    /**
     * Key-value data attached to the share.
     */
    Map<String, Object> data;

    /**
     * The message to preface the shared GIF.
     */
    String message;

    /**
     * Title of the modal dialog presenting the shareable content.
     */
    String modalTitle;

    /**
     * Creates a {@link Share} from the url and data of this config.
     */
    @NonNull
    Share createShare(@NonNull ReferralCode referralCode) {
        // The url and data are passed on exactly as stored and may be null, because no default is
        // applied here as it is in the getters.
        return new Share(this.url, this.data, referralCode);
    }

    /**
     * @see {@link ShareConfig#getData()}
     */
    @Keep @Nullable
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * @see {@link ShareConfig#getFallbackImage()}
     */
    @Keep
    public int getFallbackImage() {
        // Unboxing a null Integer would throw, so a missing drawable ID reads as 0.
        // writeProperties and appendProperties treat 0 as meaning that no drawable is set.
        return fallbackImage == null ? 0 : fallbackImage;
    }

    /**
     * @see {@link ShareConfig#getFallbackImageAsset()}
     */
    @Keep @Nullable
    public String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    /**
     * @see {@link ShareConfig#getMessage()}
     */
    @Keep @NonNull
    public String getMessage() {
        return message == null ? "Check out this game I'm playing!" : message;
    }

    /**
     * @see {@link ShareConfig#getModalTitle()}
     */
    @Keep @NonNull
    public String getModalTitle() {
        return modalTitle == null ? "Share GIF" : modalTitle;
    }

    /**
     * @See {@link ShareConfig#getRecordingId()}
     */
    @Keep @NonNull
    public String getRecordingId() {
        // An unset ID reads as "" so that the @NonNull contract holds.
        return recordingId == null ? "" : recordingId;
    }

    /**
     * @See {@link ShareConfig#getStrategy()}
     */
    @Keep @NonNull
    public SharingStrategy getStrategy() { return strategy == null ? SharingStrategy.LINK : strategy; }

    /**
     * @See {@link ShareConfig#getUrl()}
     */
    @Keep @Nullable
    public Uri getUrl() {
        return url;
    }

    @Override
    public String toString() {
        StringBuilder values = new StringBuilder();
        values.append("ShareConfig(");
        values.append("recordingId=");
        values.append(recordingId);

        values.append(",strategy=");
        // This reads the field, not getStrategy, so an unset strategy prints as null rather than
        // LINK.
        values.append(this.strategy == null ? "null" : this.strategy.name());

        values.append(",fallbackImageAsset=");
        values.append(this.fallbackImageAsset == null ? "null" : this.fallbackImageAsset);

        values.append(",fallbackImage=");
        // A null Integer is appended as the text null by StringBuilder.append(Object).
        values.append(this.fallbackImage);

        values.append(",url=");
        values.append(this.url == null ? "null" : this.url);

        values.append(",data=");
        if (this.data == null) {
            values.append("null");
        } else {
            values.append("(");
            // For data {a=1, b=2} this loop writes "(a=1,b=2," and the deleteCharAt below turns it
            // into "(a=1,b=2)". An empty map skips the deletion and gives "()".
            for (final Map.Entry<String, Object> entry : this.data.entrySet()) {
                values.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
            }
            // Drop the trailing comma, if any entry was written
            if (!this.data.isEmpty()) {
                values.deleteCharAt(values.length() - 1);
            }
            values.append(")");
        }

        values.append(",modalTitle=");
        if (this.modalTitle == null) {
            values.append("null");
        } else {
            values.append("\"").append(this.modalTitle).append("\"");
        }

        values.append(")");

        return values.toString();
    }

    @Override
    public void writeProperties(@NonNull JsonObject computed, @NonNull String key) {
        // Null data is reported as zero entries.
        int numData = this.data != null ? this.data.size() : 0;
        computed.addProperty(key + ".dataSize", numData);

        final String fallbackImageAsset = this.getFallbackImageAsset();
        // A drawable takes precedence over an asset path. When neither is set, no fallback keys
        // are written at all.
        if (this.getFallbackImage() != 0) {
            computed.addProperty(key + ".fallback", "bitmap");
        } else if (fallbackImageAsset != null) {
            computed.addProperty(key + ".fallback", "path");
            computed.addProperty(key + ".fallbackExt", UrlUtils.parseExtension(fallbackImageAsset));
        }

        // The raw message and title are written, so unset values go in as JSON null rather than
        // their getter defaults. The strategy goes through its getter, so an unset one is recorded
        // as LINK.
        computed.addProperty(key + ".message", this.message);
        computed.addProperty(key + ".modalTitle", this.modalTitle);
        computed.addProperty(key + ".strategy", this.getStrategy().toString());
        if (this.url != null) {
            computed.addProperty(key + ".url", this.url.toString());
        }
    }

    @Override
    public void appendProperties(@NonNull StringBuilder pendingInstrumentation, @NonNull String key) {
        final String fallbackImageAsset = this.getFallbackImageAsset();
        int numData = this.data != null ? this.data.size() : 0;
        // With key "share" and a drawable set, the output starts "share.dataSize=2
        // share.fallback=bitmap share.message=".
        pendingInstrumentation.append(key).append(".dataSize=").append(numData).append(" ");
        // Unlike the JSON form, this label is always written, so with no fallback it is followed
        // directly by the next entry's space.
        pendingInstrumentation.append(key).append(".fallback=");
        if (this.getFallbackImage() != 0) {
            pendingInstrumentation.append("bitmap");
        } else if (fallbackImageAsset != null) {
            // Only the path case adds a fallbackExt entry, which needs its own separating space.
            pendingInstrumentation.append("path").append(" ");
            pendingInstrumentation.append(key).append(".fallbackExt=").append(UrlUtils.parseExtension(fallbackImageAsset));
        }

        pendingInstrumentation.append(" ").append(key).append(".message=");
        // Formatting of the value, including a null message, is left to
        // Instrumentation.appendValue.
        Instrumentation.appendValue(pendingInstrumentation, this.message);

        pendingInstrumentation.append(" ").append(key).append(".modalTitle=");
        Instrumentation.appendValue(pendingInstrumentation, this.modalTitle);

        pendingInstrumentation.append(" ").append(key).append(".strategy=");
        pendingInstrumentation.append(this.getStrategy().toString());

        pendingInstrumentation.append(" ").append(key).append(".url=");
        // The Uri is turned into a string first, or into null when unset.
        Instrumentation.appendValue(pendingInstrumentation, this.url != null ? this.url.toString() : null);
    }
}
