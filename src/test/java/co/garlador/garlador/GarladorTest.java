/*
 * Drives the SDK's public entry points under Robolectric against an ApiServer started for each
 * test with the test key. It covers start and its single instance, deep links and referrers
 * reaching the config's listener, identity reset, the user id the server gives, debug-data posting
 * and the deep-link parser. Each test begins with resetSdk, which clears the statics Garlador and
 * ServiceRegistry hold so that start behaves as in a new process. clicks collects every
 * LinkClickedEvent the listener receives. Waits either run the paused main looper in await or
 * queue a marker on the uploader thread in drainApiThread.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;

import co.garlador.apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Start, deep links, referrers, identity, the user id and debug data through Garlador as an app calls
 * them, against the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class GarladorTest {
    /**
     * Four dot-separated parts, as ApiKey.parse needs; the server is given the same key so that
     * signed requests can be checked.
     */
    static final String KEY = "mygame.app1.hawk1.secret1";

    private ApiServer server;
    private Application app;
    private final List<LinkClickedEvent> clicks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        resetSdk();
        server = ApiServer.start().addKey(KEY);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Garlador.setDebug(false);
        server.close();
    }

    /** Forgets the started SDK, as a new process would. */
    static void resetSdk() throws Exception {
        // Each static is set back to the value a fresh process starts with, so no test sees
        // another's instance, pending link or pending reset.
        setStatic(Garlador.class, "instance", null);
        setStatic(Garlador.class, "pendingUrl", null);
        setStatic(Garlador.class, "identityResetPending", false);
        setStatic(ServiceRegistry.class, "instance", null);
    }

    /**
     * setAccessible reaches the private fields, and a null target makes Field.set act on the
     * static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private GarladorConfig config() {
        return new GarladorConfig().setApiBaseUrl(server.url()).setEventListener(new EventListener() {
            @Override
            public void linkClicked(@NonNull LinkClickedEvent event) {
                clicks.add(event);
            }
        });
    }

    /**
     * Polls for up to 10 s, idling the main looper between polls so work posted to it runs, and
     * sleeping 20 ms so background threads can progress.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the API thread has run every request posted before. */
    private static void drainApiThread() throws InterruptedException {
        // Counted down by a task posted after the earlier ones; this relies on the uploader
        // running its posts in order.
        final CountDownLatch done = new CountDownLatch(1);
        ServiceRegistry.get().getUploader().post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void startReturnsOneInstanceAndReplaysAnEarlierLinkOnce() throws Exception {
        Uri link = Uri.parse("https://mgcl.co/mygame/level/3?_m=abcdefgh1234");
        // With no SDK started, the link is refused here, yet start then hands it to the listener
        // exactly once.
        assertFalse(Garlador.handleDeepLink(link));

        Garlador first = Garlador.start(app, KEY, config());
        assertNotNull(first);
        // A second start, even without a config, returns the first instance rather than building
        // another.
        assertSame(first, Garlador.start(app, KEY));
        assertSame(first, Garlador.getInstance());
        // The replayed link comes out as /level/3, with the mgcl.co/mygame prefix and the _m
        // parameter removed.
        assertEquals(1, clicks.size());
        assertEquals("/level/3", clicks.get(0).getUrl().toString());
    }

    @Test
    public void startWithAKeyThatDoesNotParseGivesNull() {
        // A key that is not four dot parts fails to parse, so start returns null and leaves no
        // instance behind.
        assertNull(Garlador.start(app, "not a key", config()));
        assertNull(Garlador.getInstance());
    }

    @Test
    public void deepLinksUnderTheBaseUrlReachTheConfigsEventListener() {
        assertNotNull(Garlador.start(app, KEY, config().setBaseUri(Uri.parse("https://game.example/play"))));

        // Traced: the base path /play is cut and _m is lifted out, while x=1 and the fragment
        // stay. The code abcdefgh1234 splits into the 8-character user id abcdefgh and the share
        // id 1234.
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://game.example/play/level/3?x=1&_m=abcdefgh1234#top")));
        LinkClickedEvent event = clicks.get(0);
        assertEquals("/level/3?x=1#top", event.getUrl().toString());
        assertEquals("abcdefgh", event.getReferralCode().getUserId());
        assertEquals("1234", event.getReferralCode().getShareId());

        // Links on mgcl.co under the key's domain mygame, and on the mygame scheme, are accepted
        // alongside the configured base.
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://mgcl.co/mygame/shop?_m=abcdefgh99")));
        assertEquals("/shop", clicks.get(1).getUrl().toString());
        assertTrue(Garlador.handleDeepLink(Uri.parse("mygame://open/level?_m=abcdefgh99")));
        assertEquals("/level", clicks.get(2).getUrl().toString());
        // abc is shorter than an 8-character user id, so the event still fires but carries no
        // referral code.
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://mgcl.co/mygame/level/9?_m=abc")));
        assertNull("a code too short to hold a user id", clicks.get(3).getReferralCode());

        assertFalse(Garlador.handleDeepLink(null));
        // A foreign host and a path outside the base are refused. The scheme link with the short
        // code is also refused, although the same code on mgcl.co was accepted above. The count of
        // 4 shows that no refused link reached the listener.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://other.example/play/level")));
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://game.example/other/level")));
        assertFalse(Garlador.handleDeepLink(Uri.parse("mygame://open/level?_m=abc")));
        assertEquals(4, clicks.size());
    }

    @Test
    public void referralReceiverHandlesAReferrerLinkAndIgnoresUtmOnly() {
        Garlador.start(app, KEY, config());
        ReferralReceiver receiver = new ReferralReceiver();

        // A referrer made only of utm parameters is not a link and produces no click.
        receiver.onReceive(app, new Intent().putExtra("referrer", "utm_source=store&utm_medium=ad"));
        assertEquals(0, clicks.size());

        // A full link given as the referrer goes through the deep-link path; 77 is what follows
        // the 8-character user id.
        receiver.onReceive(app, new Intent().putExtra("referrer", "https://mgcl.co/mygame/gift?_m=abcdefgh77"));
        assertEquals(1, clicks.size());
        assertEquals("77", clicks.get(0).getReferralCode().getShareId());
    }

    @Test
    public void resetIdentityClearsTheIdAndUserIdAtTheNextStart() throws Exception {
        Garlador.start(app, KEY, config());
        String id = new IdStore(app).getId();
        ServiceRegistry.get().getReferralStore().saveUserId("abcdefgh");

        // Reset only marks the identity for clearing; the id and the saved user id stay until the
        // next start.
        Garlador.resetIdentity();
        assertEquals(id, new IdStore(app).getId());
        assertEquals("abcdefgh", ServiceRegistry.get().getPreferences().getString(ReferralStore.USER_ID_KEY, null));

        // Only the instance is dropped, so the pending-reset flag survives and the next start
        // carries out the reset.
        setStatic(Garlador.class, "instance", null);
        Garlador.start(app, KEY, config());
        assertNull(ServiceRegistry.get().getPreferences().getString(ReferralStore.USER_ID_KEY, null));
        assertNotEquals(id, new IdStore(app).getId());
    }

    @Test
    public void userIdListenerGetsTheIdTheServerGives() throws Exception {
        Garlador sdk = Garlador.start(app, KEY, config());
        final List<String> ids = new ArrayList<>();
        sdk.setOnUserIdReceivedListener(new Garlador.OnUserIdReceivedListener() {
            @Override
            public void onUserIdReceived(@NonNull String userId) {
                ids.add(userId);
            }
        });
        // The id arrives asynchronously, so the test polls. The server derives it from the install
        // id kept in IdStore, which is why userIdFor can predict it.
        await(() -> !ids.isEmpty());
        assertEquals(server.userIdFor(new IdStore(app).getId()), ids.get(0));
        assertEquals(8, ids.get(0).length());
    }

    @Test
    public void debugTurnsTracingOnAndDebugDataIsPostedAtMostOnceIn30s() throws Exception {
        // Without the native library, the SDK reports the library's load failure once per process,
        // which takes its client's first 30 s; the next start's client has a free window.
        Garlador.start(app, KEY, config());
        // Drops the first instance so that this start builds a fresh client.
        resetSdk();
        Garlador.start(app, KEY, config());
        Garlador.setDebug(true);
        assertTrue(Debugger.isEnabled());

        Garlador.submitDebugData("the game froze");
        await(() -> issueTexts().contains("the game froze"));
        // The last issue in the list is the one just posted, and its data object names the
        // platform.
        Map<String, Object> issue = server.issues().get(server.issues().size() - 1);
        assertEquals("Android", ((Map<?, ?>) issue.get("data")).get("platform"));

        // Within the same 30 s window the second submit is not posted; draining the API thread
        // first gives it every chance to reach the server.
        Garlador.submitDebugData("again");
        drainApiThread();
        assertFalse(issueTexts().contains("again"));
    }

    private List<Object> issueTexts() {
        List<Object> texts = new ArrayList<>();
        for (Map<String, Object> issue : server.issues()) {
            texts.add(issue.get("text"));
        }
        return texts;
    }

    @Test
    public void deepLinkParsingRules() {
        Uri base = Uri.parse("https://game.example/play");
        // A link equal to the base parses to the root path /.
        assertEquals("/", UrlUtils.parseDeepLink(base, Uri.parse("https://game.example/play")).url);
        // The trailing slash is kept and _m is lifted out of the query, leaving b=2. The userId
        // field here holds the whole code abcdefgh12.
        ParsedDeepLink first = UrlUtils.parseDeepLink(base, Uri.parse("https://game.example/play/a/?_m=abcdefgh12&b=2"));
        assertEquals("/a/?b=2", first.url);
        assertEquals("abcdefgh12", first.userId);
        // A path that only shares a prefix with the base (pla against play) gives null, and so
        // does a non-hierarchical mailto URI.
        assertNull(UrlUtils.parseDeepLink(base, Uri.parse("https://game.example/pla/a")));
        assertNull(UrlUtils.parseDeepLink(base, Uri.parse("mailto:someone@game.example")));
    }
}
