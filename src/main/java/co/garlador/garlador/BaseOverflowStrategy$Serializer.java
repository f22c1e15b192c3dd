package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class BaseOverflowStrategy$Serializer implements JsonDeserializer<BaseOverflowStrategy>, JsonSerializer<BaseOverflowStrategy> {
	private final Context context;

	public BaseOverflowStrategy$Serializer(Context ctx) {
		this.context = ctx;
	}

	@Override
	public BaseOverflowStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		return parseStrategy(json, typeOfT, context);
	}

	/**
	 * Writes a {name, data} object. parseStrategy reads back these same two keys.
	 */
	public JsonElement serialize(BaseOverflowStrategy src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jsonObj = new JsonObject();
		jsonObj.addProperty("name", src.getName());
		jsonObj.add("data", src.toJson(context));
		return jsonObj;
	}

	/**
	 * Any name other than LATEST or HIGHLIGHT, TIMELAPSE included, yields a timelapse strategy.
	 * The "data" object is applied through restore after construction.
	 */
	public BaseOverflowStrategy parseStrategy(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		JsonObject obj = json.getAsJsonObject();
		String name = obj.get("name").getAsString();
		JsonObject data = obj.getAsJsonObject("data");

		BaseOverflowStrategy strategy;
		if (name.equals(OverflowStrategy.LATEST.toString())) {
			strategy = new LatestOverflowStrategy(this.context);
		} else if (name.equals(OverflowStrategy.HIGHLIGHT.toString())) {
			strategy = new HighlightOverflowStrategy(this.context);
		} else {
			strategy = new TimelapseOverflowStrategy(this.context);
		}

		strategy.restore(data);
		return strategy;
	}
}
