package co.garlador.garlador;

import android.net.Uri;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializes a Share.
 */
class ShareSerializer implements Deserializer, Serializer<Share> {

    /**
     * Type token for the free-form "data" object, read back as a map of string keys to values.
     */
    final static Type shareType = new MapTypeToken().getType();

    private final ReferralStore referralCodes;

    ShareSerializer() {
        referralCodes = ServiceRegistry.getInstance().getReferralStore();
    }

    @Override
    public Object deserialize(JsonValue json, Type type, DeserializationContext context) {
        return readShare(json, type, context);
    }

    /**
     * Rebuilds a Share from the JSON written by serialize(). "id" wins over "shareId", and a
     * missing url becomes "/", missing data an empty map.
     */
    public Share readShare(JsonValue json, Type type, DeserializationContext context) {

        DateFormatter formatter = DateFormatter.create();

        JsonObjectValue object = json.asObject();
        String url = "/";
        if (object.get("url") != null) {
            url = object.get("url").asPrimitive().getAsString();
        }

        Map<String, Object> data = new HashMap<String, Object>();
        if (object.get("data") != null) {
            data = context.deserialize(object.get("data").asObject(), shareType);
        }

        ReferralCode code;
        // An "id" carries a user ID and is resolved through the referral store. A bare "shareId"
        // gives a code with no user ID.
        if (object.get("id") != null) {
            String encodedId = object.get("id").asPrimitive().getAsString();
            code = referralCodes.lookup(encodedId);
        } else if (object.get("shareId") != null) {
            String shareId = object.get("shareId").asPrimitive().getAsString();
            code = new ReferralCode(null, shareId);
        } else {
            // Every stored share needs one of the two keys, so the share can be matched by share
            // ID later.
            throw new JsonParseException("Serialized share missing one of the required properties id or shareId");
        }

        Share share = new Share(Uri.parse(url), data, code);

        if (object.get("state") != null) {
            share.setState(context.deserialize(object.get("state"), ShareState.class));
        }

        if (object.get("createdAt") != null) {
            // Each date parses from its own ParsePosition at index 0, since parsing moves the
            // position forward.
            share.setCreatedAt(formatter.parse(object.get("createdAt").asPrimitive().getAsString(), new ParsePosition(0)));
        }

        if (object.get("updatedAt") != null) {
            share.setUpdatedAt(formatter.parse(object.get("updatedAt").asPrimitive().getAsString(), new ParsePosition(0)));
        }

        if (object.get("isSubmitted") != null) {
            share.setSubmitted(object.get("isSubmitted").asPrimitive().getAsBoolean());
        }

        // Any stored `gifState` marks the share as a fallback
        if (object.get("gifState") != null) {
            share.markFallback();
        }

        if (object.get("mediaId") != null) {
            share.setMediaId(object.get("mediaId").getAsString());
        }

        JsonValue baseUrl = object.get("baseUrl");
        if (baseUrl != null) {
            share.setBaseUrl(baseUrl.getAsString());
        }

        return share;
    }

    /**
     * Mirrors readShare(): exactly one of "id" or "shareId" is written, chosen by whether the code
     * has a user ID.
     */
    public JsonValue serialize(Share object, Type type, SerializationContext context) {
        // A new formatter per call keeps a SimpleDateFormat, which is not thread-safe, from being
        // shared.
        SimpleDateFormat formatter = DateFormatter.create();
        JsonObjectValue json = new JsonObjectValue();

        ReferralCode code = object.getReferralCode();
        if (code.hasUserId()) {
            json.put("id", new JsonPrimitiveValue(code.toString()));
        } else {
            json.put("shareId", new JsonPrimitiveValue(code.getShareId()));
        }
        json.put("url", new JsonPrimitiveValue(object.getUrl().toString()));
        json.put("state", context.serialize(object.getState(), ShareState.class));
        json.put("isSubmitted", new JsonPrimitiveValue(object.isSubmitted()));
        // A missing date is written as an explicit JSON null rather than being left out.
        json.put("createdAt", object.getCreatedAt() != null ? new JsonPrimitiveValue(formatter.format(object.getCreatedAt())) : JsonNullValue.NULL);
        json.put("updatedAt", object.getUpdatedAt() != null ? new JsonPrimitiveValue(formatter.format(object.getUpdatedAt())) : JsonNullValue.NULL);
        if (object.isFallback()) {
            // Only the key's presence is read back, so the value itself is never checked.
            json.put("gifState", new JsonPrimitiveValue("fallback"));
        }
        if (object.getMediaId() != null) {
            json.put("mediaId", new JsonPrimitiveValue(object.getMediaId()));
        }
        json.put("data", context.serialize(object.getData()));

        String baseUrl = object.getBaseUrl();
        if (baseUrl != null) {
            json.put("baseUrl", new JsonPrimitiveValue(baseUrl));
        }

        return json;
    }
}
