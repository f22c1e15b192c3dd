/*
 * Defines the shared base for a recording's overflow strategies, chosen from an OverflowStrategy
 * value by create and stored to JSON through the nested Serializer. The serializer writes each
 * strategy as an object with a "name" from getName and a "data" object from toJson. It reads the
 * object back by matching the name, building a fresh strategy with the serializer's own Context
 * and passing the data to restore. A round trip keeps the kind only when getName returns the same
 * text as the matching OverflowStrategy constant's toString. The score methods only trace misuse
 * unless a subclass overrides them.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

abstract class BaseOverflowStrategy {
	/**
	 * Nothing here assigns it, yet getFile is marked non-null, so a subclass must set it before it
	 * is read.
	 */
	protected File file;
	protected final Context context;

	protected BaseOverflowStrategy(Context context) {
		this.context = context;
	}

	/**
	 * Each enum value maps to its own subclass and any other value falls back to the latest
	 * strategy after a trace; a null strategyType throws NullPointerException at the switch.
	 */
	static BaseOverflowStrategy create(Context context, OverflowStrategy strategyType) {
		switch (strategyType) {
			case LATEST:
				return new LatestOverflowStrategy(context);
			case TIMELAPSE:
				return new TimelapseOverflowStrategy(context);
			case HIGHLIGHT:
				return new HighlightOverflowStrategy(context);
			default:
				Debugger.trace("Invalid overflow strategy given, using latest instead");
				return new LatestOverflowStrategy(context);
		}
	}

	@NonNull
	File getFile() {
		return file;
	}

	/**
	 * Default for any strategy that does not override it: the delta is ignored and only a trace is
	 * written.
	 */
	void registerScoreChange(int delta) {
		Debugger.trace("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", getName());
	}

	/**
	 * Reports a score of 0 after tracing the misuse.
	 */
	int getRecordingScore() {
		Debugger.trace("getRecordingScore called for recording not using the highlightoverflow strategy (was %s)", getName());
		return 0;
	}

	abstract JsonObject toJson(JsonSerializationContext jsonContext);

	abstract void bindRecording(Recording recording);

	abstract String getName();

	@NonNull
	abstract List<File> getFiles();

	abstract void frameStored();

	abstract int getFrameCount();

	abstract int nextFrameIndex(boolean finalFrame);

	abstract void restore(JsonObject json);

	static class Serializer implements JsonDeserializer<BaseOverflowStrategy>, JsonSerializer<BaseOverflowStrategy> {
		private final Context context;

		public Serializer(Context ctx) {
			this.context = ctx;
		}

		@Override
		public BaseOverflowStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return parseStrategy(json, typeOfT, context);
		}

		public JsonElement serialize(BaseOverflowStrategy src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject jsonObj = new JsonObject();
			jsonObj.addProperty("name", src.getName());
			jsonObj.add("data", src.toJson(context));
			return jsonObj;
		}

		/**
		 * Any name other than LATEST or HIGHLIGHT, including an unrecognised one, yields a
		 * timelapse strategy; a missing "name" field throws NullPointerException at getAsString.
		 */
		public BaseOverflowStrategy parseStrategy(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject obj = json.getAsJsonObject();
			String name = obj.get("name").getAsString();
			JsonObject data = obj.getAsJsonObject("data");

			BaseOverflowStrategy strategy;
			if (name.equals(OverflowStrategy.LATEST.toString())) {
				// this.context is the Android Context given to the serializer, while the method's
				// context parameter is the Gson context and goes unused.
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
}
