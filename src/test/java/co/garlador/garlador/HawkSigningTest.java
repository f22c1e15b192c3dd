/*
 * Checks Hawk request signing in three ways. A client clock an hour behind is corrected after the
 * server refuses the request, the request is retried once, and the offset is saved and read back
 * by the next start. The Authorization header's hash, timestamp, id and MAC match values computed
 * here independently with HmacSHA256. ApiKey.parse accepts only four non-empty dot-separated parts
 * without spaces. Clock's offset is static, so resetClock zeroes it after each test so it cannot
 * leak into other tests.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.garlador.apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HawkSigningTest {
    private static final String KEY = "mygame.app42.hk1.s3cret";
    /**
     * Minus 3,600,000 ms, that is, one hour behind the server.
     */
    private static final long HOUR_BEHIND = -3_600_000L;

    @After
    public void resetClock() {
        Clock.setClockOffset(0);
    }

    @Test
    public void staleClockIsCorrectedFromTheChallengeRetriedOnceAndKeptForTheNextStart() throws Exception {
        try (ApiServer server = ApiServer.start().addKey(KEY)) {
            Application app = RuntimeEnvironment.getApplication();
            GarladorConfig config = new GarladorConfig().setApiBaseUrl(server.url());
            new Garlador(app, KEY, config);
            Clock.setClockOffset(HOUR_BEHIND);

            // One event is sent after the skew, and the loop waits up to 10 s (100 × 100 ms).
            // Exactly one copy arriving shows that a single retried request got through.
            ServiceRegistry.getInstance().getUploader().sendEvents(Collections.singletonList(new ClientEvent("clock-test", new ClientEvent.Detail())), false);
            for (int i = 0; i < 100 && server.events().isEmpty(); i++) {
                Thread.sleep(100);
            }

            assertEquals(1, server.events().size());
            assertEquals("clock-test", server.events().get(0).get("type"));
            // Client and server run on the same machine, so the corrected offset ends up within 5
            // s of zero.
            assertTrue(Math.abs(Clock.getClockOffset()) < 5000);
            SharedPreferences prefs = ServiceRegistry.getInstance().getPreferences();
            // The skewed value is the default, so the assertion holds only if an offset was really
            // written under this key.
            long saved = prefs.getLong("garlador-local-time-offset", HOUR_BEHIND);
            assertEquals(Clock.getClockOffset(), saved);

            // The clock is skewed again; constructing a new Garlador must restore the saved offset
            // over it.
            Clock.setClockOffset(HOUR_BEHIND);
            new Garlador(app, KEY, config);
            assertEquals(saved, Clock.getClockOffset());
        }
    }

    @Test
    public void headerCarriesTheHawkPayloadHashAndMac() throws Exception {
        // Fixes the server time at 1353832234000 ms, so the header's ts is 1353832234 seconds.
        Clock.setServerTime(1353832234000L);
        PayloadBuffer body = new PayloadBuffer();
        body.write("Thank you for flying Hawk".getBytes(StandardCharsets.UTF_8));
        String secret = "wevbwmb11sfytv50512ftwbtox6744jzjxqa45u8tuu";
        String header = new Clock("dh37fgj492je", secret, Algorithm.SHA_256)
                .buildAuthHeader(URI.create("https://Example.com/resource/1?b=1&a=2"), "post", "text/plain", "some-app-ext-data", body);

        Map<String, String> hawk = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) {
            hawk.put(m.group(1), m.group(2));
        }
        // The payload hash of the Hawk specification's example.
        assertEquals("Yi9LfIIFRtBEPt74PVmbTF/xVAwPn7ub15ePICfgnuY=", hawk.get("hash"));
        assertEquals("1353832234", hawk.get("ts"));
        // Rebuilds Hawk's normalized string by hand. The method is upper-cased, the host
        // lower-cased, and the port is 443 because the https URI has none. Path and query are
        // taken as given, then come the hash and ext, each line ending in a newline.
        String normalized = "hawk.1.header\n1353832234\n" + hawk.get("nonce") + "\nPOST\n/resource/1?b=1&a=2\nexample.com\n443\n"
                + hawk.get("hash") + "\nsome-app-ext-data\n";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8))), hawk.get("mac"));
        assertEquals("dh37fgj492je", hawk.get("id"));
    }

    @Test
    public void apiKeyParseRejectsKeysNotOfFourParts() {
        ApiKey key = ApiKey.parse("mygame.app42.hk1.s3cret");
        assertEquals("mygame app42 hk1 s3cret", key.getDomain() + " " + key.getAppId() + " " + key.getId() + " " + key.getSecret());
        // null, empty, three parts, five parts, an empty part and a space inside a part must each
        // throw IllegalArgumentException.
        for (String bad : new String[]{null, "", "mygame.app42.hk1", "mygame.app42.hk1.s3cret.x", "mygame..hk1.s3cret", "my game.app42.hk1.s3cret"}) {
            try {
                ApiKey.parse(bad);
                fail("parsed " + bad);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }
}
