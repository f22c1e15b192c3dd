package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Strategy for recording a highlight. Scores each frame and keeps the highest scoring window of
 * frames. The window size is the max number of frames of the recording.
 */
class HighlightOverflowStrategy extends BaseOverflowStrategy {

    /**
     * A span end of -1 means the span is not set yet.
     */
    private Span highlight;
    private Span window;
    private AtomicInteger frameScore;
    private LinkedList<Integer> frameScores;
    private int frameNumber;
    private int framesAfterPeak;
    private double maxIntensity;
    private int boringFrameNumber;
    private int maxFrames;

    protected HighlightOverflowStrategy(Context context) {
        super(context);
    }

    /**
     * Example: fraction 0.25 with 40 max frames gives 10 frames before the peak and 30 after.
     * After clamping, framesAfterPeak stays within [0, maxFrames-1].
     */
    private void computeFramesAfterPeak(Recording recording) {
        int framesBeforePeak = (int) Math.ceil(recording.getPeakLocation() * maxFrames);

        // The above calculation can result in values outside the range [1,maxFrames]
        if (framesBeforePeak > maxFrames) {
            framesBeforePeak = maxFrames;
        } else if (framesBeforePeak <= 0) {
            framesBeforePeak = 1;
        }

        framesAfterPeak = maxFrames - framesBeforePeak;
    }


    private void slideWindow() {
        // Frame number that just left the window. It is negative until the window is full, and is
        // kept on disk if it belongs to the highlight.
        int excessFrameNumber = window.end - maxFrames;
        if (isOutsideHighlight(excessFrameNumber)) {
            deleteFrame(excessFrameNumber);
        }
        // Example: with maxFrames 10 at frame 12, frame 2 drops out and the window starts at 3.
        // frameScores stays at maxFrames entries.
        if (frameNumber >= maxFrames) {
            int frameScore = frameScores.remove(0);
            window.start = excessFrameNumber + 1;
            window.score -= frameScore;
        }
    }


    /**
     * Add the frameScore to the window and reset it.
     */
    private void recordFrameScore() {
        // Scores registered since the last frame are taken and zeroed in one atomic step, so none
        // are lost or counted twice.
        int frameScore = this.frameScore.getAndSet(0);
        this.frameScores.add(frameScore);
        this.window.end = frameNumber;
        this.window.score += frameScore;
    }


    /**
     * Calculates and potentially updates the intensity, along with boringFrameNumber
     */
    private void updateIntensity() {
        double intensity = intensity();
        // ">=" means a tie with the peak also resets the boring-frame counter.
        if (intensity >= maxIntensity) {
            maxIntensity = intensity;
            boringFrameNumber = 0;
        } else {
            boringFrameNumber += 1;
        }
    }

    /**
     * Uses exponential decay which emphasizes more recent frames and de-emphasizes older ones. The
     * last frame is used directly.
     *
     * @return Intensity of the frame scores
     */
    private double intensity() {
        double intensity = 0;
        double decayRate = 0.9;
        for (int i = 0; i < frameScores.size() - 1; i++) {
            // Example with scores [a, b, c]: a·0.9³ + b·0.9² + c.
            intensity += frameScores.get(i) * Math.pow(decayRate, frameScores.size() - i);
        }
        intensity += frameScores.get(frameScores.size() - 1);
        return intensity;
    }

    /**
     * Uses the current window as new highlight if it outscores the current highlight. On a tie, the
     * window is used if it starts at or after the end of the current highlight.
     */
    private void updateHighlight() {
        if (window.score > highlight.score || (window.score == highlight.score && window.start >= highlight.end)) {
            clearHighlight();
            setHighlight();
        }
    }


    /**
     * Clear the current highlight (by deleting the files in it)
     */
    private void clearHighlight() {
        // Nothing is deleted when no highlight is set or the window starts at 0. Frames from
        // window.start onward are kept because they form the new highlight.
        if (highlight.end == -1 || window.start == 0) {
            return;
        }
        int deleteEnd = Math.min(highlight.end, window.start - 1);
        Debugger.debug("Deleting existing highlight from %d to %d", highlight.start, deleteEnd);
        for (int frameNumber = highlight.start; frameNumber <= deleteEnd; frameNumber++) {
            deleteFrame(frameNumber);
        }
    }


    /**
     * Set the highlight to the current window
     */
    private void setHighlight() {
        Debugger.debug("Setting highlight from %d to %d with score %d", window.start, window.end, window.score);
        highlight.end = window.end;
        highlight.start = window.start;
        highlight.score = window.score;
    }

    /**
     * The index is simply the number of frames seen so far.
     */
    @Override int nextFrameIndex(boolean finalFrame) {
        return frameNumber;
    }

    @Override
    public String getName() {
        return OverflowStrategy.HIGHLIGHT.toString();
    }

    /**
     * Called once per frame, and the order matters. The score is recorded before sliding, so
     * window.end is the current frame. The highlight is checked exactly when framesAfterPeak
     * frames have passed without a new intensity peak.
     */
    @Override
    public void frameStored() {
        recordFrameScore();
        slideWindow();
        updateIntensity();
        if (boringFrameNumber == framesAfterPeak) {
            updateHighlight();
        }
        frameNumber += 1;
    }

    @Override
    public @NonNull
    List<File> getFiles() {
        // With no frames recorded, returns an empty list without touching the highlight.
        if (frameNumber == 0) {
            return new ArrayList<File>();
        }

        // May replace the highlight and delete frames on disk.
        updateHighlight();
        int startFrame = highlight.start;
        int endFrame = highlight.end;

        // If highlight has not been set yet, pretend that highlight and window are the same
        if (highlight.end == -1 && window.end > -1) {
            startFrame = window.start;
            endFrame = window.end;
        }

        int numFiles = Math.max(endFrame - startFrame, 0);
        List<File> files = new ArrayList<File>(numFiles);
        for (int i = startFrame; i <= endFrame; i++) {
            files.add(new File(file, Integer.toString(i)));
        }
        return files;
    }

    @Override
    public int getFrameCount() {
        updateHighlight();

        // If the highlight has not been set yet, pretend window is highlight
        if (highlight.end == -1) {
            return window.end - window.start + 1;
        }

        return highlight.end - highlight.start + 1;
    }

    /**
     * Delete single recorded frame and log failure if not possible.
     *
     * @param frameNumber Number of frame to delete
     */
    private void deleteFrame(int frameNumber) {
        File file = new File(this.file, Integer.toString(frameNumber));
        boolean deleted = UrlUtils.deleteFile(file);
        if (!deleted) {
            Debugger.trace("Failed to remove frame from recording: %s", file.getAbsolutePath());
        }
    }

    @Override public void bindRecording(Recording recording) {
        file = UrlUtils.getSubDirWithoutCreate(context, recording.getId());
        maxFrames = recording.getMaxFrames();
        computeFramesAfterPeak(recording);
        // Binding a recording resets all scoring state.
        highlight = new Span(0, -1, 0); // initialize start and end with non-frame numbers to indicate that they have not been set
        window = new Span(0, -1, 0); // initialize start and end with non-frame numbers to indicate that they have not been set
        frameScore = new AtomicInteger(0);
        frameScores = new LinkedList<Integer>();
        maxIntensity = 0;
        boringFrameNumber = 0;
        frameNumber = 0;
    }

    /**
     * Whether the given frame number is outside the current highlight
     *
     * @param frameNumber The frame number
     * @return Whether the given frame number is outside the current highlight; false for negative numbers
     */
    private boolean isOutsideHighlight(int frameNumber) {
        if (frameNumber < 0) {
            return false;
        } else {
            return frameNumber < this.highlight.start || frameNumber > this.highlight.end;
        }
    }

    @Override public JsonObject toJson(JsonSerializationContext ctx) {
        JsonObject json = new JsonObject();
        json.addProperty("bufferDirectory", file.getPath());
        json.addProperty("maxFrames", maxFrames);
        json.addProperty("framesAfterPeak", framesAfterPeak);
        json.addProperty("curHighlightStart", highlight.start);
        json.addProperty("curHighlightEnd", highlight.end);
        json.addProperty("curHighlightScore", highlight.score);
        json.addProperty("curWindowStart", window.start);
        json.addProperty("curWindowEnd", window.end);
        json.addProperty("curWindowScore", window.score);
        json.addProperty("frameScore", frameScore);
        json.add("frameScores", ctx.serialize(frameScores));
        json.addProperty("maxIntensity", maxIntensity);
        json.addProperty("frameNumber", frameNumber);
        json.addProperty("boringFrameNumber", boringFrameNumber);
        return json;
    }

    @Override public void restore(JsonObject json) {
        // Restores the state written by toJson, field for field.
        this.file = new File(json.get("bufferDirectory").getAsString());
        this.maxFrames = json.get("maxFrames").getAsInt();
        this.framesAfterPeak = json.get("framesAfterPeak").getAsInt();
        int curHighlightStart = json.get("curHighlightStart").getAsInt();
        int curHighlightEnd = json.get("curHighlightEnd").getAsInt();
        int curHighlightScore = json.get("curHighlightScore").getAsInt();
        this.highlight = new Span(curHighlightStart, curHighlightEnd, curHighlightScore);
        int curWindowStart = json.get("curWindowStart").getAsInt();
        int curWindowEnd = json.get("curWindowEnd").getAsInt();
        int curWindowScore = json.get("curWindowScore").getAsInt();
        this.window = new Span(curWindowStart, curWindowEnd, curWindowScore);
        this.frameNumber = json.get("frameNumber").getAsInt();
        this.maxIntensity = json.get("maxIntensity").getAsDouble();
        this.boringFrameNumber = json.get("boringFrameNumber").getAsInt();
        this.frameScore = new AtomicInteger(json.get("frameScore").getAsInt());

        // The scores are stored either as an array or as a string
        this.frameScores = new LinkedList<Integer>();
        JsonElement jsonValue = json.get("frameScores");
        if (jsonValue instanceof JsonArray) {
            for (JsonElement score : jsonValue.getAsJsonArray()) {
                this.frameScores.add(score.getAsInt());
            }
        } else {
            // String form such as "[0, 0, 0, 1]"
            String scores = jsonValue.getAsString();
            StringTokenizer tokenizer = new StringTokenizer(scores, "[, ]");
            while (tokenizer.hasMoreTokens()) {
                Integer integer = Integer.valueOf(tokenizer.nextToken());
                this.frameScores.add(integer);
            }
        }
    }

    @Override public void registerScoreChange(int incrementValue) {
        this.frameScore.getAndAdd(incrementValue);
    }

    /**
     * Reports the better of the kept highlight and the current window.
     */
    @Override int getRecordingScore() {
        return Math.max(highlight.score, window.score);
    }

}
