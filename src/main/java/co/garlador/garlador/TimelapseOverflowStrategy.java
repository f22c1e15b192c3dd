/*
 * Decides which frame indices of a recording are kept on disk. After bindRecording or restore sets
 * the state, each captured frame calls nextFrameIndex, which returns the index to store under or
 * -1 to skip. frameStored must follow each stored index, since only it resets the countdown and
 * may double the rate and prune. Frames are files named by decimal index in the recording's
 * directory.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class TimelapseOverflowStrategy extends BaseOverflowStrategy {

    /*
        Keeps every rate-th frame. When more than 4/3 of maxFrames are on disk the rate is
        doubled and the frames that are no longer multiples of the rate are deleted.
     */

    private int framesBeforeNextStore;
    /**
     * Spacing between kept indices; bindRecording and frameStored keep it a power of two from 1 to
     * 2^20.
     */
    private int rate;
    private int frameNumber;
    private int maxFrames;
    private int framesOnDisk;

    protected TimelapseOverflowStrategy(Context context) {
        super(context);
    }

    /*
        Deletes the frames that lie halfway between multiples of the current rate.
     */
    private void pruneFrames() {
        // Called right after rate doubles, so the frames to drop are the odd multiples of rate/2;
        // rate 2 with frameNumber 4 deletes 1 and 3, keeping 0, 2 and 4.
        int count = 0;
        int lastRelevant = frameNumber;
        if (frameNumber % rate == 0) {
            lastRelevant -= 1;
        }

        for (int i = rate/2; i <= lastRelevant; i += rate) {
            File f = new File(file, Integer.toString(i));
            // Counted even if delete fails, so framesOnDisk drops by the frames attempted.
            count++;
            if (!f.delete()) {
                Debugger.trace("Failed to delete frame from timelapse: %s", f.getAbsolutePath());
            }
        }
        framesOnDisk -= count;

    }

    @Override
    public void bindRecording(Recording recording) {
        file = UrlUtils.getSubDirWithoutCreate(context, recording.getId());
        framesBeforeNextStore = 1;
        rate = 1;
        // Starts at -1 so the first nextFrameIndex gives frame 0, and framesBeforeNextStore 1 makes
        // that frame stored.
        frameNumber = -1;
        framesOnDisk = 0;
        maxFrames = recording.getMaxFrames();
    }

    @Override
    public String getName() {
        return OverflowStrategy.TIMELAPSE.toString();
    }

    @Override
    public void frameStored() {
        framesOnDisk++;
        // Integer math: maxFrames 10 gives 13, so the fourteenth stored frame doubles the rate and
        // pruning leaves 7.
        if (framesOnDisk > (maxFrames * 4) / 3) {
            rate *= 2;
            rate = (int) Math.min(rate, Math.pow(2, 20)); // Avoid integer overflow
            pruneFrames();
        }
        // Distance to the next multiple of rate: rate 2 after frame 4 gives 2, so frame 5 is
        // skipped and frame 6 stored.
        framesBeforeNextStore = rate - frameNumber % rate;
    }

    @Override
    @NonNull
    List<File> getFiles() {
        List<File> ret = new ArrayList<File>(framesOnDisk);
        // Builds names from the grid 0, rate, 2*rate, ... up to frameNumber without checking the
        // disk.
        for (int i = 0; i <= frameNumber; i += rate ) {
            File file = new File(this.file, Integer.toString(i));
            ret.add(file);
        }
        return ret;
    }

    @Override
    public int getFrameCount() {
        return framesOnDisk;
    }

    @Override
    public JsonObject toJson(JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("bufferDirectory", file.getPath());
        json.addProperty("frameNumber", frameNumber);
        json.addProperty("maxFrames", maxFrames);
        json.addProperty("rate", rate);
        json.addProperty("framesOnDisk", framesOnDisk);
        json.addProperty("framesBeforeNextStorage", framesBeforeNextStore);
        return json;
    }

    @Override
    public void restore(JsonObject json) {
        rate = json.get("rate").getAsInt();
        framesBeforeNextStore = json.get("framesBeforeNextStorage").getAsInt();
        frameNumber = json.get("frameNumber").getAsInt();
        framesOnDisk = json.get("framesOnDisk").getAsInt();
        file = new File(json.get("bufferDirectory").getAsString());
        maxFrames = json.get("maxFrames").getAsInt();
    }

    @Override
    public int nextFrameIndex(boolean finalFrame) {
        framesBeforeNextStore -= 1;
        if (finalFrame) {
            // Pretend that we waited so that the recording stores the final frame.
            framesBeforeNextStore = 0;
            // Rounds up to the next multiple of rate, even from one: with rate 4, both 8 and 9
            // become 12, so the last frame is on the grid getFiles lists.
            frameNumber = frameNumber + (rate - (frameNumber % rate));
        } else {
            frameNumber += 1;
        }

        return framesBeforeNextStore <= 0 ? frameNumber : -1;
    }
}
