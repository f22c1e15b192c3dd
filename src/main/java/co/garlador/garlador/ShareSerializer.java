/*
 * Converts a Share to and from a JSON object for Gson. readShare needs either an encoded "id",
 * which the referral store turns into a referral code, or a bare "shareId", and throws when both
 * are absent. serialize writes "id" when the code has a user ID and "shareId" otherwise, so a
 * written share is read back through the matching branch. Optional keys are skipped when absent.
 * Unset timestamps are written as JSON null, which the reader treats like a missing key. The
 * referral store is taken from the service registry once, at construction, and shared by every
 * call.
 */
package co.garlador.garlador;

import android.net.Uri;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

/**
 * Serializes a Share.
 */
class ShareSerializer implements JsonDeserializer, JsonSerializer<Share> {

    /**
     * Type token for a String-keyed map, used to turn the free-form "data" object into a
     * Map<String, Object>; a plain Map.class would lose the generic parameters.
     */
    final static Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    private final ReferralStore referralCodes;

    ShareSerializer() {
        referralCodes = ServiceRegistry.getInstance().getReferralStore();
    }

    @Override
    public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // Gson's entry point; the typed result of readShare is returned through the raw Object
        // signature.
        return readShare(json, type, context);
    }

    public Share readShare(JsonElement json, Type type, JsonDeserializationContext context) {

        // A fresh formatter for this call, used to parse both timestamps below.
        DateFormatter formatter = DateFormatter.create();

        JsonObject object = json.getAsJsonObject();
        // A share stored without "url" falls back to "/".
        String url = "/";
        if (object.get("url") != null) {
            url = object.get("url").getAsJsonPrimitive().getAsString();
        }

        // Starts empty so the share always gets a map, even when "data" is missing.
        Map<String, Object> data = new HashMap<String, Object>();
        if (object.get("data") != null) {
            data = context.deserialize(object.get("data").getAsJsonObject(), MAP_TYPE);
        }

        // "id" wins when both keys are present: {"id":"x","shareId":"y"} resolves "x" and ignores
        // "y".
        ReferralCode code;
        if (object.get("id") != null) {
            String encodedId = object.get("id").getAsJsonPrimitive().getAsString();
            code = referralCodes.resolve(encodedId);
        } else if (object.get("shareId") != null) {
            String shareId = object.get("shareId").getAsJsonPrimitive().getAsString();
            // Only the share ID is known here, so the code's first part is null, matching what
            // serialize writes for codes without a user ID.
            code = new ReferralCode(null, shareId);
        } else {
            throw new JsonParseException("Serialized share missing one of the required properties id or shareId");
        }

        Share share = new Share(Uri.parse(url), data, code);

        if (object.get("state") != null) {
            share.setState(context.deserialize(object.get("state"), ShareState.class));
        }

        // serialize writes JsonNull for an unset date, so both that and a missing key leave
        // createdAt unset.
        if (object.get("createdAt") != null && !object.get("createdAt").isJsonNull()) {
            share.setCreatedAt(formatter.parse(object.get("createdAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }

        if (object.get("updatedAt") != null && !object.get("updatedAt").isJsonNull()) {
            share.setUpdatedAt(formatter.parse(object.get("updatedAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }

        if (object.get("isSubmitted") != null) {
            share.setSubmitted(object.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
        }

        // Any stored `gifState` marks the share as a fallback
        if (object.get("gifState") != null) {
            share.markFallback();
        }

        // mediaId and baseUrl are written only when non-null, so absence here leaves them unset.
        if (object.get("mediaId") != null) {
            share.setMediaId(object.get("mediaId").getAsString());
        }

        JsonElement baseUrl = object.get("baseUrl");
        if (baseUrl != null) {
            share.setBaseUrl(baseUrl.getAsString());
        }

        return share;
    }

    /**
     * Mirrors readShare key for key; "gifState", "mediaId" and "baseUrl" are written only when
     * they carry a value.
     */
    public JsonElement serialize(Share object, Type type, JsonSerializationContext context) {
        DateFormatter formatter = DateFormatter.create();
        JsonObject json = new JsonObject();

        ReferralCode code = object.getReferralCode();
        if (code.hasUserId()) {
            // The code's string form is what readShare later passes to the referral store's
            // resolve.
            json.add("id", new JsonPrimitive(code.toString()));
        } else {
            json.add("shareId", new JsonPrimitive(code.getShareId()));
        }
        json.add("url", new JsonPrimitive(object.getUrl().toString()));
        json.add("state", context.serialize(object.getState(), ShareState.class));
        json.add("isSubmitted", new JsonPrimitive(object.isSubmitted()));
        json.add("createdAt", object.getCreatedAt() != null ? new JsonPrimitive(formatter.format(object.getCreatedAt())) : JsonNull.INSTANCE);
        json.add("updatedAt", object.getUpdatedAt() != null ? new JsonPrimitive(formatter.format(object.getUpdatedAt())) : JsonNull.INSTANCE);
        if (object.isFallback()) {
            // The value is never read back; readShare only checks that the key exists.
            json.add("gifState", new JsonPrimitive("fallback"));
        }
        if (object.getMediaId() != null) {
            json.add("mediaId", new JsonPrimitive(object.getMediaId()));
        }
        json.add("data", context.serialize(object.getData()));

        String baseUrl = object.getBaseUrl();
        if (baseUrl != null) {
            json.add("baseUrl", new JsonPrimitive(baseUrl));
        }

        return json;
    }
}
