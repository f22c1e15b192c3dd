package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.Nullable;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

class RecordingSerializer implements Deserializer, Serializer<Recording> {
    @Override
    public Object deserialize(JsonValue sourceObject, Type type, DeserializationContext ctx) {
        return parseRecording(sourceObject, type, ctx);
    }

    public Recording parseRecording(JsonValue sourceObject, Type type, DeserializationContext ctx)  {
        JsonObjectValue object = sourceObject.asObject();

        RecordingConfig config = new RecordingConfig();
        BaseOverflowStrategy baseOverflowStrategy = ctx.deserialize(object.get("overflowStrategy"), BaseOverflowStrategy.class);

        Rect cropRect = ctx.deserialize(object.get("cropRect"), Rect.class);

        config.setOverflowStrategy(baseOverflowStrategy)
                .id(object.get("identifier").asString())
                .setCropRect(cropRect)
                .frameRate(object.get("targetFrameRate").asInt())
                .lastFrameDelay(object.get("lastFrameDelay").asInt())
                .maxFrames(object.get("maxFrames").asInt())
                .playbackFrameRate(object.get("targetPlaybackFrameRate").asInt())
                .peakLocation(object.get("peakLocation").asDouble());

        if (object.has("lastFrameOverlayUrl")) {
            config.lastFrameOverlayAsset(object.get("lastFrameOverlayUrl").asString());
        } else if (object.has("lastFrameOverlayImage")) {
            int lastFrameOverlayImage = object.get("lastFrameOverlayImage").asInt();
            if (lastFrameOverlayImage != 0) {
                config.lastFrameOverlay(lastFrameOverlayImage);
            }
        } else if (object.has("lastFrameOverlay")) {
            FrameOverlay frameOverlay = ctx.deserialize(object.get("lastFrameOverlay"), FrameOverlay.class);
            config.setLastFrameOverlay(frameOverlay);
        }

        Recording recording = new Recording(config, false);
        recording.setFrameRate(object.get("frameRate").asInt());

        if (object.has("mediaId")) {
            recording.setMediaId(object.get("mediaId").asString());
        }

        recording.setSize(object.get("width").asInt(), object.get("height").asInt());

        Date dateFinished = parseDateField(object, "dateFinished");
        recording.setDateFinished(dateFinished);

        return recording;
    }

    public JsonValue serializeRecording(Recording recording, Type type, SerializationContext ctx) {
        JsonObjectValue object = new JsonObjectValue();

        object.put("overflowStrategy", ctx.serialize(recording.getOverflowStrategy(), BaseOverflowStrategy.class));
        object.put("cropRect", ctx.serialize(recording.getCropRect()));
        object.put("identifier", recording.getIdentifier());
        object.put("targetFrameRate", recording.getTargetFrameRate());
        object.put("lastFrameDelay", recording.getLastFrameDelay());
        object.put("targetPlaybackFrameRate", recording.getTargetPlaybackFrameRate());
        object.put("maxFrames", recording.getMaxFrames());
        object.put("width", recording.getWidth());
        object.put("height", recording.getHeight());

        Date date = recording.getDateFinished();
        if (date != null) {
            object.put("dateFinished", DateUtils.format(date, true));
        }

        object.put("peakLocation", recording.getPeakLocation());

        FrameOverlay lastFrameOverlay = recording.getLastFrameOverlay();
        if (lastFrameOverlay != null) {
            object.put("lastFrameOverlay", ctx.serialize(lastFrameOverlay));
        }

        object.put("frameRate", recording.getFrameRate());
        object.put("mediaId", recording.getMediaId());

        return object;
    }

    @Nullable
    private Date parseDateField(JsonObjectValue recording, String field) {
        JsonValue value = recording.get(field);
        if (value == null) {
            return null;
        }

        String raw = value.asString();
        if (raw == null) {
            return null;
        }

        try {
            return DateUtils.parse(raw, new ParsePosition(0));
        } catch (ParseException e) {
            Debugger.traceMessage("Failed to parse recording date: ");
        }

        return null;
    }
}
