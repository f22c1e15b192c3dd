/*
 * Exercises recording through the public Garlador calls under Robolectric: timed recording on the
 * paused main looper, single-frame capture, each overflow strategy of a full recording, deletion,
 * preview playback and config merging. setUp starts a fresh SDK against an ApiServer for each
 * test, clears any share in progress and lays out a 100×80 view. Frames are told apart by width:
 * frame k comes from a view 10 + k wide, and frameSize reads that width back from the saved file.
 * tearDown restores the capture scale and color table, because the color table lives in a static
 * field.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import co.garlador.apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final String KEY = "example.app1.hawk1.secret1";
    private ApiServer server;
    private Application app;
    private Garlador garlador;
    private View view;

    @Before
    public void setUp() throws Exception {
        GarladorTest.resetSdk();
        SharingManager.resetInProgress();
        server = ApiServer.start().addKey(KEY);
        app = RuntimeEnvironment.getApplication();
        garlador = Garlador.start(app, KEY, new GarladorConfig().setApiBaseUrl(server.url()));
        view = new View(app);
        // Gives captured frames known dimensions, checked as 100×80 below.
        view.layout(0, 0, 100, 80);
    }

    @After
    public void tearDown() {
        // Undoes the half scale and web-safe table that
        // captureMethodColorTableAndDefaultConfigReachTheirReaders sets.
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW, 0);
        garlador.setGifColorTable(GifColorTable.ADAPTIVE);
        server.close();
    }

    @Test
    public void recordsAViewAtItsFrameRateUntilPausedAndStopped() throws Exception {
        garlador.startRecording(view, new RecordingConfig().id("run").frameRate(20));
        // At 20 fps a frame falls due every 50 ms, so 500 ms of looper time gives frames at 0, 50,
        // …, 500: 11 in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int frames = garlador.getNumberOfFrames("run");
        assertEquals(11, frames);
        assertEquals(20, garlador.getFrameRate("run"));

        // While paused no frames are taken, so the count is unchanged after another 500 ms.
        garlador.pauseRecording();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(frames, garlador.getNumberOfFrames("run"));

        garlador.stopRecording();
        // Called only for its effect before the state file is read, like the read in
        // recordTenFrames that lets earlier frames be written.
        garlador.getNumberOfFrames("run");
        // The state file is JSON, and a dateFinished key shows the stop was recorded.
        String state = new String(Files.readAllBytes(UrlUtils.getRecordingStateFile(app, "run").toPath()), StandardCharsets.UTF_8);
        assertTrue(state, state.contains("\"dateFinished\""));
        // Another manager (as after a restart) reads the recording back from its state file.
        Recording restored = new RecordingManager(app).findRecording("run");
        assertEquals(frames, restored.getFrameCount());
        assertEquals(20, restored.getFrameRate());
        assertNotNull(restored.getDateFinished());
    }

    @Test
    public void capturesSingleFramesOfTheViewSize() {
        // true finishes the recording with this frame.
        garlador.captureFrame(view, new RecordingConfig().id("one"), true);
        assertEquals(1, garlador.getNumberOfFrames("one"));
        assertArrayEquals(new int[]{100, 80}, frameSize(keptFramePaths("one").get(0)));

        // A finished recording is not added to: a new (default) recording takes the next frame.
        garlador.captureFrame(view);
        assertEquals(1, garlador.getNumberOfFrames("one"));
        // The empty id names the default recording.
        assertEquals(1, garlador.getNumberOfFrames(""));
    }

    @Test
    public void eachOverflowStrategyKeepsItsFramesOfMoreThanMaxFrames() {
        // LATEST keeps the last maxFrames = 4 of the 10 frames: 6 to 9.
        assertArrayEquals(new int[]{6, 7, 8, 9}, recordTenFrames("latest", OverflowStrategy.LATEST, -1));
        // Timelapse doubles its rate once it holds more than 4/3 of maxFrames, keeping every other frame.
        assertArrayEquals(new int[]{0, 2, 4, 6, 8}, recordTenFrames("timelapse", OverflowStrategy.TIMELAPSE, -1));
        // Highlight keeps maxFrames around the best score, the peak at 0.7 of the window.
        assertArrayEquals(new int[]{3, 4, 5, 6}, recordTenFrames("highlight", OverflowStrategy.HIGHLIGHT, 5));

        assertEquals(4, garlador.getNumberOfFrames("latest"));
        assertEquals(5, garlador.getNumberOfFrames("timelapse"));
        assertEquals(4, garlador.getNumberOfFrames("highlight"));
        // The scored recording reports its score. A recording never scored reports 0, and an
        // unknown id gives -1, as frame counts do.
        assertEquals(10, garlador.getRecordingScore("highlight"));
        assertEquals(0, garlador.getRecordingScore("latest"));
        assertEquals(-1, garlador.getNumberOfFrames("unknown"));
        assertEquals(-1, garlador.getRecordingScore("unknown"));
    }

    @Test
    public void deletesRecordingsAndLetsCompletedOnesGo() {
        // done is finished at once, while open is left unfinished and then paused; both have
        // directories on disk before the flag changes.
        garlador.captureFrame(view, new RecordingConfig().id("done"), true);
        garlador.captureFrame(view, new RecordingConfig().id("open"), false);
        garlador.pauseRecording();
        garlador.getNumberOfFrames("open");
        File done = UrlUtils.getSubDirWithoutCreate(app, "done");
        File open = UrlUtils.getSubDirWithoutCreate(app, "open");
        assertTrue(done.isDirectory() && open.isDirectory());

        // Turning off kept completed recordings deletes done at once, directory and all, while the
        // unfinished open stays.
        garlador.setKeepCompletedRecordings(false);
        assertEquals(-1, garlador.getNumberOfFrames("done"));
        assertFalse(done.exists());
        assertEquals(1, garlador.getNumberOfFrames("open"));

        // deleteRecording also removes a recording that was never finished.
        garlador.deleteRecording("open");
        assertEquals(-1, garlador.getNumberOfFrames("open"));
        assertFalse(open.exists());
    }

    @Test
    public void previewsTheFramesWithTheirDelays() throws Exception {
        // Three frames 10, 11 and 12 wide, the last one finishing the recording.
        recordFrames("pv", 3);
        PreviewData data = garlador.getPreviewDataForRecording("pv");
        assertEquals(3, data.getNumberOfFrames());
        // With repeat off, getNextFrame returns null after the last frame instead of looping back
        // to the first.
        data.setRepeat(false);
        // 12 fps playback; the last frame is held 1000 ms longer.
        int[] delays = new int[3];
        for (int i = 0; i < 3; i++) {
            delays[i] = data.getNextFrame().delayMs;
        }
        // 1000 / 12 is 83 in whole milliseconds, and the last frame gets 83 + 1000 = 1083.
        assertArrayEquals(new int[]{83, 83, 1083}, delays);
        assertNull(data.getNextFrame());
        assertNull(garlador.getPreviewDataForRecording("none"));
        assertNull(garlador.renderPreviewOfGif("none"));

        // The view loads frames off the main thread, so the test idles the looper until a drawable
        // exists; the first frame is 10 wide.
        GifImageView preview = garlador.renderPreviewOfGif("pv");
        preview.layout(0, 0, 100, 100);
        awaitOnMain(() -> preview.getDrawable() != null);
        assertEquals(10, preview.getDrawable().getIntrinsicWidth());
        preview.start();
        assertTrue(preview.isRunning());
        // A width other than 10 shows playback has moved past the first frame.
        awaitOnMain(() -> preview.getDrawable().getIntrinsicWidth() != 10);
        // Focus lost and regained within a frame's delay leaves one tick queued, not two loops.
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        int queued = queue.internalGetSize();
        preview.onWindowFocusChanged(false);
        preview.onWindowFocusChanged(true);
        assertEquals(queued, queue.internalGetSize());
        preview.destroy();
        assertFalse(preview.isRunning());
    }

    @Test
    public void encodesOneFrameToPng() throws Exception {
        // share needs an Activity to launch from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        garlador.captureFrame(view, new RecordingConfig().id("shot"), true);
        garlador.share(activity, new ShareConfig().recordingId("shot"));
        awaitOnMain(() -> !server.media().isEmpty());
        byte[] png = server.media().values().iterator().next();
        // A PNG file begins with byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3 are
        // checked.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void captureMethodColorTableAndDefaultConfigReachTheirReaders() {
        // A scale of 0.5 halves the 100×80 view to 50×40.
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW, 0.5);
        garlador.captureFrame(view, new RecordingConfig().id("half"), true);
        assertArrayEquals(new int[]{50, 40}, frameSize(keptFramePaths("half").get(0)));

        garlador.setGifColorTable(GifColorTable.WEB_SAFE);
        // The color table is held in the static GifSettings field, not in the instance.
        assertSame(GifColorTable.WEB_SAFE, GifSettings.colorTable);

        RecordingConfig defaults = new RecordingConfig().maxFrames(2);
        // Recordings started with only an id take the rest from the default config, so the 3
        // frames of recording "" are cut to maxFrames 2.
        garlador.setDefaultRecordingConfig(defaults);
        assertSame(defaults, garlador.getDefaultRecordingConfig());
        recordFrames("", 3);
        assertEquals(2, garlador.getNumberOfFrames(""));
        // null brings back the built-in default, whose maxFrames is 50.
        garlador.setDefaultRecordingConfig(null);
        assertEquals(50, garlador.getDefaultRecordingConfig().getMaxFrames());
    }

    @Test
    public void mergeTakesTheDefaultsTheConfigLeavesUnset() {
        // Defaults set overlay 7, maxFrames 1 and 30 fps. The merged config takes its id and
        // strategy from the argument and the rest from the defaults, except that the strategy then
        // falls back to LATEST.
        RecordingConfig defaults = new RecordingConfig().lastFrameOverlay(7).maxFrames(1).frameRate(30);
        ImmutableRecordingConfig merged = defaults.merge(new RecordingConfig().id("m").overflowStrategy(OverflowStrategy.TIMELAPSE));
        assertEquals("m", merged.getRecordingId());
        assertEquals(30, merged.getFrameRate());
        assertEquals(7, ((DrawableFrameOverlay) merged.resolveLastFrameOverlay()).drawableId);
        // One frame cannot be a timelapse.
        assertSame(OverflowStrategy.LATEST, merged.getOverflowStrategy());
        // With no drawable overlay set, its id reads as 0.
        assertEquals(0, new RecordingConfig().lastFrameOverlayAsset("frame.png").getLastFrameOverlay());
    }

    /** Captures ten frames, frame k from a view 10 + k wide, and gives the numbers of the frames kept. */
    private int[] recordTenFrames(String id, OverflowStrategy strategy, int scoredFrame) {
        for (int k = 0; k < 10; k++) {
            view.layout(0, 0, 10 + k, 10);
            if (k == scoredFrame) {
                garlador.getFrameRate(id); // the frames before are written
                garlador.registerScoreChange(10);
            }
            // Only the first capture passes a config, which starts the recording; the later ones
            // pass null and add to the open recording.
            garlador.captureFrame(view, k == 0 ? new RecordingConfig().id(id).maxFrames(4).overflowStrategy(strategy) : null);
        }
        List<String> paths = keptFramePaths(id);
        int[] kept = new int[paths.size()];
        for (int i = 0; i < kept.length; i++) {
            // Width minus 10 recovers k.
            kept[i] = frameSize(paths.get(i))[0] - 10;
        }
        return kept;
    }

    private void recordFrames(String id, int count) {
        for (int k = 0; k < count; k++) {
            view.layout(0, 0, 10 + k, 10);
            // The last capture passes true, which finishes the recording.
            garlador.captureFrame(view, k == 0 ? new RecordingConfig().id(id) : null, k == count - 1);
        }
    }

    private List<String> keptFramePaths(String id) {
        // Walks the preview once with repeat off, so the first null ends the list and the frame
        // files come out in playback order.
        PreviewData data = garlador.getPreviewDataForRecording(id);
        data.setRepeat(false);
        List<String> paths = new ArrayList<>();
        for (PreviewFrame frame = data.getNextFrame(); frame != null; frame = data.getNextFrame()) {
            paths.add(frame.path);
        }
        return paths;
    }

    private static int[] frameSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads the width and height from the file header without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    private static void awaitOnMain(Callable<Boolean> condition) throws Exception {
        // Like GarladorTest.await, but with a 5 s limit. Each pass advances the main looper's
        // clock by 50 ms, so delayed frame ticks come due.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
