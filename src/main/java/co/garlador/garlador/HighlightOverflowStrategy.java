package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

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
        int framesBeforePeak = (int) Math.ceil(recording.getFraction() * maxFrames);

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
     * The score is simply the number of frames seen so far.
     */
    @Override int computeScore(boolean checkOnly) {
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
    public void reset() {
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
        boolean deleted = FileUtils.deleteFile(file);
        if (!deleted) {
            Debugger.trace("Failed to remove frame from recording: %s", file.getAbsolutePath());
        }
    }

    @Override public void bindRecording(Recording recording) {
        file = FileUtils.getSubDirWithoutCreate(context, recording.getId());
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

    @Override public JsonObjectValue toJson(SerializationContext ctx) {
        JsonObjectValue json = new JsonObjectValue();
        json.put("bufferDirectory", file.getPath());
        json.put("maxFrames", maxFrames);
        json.put("framesAfterPeak", framesAfterPeak);
        json.put("curHighlightStart", highlight.start);
        json.put("curHighlightEnd", highlight.end);
        json.put("curHighlightScore", highlight.score);
        json.put("curWindowStart", window.start);
        json.put("curWindowEnd", window.end);
        json.put("curWindowScore", window.score);
        json.put("frameScore", frameScore);
        json.put("frameScores", ctx.serialize(frameScores));
        json.put("maxIntensity", maxIntensity);
        json.put("frameNumber", frameNumber);
        json.put("boringFrameNumber", boringFrameNumber);
        return json;
    }

    @Override public void restore(JsonObjectValue json) {
        // Restores the state written by toJson, field for field.
        this.file = new File(json.get("bufferDirectory").asString());
        this.maxFrames = json.get("maxFrames").asInt();
        this.framesAfterPeak = json.get("framesAfterPeak").asInt();
        int curHighlightStart = json.get("curHighlightStart").asInt();
        int curHighlightEnd = json.get("curHighlightEnd").asInt();
        int curHighlightScore = json.get("curHighlightScore").asInt();
        this.highlight = new Span(curHighlightStart, curHighlightEnd, curHighlightScore);
        int curWindowStart = json.get("curWindowStart").asInt();
        int curWindowEnd = json.get("curWindowEnd").asInt();
        int curWindowScore = json.get("curWindowScore").asInt();
        this.window = new Span(curWindowStart, curWindowEnd, curWindowScore);
        this.frameNumber = json.get("frameNumber").asInt();
        this.maxIntensity = json.get("maxIntensity").asDouble();
        this.boringFrameNumber = json.get("boringFrameNumber").asInt();
        this.frameScore = new AtomicInteger(json.get("frameScore").asInt());

        // The scores are stored either as an array or as a string
        this.frameScores = new LinkedList<Integer>();
        JsonValue jsonValue = json.get("frameScores");
        if (jsonValue instanceof JsonArrayValue) {
            for (JsonValue score : jsonValue.getArray()) {
                this.frameScores.add(score.asInt());
            }
        } else {
            // String form such as "[0, 0, 0, 1]"
            String scores = jsonValue.asString();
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
