/*
 * Draws an overlay image, stretched to the frame's full size, onto a frame bitmap, and describes
 * the overlay for JSON and text output. An overlay is built from an asset name or a drawable id
 * through the two factories. The Deserializer picks between them by whether the JSON has an
 * "assetName" field. applyLastFrame decodes a frame file and passes the bitmap to
 * addLastFrameOverlay, which copies it and draws the stream from openStream onto the copy. It then
 * saves the result in the input's directory. Each failure step falls back to the unmodified bitmap
 * or the input file.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

abstract class FrameOverlay implements InstrumentValue {
	/**
	 * A new Matrix is the identity, so the scaled overlay is drawn at the frame's top-left corner
	 * with no transform.
	 */
	private static final transient Matrix matrix = new Matrix();

	static FrameOverlay fromAsset(String filename) {
		return new AssetFrameOverlay(filename);
	}

	static FrameOverlay fromDrawable(int drawableId) {
		return new DrawableFrameOverlay(drawableId);
	}

	/**
	 * Reads an overlay back from the fields gson wrote for it.
	 */
	static class Deserializer implements JsonDeserializer<FrameOverlay> {
		@Override
		public FrameOverlay deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// An object without "assetName" must carry "drawableId"; otherwise get returns null
			// and getAsInt throws.
			JsonObject object = json.getAsJsonObject();
			return object.has("assetName") ? fromAsset(object.get("assetName").getAsString())
					: fromDrawable(object.get("drawableId").getAsInt());
		}
	}

	@Override
	public String toString() {
		if (this instanceof AssetFrameOverlay) {
			return "lastFrameOverlayAsset=" + ((AssetFrameOverlay) this).assetName;
		} else if (this instanceof DrawableFrameOverlay) {
			return "lastFrameOverlayDrawable=" + ((DrawableFrameOverlay) this).drawableId;
		} else {
			return "lastFrameOverlay=unknown";
		}
	}

	/**
	 * Records the overlay as one "key.kind=value" property, the kind and value of toString.
	 */
	@Override
	public void writeProperties(@NonNull JsonObject computed, @NonNull String key) {
		// toString always contains '=', so both parts exist; for asset "intro.png" and key
		// "overlay" this adds "overlay.lastFrameOverlayAsset" = "intro.png", and the limit of 2
		// keeps any later '=' inside the value.
		String[] kindAndValue = toString().split("=", 2);
		computed.addProperty(key + "." + kindAndValue[0], kindAndValue[1]);
	}

	@Override
	public void appendProperties(@NonNull StringBuilder out, @NonNull String key) {
		// Unlike the JSON form, this appends key.kind=value in one piece, for example
		// overlay.lastFrameOverlayDrawable=42.
		out.append(key).append('.').append(toString());
	}

	@NonNull
	File applyLastFrame(Context ctx, File firstFrameFile) {
		// The output goes beside the input under the fixed name "-1", so repeated calls for the
		// same directory target the same path.
		File lastFrameFile = new File(firstFrameFile.getParentFile(), "-1");

		BitmapDecoder bitmapDecoder = ServiceRegistry.getInstance().getBitmapDecoder();
		Bitmap frame = bitmapDecoder.decode(firstFrameFile.getAbsolutePath(), null, new Frame(0, 0));
		// A null decode means the frame could not be read, so the input file is returned
		// unchanged.
		if (frame == null) {
			Debugger.traceMessage("Failed to read last frame, unable to apply last frame overlay.");
			return firstFrameFile;
		}

		Bitmap result = this.addLastFrameOverlay(ctx, frame);
		boolean success = bitmapDecoder.saveToFile(result, lastFrameFile);
		// The overlaid bitmap is recycled once saved; if saving failed the caller gets the input
		// file instead.
		result.recycle();

		return success ? lastFrameFile : firstFrameFile;
	}

	@NonNull
	Bitmap addLastFrameOverlay(@NonNull Context ctx, @NonNull Bitmap bitmap) {
		Debugger.instrumentMediumDefault("add-last-frame-overlay");
		Bitmap result = null;

		try {
			// A mutable ARGB_8888 copy is needed for Canvas drawing and leaves the caller's bitmap
			// untouched.
			result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			try (InputStream stream = this.openStream(ctx)) {
				this.drawOverlay(result, stream);
			}
		} catch (IOException e) {
			Debugger.trace("Failed to add last frame overlay: %s", Debugger.stackTraceOf(e));
			Debugger.logError(e);
			// On an I/O or runtime failure the caller gets its own bitmap back, without the
			// overlay.
			result = bitmap;
		} catch (RuntimeException e) {
			Debugger.logRuntimeException(e);
			result = bitmap;
		} finally {
			Debugger.endCurrentInstrumentation();
		}

		return result;
	}

	abstract InputStream openStream(Context ctx) throws IOException;

	private void drawOverlay(Bitmap frame, InputStream stream) {
		Bitmap overlay = BitmapFactory.decodeStream(stream, null, null);
		// An undecodable stream leaves the frame copy as it is and only the error is recorded.
		if (overlay == null) {
			Debugger.trace("Last frame overlay could not be decoded, skipping");
			Debugger.recordString("lastFrameOverlayError", "decode-unsuccessful");
		} else {
			Debugger.recordInt("frameHeight", frame.getHeight());
			Debugger.recordInt("frameWidth", frame.getWidth());
			Debugger.recordInt("lastFrameOverlayHeight", overlay.getHeight());
			Debugger.recordInt("lastFrameOverlayWidth", overlay.getWidth());
			// The overlay is stretched to the frame's exact width and height regardless of aspect
			// ratio; false turns off bilinear filtering.
			Bitmap overlayScaled = Bitmap.createScaledBitmap(overlay, frame.getWidth(), frame.getHeight(), false);
			Canvas canvas = new Canvas(frame);
			canvas.drawBitmap(overlayScaled, matrix, null);
		}
	}
}
