/*
 * Converts a Recording to and from a Gson JSON object. Reading rebuilds a RecordingConfig from
 * stored keys through its chaining setters, wraps it in a new Recording, then applies the stored
 * frame rate, media id, size and finish date. Writing emits the keys reading expects from the
 * Recording's getters, with the finish date as an ISO 8601 string including milliseconds. A date
 * that is missing or fails to parse reads back as null.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

class RecordingSerializer implements JsonDeserializer<Recording>, JsonSerializer<Recording> {
    @Override
    public Recording deserialize(JsonElement sourceObject, Type type, JsonDeserializationContext ctx) {
        return parseRecording(sourceObject, type, ctx);
    }

    /**
     * Keys such as identifier, targetFrameRate, maxFrames, peakLocation, frameRate, width and
     * height are read without a presence check, so if one is missing, get returns null and the
     * following getAs call throws.
     */
    public Recording parseRecording(JsonElement sourceObject, Type type, JsonDeserializationContext ctx)  {
        JsonObject object = sourceObject.getAsJsonObject();

        RecordingConfig config = new RecordingConfig();
        BaseOverflowStrategy baseOverflowStrategy = ctx.deserialize(object.get("overflowStrategy"), BaseOverflowStrategy.class);

        Rect cropRect = ctx.deserialize(object.get("cropRect"), Rect.class);

        // The config setters clamp stored values on the way in, so a maxFrames of 0 becomes 1, a
        // negative lastFrameDelay becomes 0 and a peakLocation of 1.5 becomes 1.0.
        config.setOverflowStrategy(baseOverflowStrategy)
                .id(object.get("identifier").getAsString())
                .setCropRect(cropRect)
                .frameRate(object.get("targetFrameRate").getAsInt())
                .lastFrameDelay(object.get("lastFrameDelay").getAsInt())
                .maxFrames(object.get("maxFrames").getAsInt())
                .playbackFrameRate(object.get("targetPlaybackFrameRate").getAsInt())
                .peakLocation(object.get("peakLocation").getAsDouble());

        // At most one overlay source is applied, tried in this order: an asset URL, then a
        // drawable resource id, then a serialized FrameOverlay. A resource id of 0 is skipped and
        // leaves the overlay unset.
        if (object.has("lastFrameOverlayUrl")) {
            config.lastFrameOverlayAsset(object.get("lastFrameOverlayUrl").getAsString());
        } else if (object.has("lastFrameOverlayImage")) {
            int lastFrameOverlayImage = object.get("lastFrameOverlayImage").getAsInt();
            if (lastFrameOverlayImage != 0) {
                config.lastFrameOverlay(lastFrameOverlayImage);
            }
        } else if (object.has("lastFrameOverlay")) {
            FrameOverlay frameOverlay = ctx.deserialize(object.get("lastFrameOverlay"), FrameOverlay.class);
            config.setLastFrameOverlay(frameOverlay);
        }

        Recording recording = new Recording(config, false);
        // This frameRate key is stored on the Recording itself, separate from targetFrameRate,
        // which went into the config above.
        recording.setFrameRate(object.get("frameRate").getAsInt());

        if (object.has("mediaId")) {
            recording.setMediaId(object.get("mediaId").getAsString());
        }

        recording.setSize(object.get("width").getAsInt(), object.get("height").getAsInt());

        // A null result from parseDateField is passed on as is, so the recording's finish date may
        // be null.
        Date dateFinished = parseDateField(object, "dateFinished");
        recording.setDateFinished(dateFinished);

        return recording;
    }

    public JsonElement serialize(Recording recording, Type type, JsonSerializationContext ctx) {
        JsonObject object = new JsonObject();

        // Serialized with BaseOverflowStrategy as the declared type, the same class parseRecording
        // uses to read it back.
        object.add("overflowStrategy", ctx.serialize(recording.getOverflowStrategy(), BaseOverflowStrategy.class));
        object.add("cropRect", ctx.serialize(recording.getCropRect()));
        object.addProperty("identifier", recording.getId());
        object.addProperty("targetFrameRate", recording.getTargetFrameRate());
        object.addProperty("lastFrameDelay", recording.getLastFrameDelay());
        object.addProperty("targetPlaybackFrameRate", recording.getTargetPlaybackFrameRate());
        object.addProperty("maxFrames", recording.getMaxFrames());
        object.addProperty("width", recording.getWidth());
        object.addProperty("height", recording.getHeight());

        Date date = recording.getDateFinished();
        if (date != null) {
            // The true flag makes the string include milliseconds. When the date is null the key
            // is left out, which parseDateField reads as null.
            object.addProperty("dateFinished", ISO8601Utils.format(date, true));
        }

        object.addProperty("peakLocation", recording.getPeakLocation());

        // Only the FrameOverlay form is written, under the key read by the last overlay branch of
        // parseRecording. The lastFrameOverlayUrl and lastFrameOverlayImage keys are never
        // produced here.
        FrameOverlay lastFrameOverlay = recording.getLastFrameOverlay();
        if (lastFrameOverlay != null) {
            object.add("lastFrameOverlay", ctx.serialize(lastFrameOverlay));
        }

        object.addProperty("frameRate", recording.getFrameRate());
        object.addProperty("mediaId", recording.getMediaId());

        return object;
    }

    @Nullable
    private Date parseDateField(JsonObject recording, String field) {
        // A missing key gives null here, and the method then returns null instead of failing.
        JsonElement value = recording.get(field);
        if (value == null) {
            return null;
        }

        String raw = value.getAsString();
        if (raw == null) {
            return null;
        }

        try {
            // Parsing starts at index 0 of the text. Malformed text throws ParseException, which
            // is logged below and turned into a null date.
            return ISO8601Utils.parse(raw, new ParsePosition(0));
        } catch (ParseException e) {
            Debugger.traceMessage("Failed to parse recording date: ");
        }

        return null;
    }
}
