/*
 * Parses the JSON answer of POST /events with Gson's tree API. String fields become null when the
 * key is missing or JSON null, and debug stays null unless the key is present. Each notification
 * of a known type becomes a sent or received opened-share event.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The body POST /events answers: this user's id, the opened-share notifications and the server's
 * debug settings.
 */
final class ShareOpenedData {
    @Nullable
    List<NotificationEvent> notifications;
    @Nullable
    String referralCode;
    @Nullable
    String trace;
    @Nullable
    Boolean debug;
    @Nullable
    String warning;

    /**
     * Notifications are "sent-share-opened" (a share of this user was opened by receiverUserId) or
     * "received-share-opened" (this user opened a share of senderUserId); other types are skipped.
     */
    static ShareOpenedData parse(Gson gson, String body) {
        JsonObject json = gson.fromJson(body, JsonObject.class);
        ShareOpenedData data = new ShareOpenedData();
        data.referralCode = string(json, "referralCode");
        data.trace = string(json, "trace");
        data.warning = string(json, "warning");
        data.debug = json.has("debug") && !json.get("debug").isJsonNull() ? json.get("debug").getAsBoolean() : null;
        // The list is created before the key is checked, so a parsed result never carries a null
        // list; it is empty when the key is missing or is not an array.
        data.notifications = new ArrayList<>();
        if (json.has("notifications") && json.get("notifications").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("notifications")) {
                // An element that is not an object makes getAsJsonObject throw
                // IllegalStateException, which ends the whole parse.
                JsonObject n = element.getAsJsonObject();
                // A missing isFirstSession counts as false.
                boolean firstSession = n.has("isFirstSession") && n.get("isFirstSession").getAsBoolean();
                // A notification without a share key gets a null share.
                Share share = n.has("share") ? gson.fromJson(n.get("share"), Share.class) : null;
                Date date = DateFormatter.getInstance().parse(string(n, "createdAt"), new ParsePosition(0));
                // When the formatter yields no date, the notification is stamped with the current
                // time.
                if (date == null) {
                    date = new Date();
                }
                if ("sent-share-opened".equals(string(n, "type"))) {
                    data.notifications.add(new SentShareOpenedEvent(firstSession, string(n, "receiverUserId"), share, date));
                } else if ("received-share-opened".equals(string(n, "type"))) {
                    data.notifications.add(new ReceivedShareOpenedEvent(firstSession, string(n, "senderUserId"), share, date));
                }
            }
        }
        return data;
    }

    @Nullable
    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // JSON null counts as absent; numeric and boolean primitives come back in their string
        // form.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
