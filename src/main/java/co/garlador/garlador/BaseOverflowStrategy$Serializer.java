package co.garlador.garlador;

import android.content.Context;

import java.lang.reflect.Type;

class BaseOverflowStrategy$Serializer implements Deserializer, Serializer<BaseOverflowStrategy> {
	private final Context context;

	public BaseOverflowStrategy$Serializer(Context ctx) {
		this.context = ctx;
	}

	@Override
	public Object deserialize(JsonValue json, Type typeOfT, DeserializationContext context) {
		return parseStrategy(json, typeOfT, context);
	}

	/**
	 * Writes a {name, data} object. parseStrategy reads back these same two keys.
	 */
	public JsonValue serialize(BaseOverflowStrategy src, Type typeOfSrc, SerializationContext context) {
		JsonObjectValue jsonObj = new JsonObjectValue();
		jsonObj.putString("name", src.getName());
		jsonObj.put("data", src.toJson(context));
		return jsonObj;
	}

	/**
	 * Any name other than LATEST or HIGHLIGHT, TIMELAPSE included, yields a timelapse strategy.
	 * The "data" object is applied through restore after construction.
	 */
	public BaseOverflowStrategy parseStrategy(JsonValue json, Type typeOfT, DeserializationContext context) {
		JsonObjectValue obj = json.asObject();
		String name = obj.get("name").asString();
		JsonObjectValue data = obj.getObject("data");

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
