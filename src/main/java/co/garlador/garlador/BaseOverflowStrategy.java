package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.List;

abstract class BaseOverflowStrategy {
	protected File file;
	protected final Context context;

	protected BaseOverflowStrategy(Context context) {
		this.context = context;
	}

	/**
	 * Unrecognized strategy types are traced and fall back to LATEST, so this never returns null.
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
				Debugger.trace("Invalid overflow strategy given, using latest instead", new Object[0]);
				return new LatestOverflowStrategy(context);
		}
	}

	@NonNull
	File getFile() {
		return file;
	}

	/**
	 * Only the highlight strategy is expected to override this. The base version just traces the
	 * misuse and ignores delta.
	 */
	void registerScoreChange(int delta) {
		Debugger.trace("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", new Object[]{getName()});
	}

	/**
	 * The base version traces the misuse and always reports a score of 0.
	 */
	int getRecordingScore() {
		Debugger.trace("getRecordingScore called for recording not using the highlightoverflow strategy (was %s)", new Object[]{getName()});
		return 0;
	}

	abstract JsonObject toJson(JsonSerializationContext jsonContext);

	abstract void bindRecording(Recording recording);

	abstract String getName();

	@NonNull
	abstract List<File> getFiles();

	abstract void reset();

	abstract int getFrameCount();

	abstract int computeScore(boolean automatic);

	abstract void restore(JsonObject json);
}
