/*
 * Tests the share flow end to end under Robolectric. A share call uploads the share and media to
 * an ApiServer started for each test, starts ShareActivity with a chooser intent, reports the
 * chosen channel, and passes results to the config's listener; the listener records each call in
 * heard. The tests also cover fetching and deleting stored shares, the default share config, the
 * delayed start work, the retry folder and target ordering. setUp resets the SDK and any share in
 * progress, then registers one app that accepts ACTION_SEND for text and images. The helpers
 * unwrap the nested intents and poll the main looper.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import co.garlador.apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private static final String KEY = "mygame.app1.hawk1.secret1";
    /**
     * The file provider authority that the chooser's stream URIs must carry.
     */
    private static final String AUTHORITY = "com.brilavan.sdks.garlador_file_provider";

    /**
     * A thread-safe list, since listener entries are read from the test thread.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private ApiServer server;
    private Application app;
    private Activity activity;
    private Garlador garlador;

    @Before
    public void setUp() throws Exception {
        GarladorTest.resetSdk();
        SharingManager.resetInProgress();
        server = ApiServer.start().addKey(KEY);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        garlador = Garlador.start(app, KEY, new GarladorConfig().setApiBaseUrl(server.url()).setEventListener(new EventListener() {
            @Override
            public void shareCompleted() {
                heard.add("completed");
            }

            @Override
            public void shareDismissed() {
                heard.add("dismissed");
            }

            @Override
            public void sharePossiblyCompleted() {
                heard.add("possibly");
            }
        }));
        installTarget("com.example.chat");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void shareUploadsTheShareAndOpensTheChooserWithTheFallbackImage() throws Exception {
        garlador.share(activity, new ShareConfig().message("Beat me").fallbackImage(android.R.drawable.star_on)
                .url(Uri.parse("https://example.com/level%201?from=a%26b")));
        // This second share comes right after the first, and the end of the test expects it to be
        // refused.
        garlador.share(activity);

        Intent target = chooserTarget(nextShareActivity());
        String text = target.getStringExtra(Intent.EXTRA_TEXT);
        // The link keeps the share url's escapes.
        assertTrue(text, text.startsWith("Beat me\nhttps://mgcl.co/mygame/level%201?from=a%26b"));
        Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is served by the SDK's provider as PNG and decodes through the content
        // resolver.
        assertEquals(AUTHORITY, stream.getAuthority());
        assertEquals("image/png", target.getType());
        assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream)));

        // Waits for the one share upload, then leaves 300 ms in which a second share would show up
        // if one had been made.
        await(() -> server.shares().size() == 1);
        Thread.sleep(300);
        assertNull("a second share within 2 s is refused", shadowOf(activity).getNextStartedActivity());
        assertEquals(1, server.shares().size());
    }

    @Test
    public void shareToMailAndMessagesNarrowTheChooserOnlyWhenSuchAppsAreInstalled() throws Exception {
        // With the mail package installed, shareToMail's chooser offers only that package.
        installTarget("com.google.android.gm");
        garlador.shareToMail(activity);
        assertEquals(Collections.singleton("com.google.android.gm"), packagesOf(nextShareActivity()));

        // Clears the in-progress guard so that another share can start at once.
        SharingManager.resetInProgress();
        garlador.shareToMessages(activity);
        // shareToMessages offers both installed packages, the chat app and the mail package.
        assertEquals(new TreeSet<>(List.of("com.example.chat", "com.google.android.gm")), packagesOf(nextShareActivity()));
    }

    @Test
    public void shareResultReachesTheListenerAndTheChosenTargetIsReported() throws Exception {
        garlador.share(activity);
        Intent shareIntent = nextShareActivity();
        // ShareActivity is built from the intent the SDK started, and it launches the chooser for
        // a result.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
        Intent chooser = shadowOf(shareActivity).getNextStartedActivityForResult().intent;
        // RESULT_OK is turned into shareCompleted, and the activity finishes.
        shadowOf(shareActivity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(List.of("completed"), heard);
        assertTrue(shareActivity.isFinishing());

        // The chooser carries an IntentSender. Sending it an intent with EXTRA_CHOSEN_COMPONENT is
        // how the platform reports the app that was picked.
        IntentSender chosen = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER"); // SDK 35
        chosen.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.chat", "com.example.chat.Share")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Two events must reach the server. The selected channel reads as package/class, both
        // events share the same token, and the link event names the share id from the
        // ShareActivity intent.
        await(() -> eventOf("share-channel-selected") != null && eventOf("share-link") != null);
        Map<?, ?> selected = eventOf("share-channel-selected");
        assertEquals("com.example.chat/com.example.chat.Share", ((Map<?, ?>) selected.get("payload")).get("channel"));
        Map<?, ?> link = eventOf("share-link");
        assertEquals(link.get("token"), selected.get("token"));
        assertEquals(shareIntent.getStringExtra("EXTRA_SHARE_ID"), ((Map<?, ?>) link.get("payload")).get("shareId"));
    }

    @Test
    public void shareTimeoutTellsPossiblyCompletedOnlyWhenNoResultCame() throws Exception {
        garlador.share(activity);
        nextShareActivity();
        await(() -> eventsOf("share-link") == 1); // the timeout is posted right after the link is reported
        // Advances 10 s of main looper time so the posted timeout runs with no result given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> heard.contains("possibly"));

        SharingManager.resetInProgress();
        garlador.share(activity);
        // A canceled result is delivered directly, before the timeout comes due.
        Robolectric.buildActivity(ShareActivity.class, nextShareActivity()).setup().get()
                .onActivityResult(0, Activity.RESULT_CANCELED, null);
        await(() -> eventsOf("share-link") == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        // After the cancel the timeout adds nothing, so heard holds only the first share's
        // possibly, then dismissed.
        assertEquals(List.of("possibly", "dismissed"), heard);
    }

    @Test
    public void shareScreenshotSharesTheViewOrElseTheWindowOnceAsPng() throws Exception {
        View view = new View(activity);
        view.setBackgroundColor(Color.RED);
        view.layout(0, 0, 40, 30);
        // The given 40×30 view is what gets shared.
        garlador.shareScreenshot(activity, view);

        Uri stream = chooserTarget(nextShareActivity()).getParcelableExtra(Intent.EXTRA_STREAM);
        await(() -> !server.media().isEmpty()); // the PNG is encoded on its own thread, then uploaded
        assertEquals("image/png", app.getContentResolver().getType(stream));
        assertEquals(40, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream)).getWidth());

        SharingManager.resetInProgress();
        // A null view falls back to the activity's decor view, which is checked by width.
        garlador.shareScreenshot(activity, null);
        stream = chooserTarget(nextShareActivity()).getParcelableExtra(Intent.EXTRA_STREAM);
        await(() -> server.media().size() == 2);
        View window = activity.getWindow().getDecorView();
        assertEquals(window.getWidth(), BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream)).getWidth());
    }

    @Test
    public void shareOfSeveralFramesAttachesAndUploadsTheGifWrittenInJava() throws Exception {
        View view = new View(activity);
        view.layout(0, 0, 40, 30);
        view.setBackgroundColor(Color.RED);
        // Three frames, two red and then one blue; the third call passes true and finishes
        // recording clip.
        garlador.captureFrame(view, new RecordingConfig().id("clip"), false);
        garlador.captureFrame(view);
        view.setBackgroundColor(Color.BLUE);
        garlador.captureFrame(view, null, true);
        garlador.share(activity, new ShareConfig().recordingId("clip").message("Watch"));

        Intent shareIntent = nextShareActivity();
        Intent target = chooserTarget(shareIntent);
        Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
        // A recording of several frames is attached as a GIF file.
        assertEquals("image/gif", target.getType());
        assertTrue(stream.getPath(), stream.getPath().endsWith(".gif"));
        await(() -> !server.media().isEmpty());
        // The server keys media by share id, the same id put in the ShareActivity intent.
        byte[] gif = server.media().get(shareIntent.getStringExtra("EXTRA_SHARE_ID"));
        assertEquals("GIF", new String(gif, 0, 3));
        // The attached file and the uploaded bytes are the same.
        assertArrayEquals(gif, app.getContentResolver().openInputStream(stream).readAllBytes());
        // BitmapFactory decodes the GIF's first frame, which was red and 40×30.
        Bitmap first = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        assertEquals(40, first.getWidth());
        assertEquals(30, first.getHeight());
        assertEquals(Color.RED, first.getPixel(20, 15));
    }

    @Test
    public void getSharesReturnsSubmittedSharesThenCallsBackOnTheCallersThread() throws Exception {
        garlador.share(activity);
        nextShareActivity();
        // getShares(null) answers at once from the stored shares; the poll waits until this share
        // is among them.
        await(() -> garlador.getShares(null).size() == 1);

        AtomicReference<List<Share>> fresh = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        // With a callback, getShares still returns the current list at once, then calls back later
        // with fresh shares on the main looper thread, which is the caller's thread here.
        List<Share> now = garlador.getShares(shares -> {
            thread.set(Thread.currentThread());
            fresh.set(shares);
        });
        assertEquals(1, now.size());
        await(() -> fresh.get() != null);
        assertEquals(now.get(0).getReferralCode(), fresh.get().get(0).getReferralCode());
        assertSame(Looper.getMainLooper().getThread(), thread.get());

        RuntimeException mine = new IllegalStateException("filter");
        // An exception thrown by the app's filter comes out wrapped in WrappedException, with the
        // original exception as its cause.
        WrappedException thrown = assertThrows(WrappedException.class, () -> garlador.getShares(null, share -> {
            throw mine;
        }));
        assertSame(mine, thrown.getCause());

        // A share whose dates are JSON nulls, as serialize writes missing ones, still reads back.
        Share undated = ServiceRegistry.getInstance().getGson()
                .fromJson("{\"shareId\":\"s1\",\"createdAt\":null,\"updatedAt\":null}", Share.class);
        assertEquals("s1", undated.shareId());
    }

    @Test
    public void deleteSharesRemovesOnlyTheMatchingShares() throws Exception {
        // Two separate shares, with the in-progress guard cleared between them.
        garlador.share(activity);
        nextShareActivity();
        SharingManager.resetInProgress();
        garlador.share(activity);
        nextShareActivity();
        await(() -> garlador.getShares(null).size() == 2);

        ReferralCode first = garlador.getShares(null).get(0).getReferralCode();
        // Only the share whose referral code equals first is removed.
        garlador.deleteShares(share -> share.getReferralCode().equals(first));
        List<Share> left = garlador.getShares(null);
        assertEquals(1, left.size());
        assertFalse(left.get(0).getReferralCode().equals(first));
    }

    @Test
    public void defaultShareConfigIsKeptAndNullRestoresTheDefault() {
        ShareConfig config = new ShareConfig().message("Hi");
        garlador.setDefaultShareConfig(config);
        assertSame(config, garlador.getDefaultShareConfig());

        garlador.setDefaultShareConfig(null);
        // null brings back the built-in config with its default message.
        assertEquals("Check out this game I'm playing!", garlador.getDefaultShareConfig().getMessage());
    }

    @Test
    public void delayedStartTaskFetchesBehaviorsSubmitsWaitingSharesAndUploadsRetryMedia() throws Exception {
        // app1 is the key's app id; its behaviors use the LINK_IMAGE strategy with * mapped to 2.
        server.behaviors("app1").add(Map.of("strategy", "LINK_IMAGE", "behaviors", Map.of("*", 2)));
        SharingManager manager = ServiceRegistry.getInstance().getSharingManager();
        // A share saved locally but never sent, with a retry file named after its share id.
        Share share = new Share(null, null, ServiceRegistry.getInstance().getReferralStore().newCode());
        manager.saveShare(share);
        File retry = new File(UrlUtils.getRetryDir(app), share.shareId() + ".gif");
        try (FileOutputStream out = new FileOutputStream(retry)) {
            out.write("GIF89a".getBytes());
        }

        // Two seconds of looper time let the delayed start task run, which sends both the waiting
        // share and the retry file's bytes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> server.shares().size() == 1 && server.media().size() == 1);
        assertEquals("GIF89a", new String(server.media().values().iterator().next()));

        garlador.share(activity, new ShareConfig().fallbackImage(android.R.drawable.star_on));
        assertNull("the server's behaviors send no media", chooserTarget(nextShareActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void retryFolderKeepsTheNewestFileOfAnExtension() throws Exception {
        File dir = UrlUtils.getRetryDir(app);
        // Three files with fixed modification times: two gifs of different ages and one png.
        File older = write(new File(dir, "a.gif"), 1_000_000L);
        File newer = write(new File(dir, "b.gif"), 2_000_000L);
        File png = write(new File(dir, "c.png"), 1_000_000L);
        Share share = new Share(null, null, new ReferralCode(null, "d"));

        // Moving a new gif into the retry folder drops the oldest gif but keeps the newer gif and
        // the png. The moved file is renamed after share id d.
        ServiceRegistry.getInstance().getSharingManager().moveMediaFile(write(new File(app.getCacheDir(), "new.gif"), 3_000_000L), share);

        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertTrue(png.exists());
        assertTrue(new File(dir, "d.gif").exists());
    }

    @Test
    public void targetsFollowTheBehaviorsAndTheLastChosenComesFirst() {
        installTarget("com.facebook.katana");
        TargetResolver resolver = new TargetResolver(app);
        // Marks this package as the last one chosen.
        resolver.recordChannel("com.facebook.katana", "com.facebook.katana.Share");

        // With the linkImage defaults, the last chosen app comes first with flags 2, and the chat
        // app follows with flags 4.
        List<ShareTarget> targets = resolver.resolveTargets(false, BehaviorDefaults.linkImage);
        assertEquals("com.facebook.katana", targets.get(0).packageName());
        assertEquals(2, targets.get(0).flags());
        assertEquals("com.example.chat", targets.get(1).packageName());
        assertEquals(4, targets.get(1).flags());
    }

    private void installTarget(String pkg) {
        ComponentName component = new ComponentName(pkg, pkg + ".Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * The intent that started ShareActivity, once the share thread has built it.
     */
    private Intent nextShareActivity() throws Exception {
        AtomicReference<Intent> started = new AtomicReference<>();
        // Keeps the first started activity once it appears, since getNextStartedActivity removes
        // it from the shadow's list.
        await(() -> started.updateAndGet(i -> i != null ? i : shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ShareActivity.class.getName(), started.get().getComponent().getClassName());
        return started.get();
    }

    private static Intent chooserTarget(Intent shareActivityIntent) {
        // ShareActivity's intent holds the chooser under EXTRA_SHARE_INTENT, and the send intent
        // is the chooser's EXTRA_INTENT.
        Intent chooser = shareActivityIntent.getParcelableExtra("EXTRA_SHARE_INTENT");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Set<String> packagesOf(Intent shareActivityIntent) {
        Intent chooser = shareActivityIntent.getParcelableExtra("EXTRA_SHARE_INTENT");
        Set<String> packages = new TreeSet<>();
        packages.add(chooserTarget(shareActivityIntent).getComponent().getPackageName());
        // The chooser's main target plus its EXTRA_INITIAL_INTENTS together give every package
        // offered.
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        for (Parcelable other : others) {
            packages.add(((Intent) other).getComponent().getPackageName());
        }
        return packages;
    }

    /**
     * Returns the first event of the given type, or null if none has arrived.
     */
    private Map<?, ?> eventOf(String type) {
        for (Map<String, Object> event : server.events()) {
            if (type.equals(event.get("type"))) {
                return event;
            }
        }
        return null;
    }

    private long eventsOf(String type) {
        return server.events().stream().filter(event -> type.equals(event.get("type"))).count();
    }

    private static File write(File file, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // setLastModified must succeed, or the file ages that the retry test relies on would not
        // hold.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // An 8 s limit, idling the main looper and sleeping 20 ms on each pass.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
