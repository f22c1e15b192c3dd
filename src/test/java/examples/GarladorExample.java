/*
 * Drives the SDK from end to end the way an app would, against the in-memory ApiServer on the
 * loopback address. It starts the SDK with a key the server accepts, waits for a user id, and
 * handles two deep links, one with a _m parameter and one from another host. It then records a
 * view, previews and shares the recording, reads the shared GIF back through the content resolver,
 * and lists the shares with a direct call and through a callback. Each asynchronous step is
 * awaited for at most 250 rounds of idling the main looper and sleeping 20 ms. The results are
 * printed, not asserted.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import co.garlador.apiserver.ApiServer;
import co.garlador.garlador.EventListener;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.garlador.GifImageView;
import co.garlador.garlador.LinkClickedEvent;
import co.garlador.garlador.PreviewData;
import co.garlador.garlador.RecordingConfig;
import co.garlador.garlador.Share;
import co.garlador.garlador.ShareConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Garlador SDK as an app uses it, against the API server replacement on 127.0.0.1. Run with
 * mvn -B test -Dtest=GarladorExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GarladorExample {
    /**
     * Four dot-separated parts, in the order ApiServer.addKey splits them: domain, app id, Hawk id
     * and secret. The same string goes to the server and to Garlador.start, so the requests the
     * SDK signs are accepted.
     */
    private static final String KEY = "mygame.app1.hawk1.secret1";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources stops the server when the example ends, even if a step throws.
        try (ApiServer server = ApiServer.start().addKey(KEY)) {
            System.out.println("API server at " + server.url());

            // setApiBaseUrl points the SDK at the local server's url().
            GarladorConfig config = new GarladorConfig()
                    .setApiBaseUrl(server.url())
                    .setEventListener(new EventListener() {
                        @Override
                        public void linkClicked(@NonNull LinkClickedEvent event) {
                            System.out.println("Link clicked: " + event);
                        }
                    });
            Garlador garlador = Garlador.start(app, KEY, config);
            System.out.println("Started: " + (garlador != null));

            // A one-element array lets the anonymous listener hand the id to the polling loop
            // below.
            final String[] userId = new String[1];
            garlador.setOnUserIdReceivedListener(new Garlador.OnUserIdReceivedListener() {
                @Override
                public void onUserIdReceived(@NonNull String id) {
                    userId[0] = id;
                }
            });

            Uri link = Uri.parse("https://mgcl.co/mygame/level/3?_m=abcdefgh1234");
            // handleDeepLink is static; its result is printed for a link carrying a _m query
            // parameter and for a link from another host that has none.
            System.out.println("Handled " + link + ": " + Garlador.handleDeepLink(link));
            Uri foreign = Uri.parse("https://other.example/level/3");
            System.out.println("Handled " + foreign + ": " + Garlador.handleDeepLink(foreign));

            // Stops as soon as the listener has set the id, after about five seconds at most; if
            // no id arrives, null is printed.
            for (int i = 0; i < 250 && userId[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("User id from the server: " + userId[0]);

            // Record a view, share the recording, and list its shares.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            View view = new View(activity);
            view.setBackgroundColor(Color.BLUE);
            // A view that has never been laid out has zero size, so laying it out at 64x48 gives
            // the recorder something to capture.
            view.layout(0, 0, 64, 48);
            garlador.startRecording(view, new RecordingConfig().id("level-3"));
            // Advances the main looper's clock by 500 ms, so the recording gets half a second of
            // app time before it is stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            garlador.stopRecording();
            System.out.println("Recorded frames: " + garlador.getNumberOfFrames("level-3"));
            PreviewData previewData = garlador.getPreviewDataForRecording("level-3");
            System.out.println("Preview: " + previewData.getNumberOfFrames() + " frames, the first shown "
                    + previewData.getNextFrame().delayMs + " ms");
            GifImageView preview = garlador.renderPreviewOfGif("level-3");
            preview.start();
            // Waits until the preview has a drawable, advancing looper time and sleeping to give
            // other threads real time, for at most 250 rounds.
            for (int i = 0; i < 250 && preview.getDrawable() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            System.out.println("Preview view playing: " + preview.isRunning() + ", showing a "
                    + preview.getDrawable().getIntrinsicWidth() + "x" + preview.getDrawable().getIntrinsicHeight() + " frame");
            preview.destroy();

            garlador.share(activity, new ShareConfig().recordingId("level-3").message("I beat level 3!"));
            Intent started = null;
            // Robolectric records the activity that the share starts instead of launching it, so
            // the loop polls for that intent.
            for (int i = 0; i < 250 && started == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                started = shadowOf(activity).getNextStartedActivity();
            }
            // The started intent holds another intent under EXTRA_SHARE_INTENT, and that one holds
            // the target intent under Intent.EXTRA_INTENT, the key chooser intents use; the
            // target's text and stream are printed.
            Intent target = ((Intent) started.getParcelableExtra("EXTRA_SHARE_INTENT")).getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("Chooser opened with: " + target.getStringExtra(Intent.EXTRA_TEXT).replace('\n', ' ')
                    + " [" + target.getParcelableExtra(Intent.EXTRA_STREAM) + "]");
            Uri gif = target.getParcelableExtra(Intent.EXTRA_STREAM);
            byte[] gifBytes = null;
            // Opening the stream URI throws FileNotFoundException until the GIF has been written,
            // so it is retried every 20 ms.
            for (int i = 0; i < 250 && gifBytes == null; i++) {
                try {
                    gifBytes = app.getContentResolver().openInputStream(gif).readAllBytes();
                } catch (FileNotFoundException e) {
                    Thread.sleep(20); // the GIF is written on the encoder's thread
                }
            }
            System.out.println("Shared GIF: " + gifBytes.length + " bytes");

            // Called without a callback, getShares returns a list at once, so it is polled until
            // the new share shows up.
            List<Share> shares = garlador.getShares(null);
            for (int i = 0; i < 250 && shares.isEmpty(); i++) {
                Thread.sleep(20);
                shares = garlador.getShares(null);
            }
            System.out.println("Shares: " + shares);
            final List<Share> fresh = new ArrayList<>();
            // With a callback the updated list arrives later, so the loop below idles the main
            // looper until the callback has filled fresh.
            garlador.getShares(new Garlador.ShareCallback() {
                @Override
                public void shares(@NonNull List<Share> updated) {
                    fresh.addAll(updated);
                }
            });
            for (int i = 0; i < 250 && fresh.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("Shares from the server: " + fresh);
        }
    }
}
