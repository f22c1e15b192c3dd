/*
 * Builds Hawk Authorization header values. Each header holds the key id, a timestamp in seconds, a
 * random nonce, an optional payload hash and ext value, and a MAC over a newline-joined normalized
 * request string, signed with the instance's key and algorithm. The clock offset is static and
 * shared by every instance: setServerTime derives it from a server timestamp, and
 * currentTimeWithOffset adds it to every signed timestamp. After one resync, every signer
 * therefore uses the corrected time.
 */
package co.garlador.garlador;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Clock {
    private static final SecureRandom sRandom = new SecureRandom();
    /**
     * The alphabet has 62 characters (26 + 26 + 10), and each nonce character is drawn uniformly
     * from it.
     */
    private static final int sAlphabetSize = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".length();
    private static long sClockOffset;

    private final Algorithm mSignAlgorithm;
    private final String mSignKey;
    private final String mKeyId;

    public Clock(@NonNull String keyId, @NonNull String key, @NonNull Algorithm signAlgorithm) {
        mKeyId = keyId;
        mSignKey = key;
        mSignAlgorithm = signAlgorithm;
    }

    /**
     * Example: a server time of 1,000,000 ms against a local time of 990,000 ms gives an offset of
     * 10,000, so signed timestamps move 10 s ahead.
     */
    public static void setServerTime(long serverTimestamp) {
        sClockOffset = serverTimestamp - System.currentTimeMillis();
    }

    public static void setClockOffset(long offset) {
        sClockOffset = offset;
    }

    private static String generateNonce() {
        StringBuilder nonce = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            nonce.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(sRandom.nextInt(sAlphabetSize)));
        }
        return nonce.toString();
    }

    public static long getClockOffset() {
        return sClockOffset;
    }

    public static long currentTimeWithOffset() {
        return System.currentTimeMillis() + sClockOffset;
    }

    public String buildAuthHeader(@NonNull URI uri, @NonNull String method, @Nullable String contentType, @Nullable String userInfo, @Nullable PayloadBuffer content) {
        // The offset-adjusted milliseconds are truncated to whole seconds, and the same value goes
        // into both the header and the MAC.
        long timestamp = currentTimeWithOffset() / 1000;
        String nonce = generateNonce();
        String hashedPayload = null;
        // The payload is hashed only when both the body and its content type are present, so a
        // body without a type is signed without a hash.
        if (content != null && contentType != null) {
            hashedPayload = hashPayload(contentType, content);
        }
        String mac = computeMac(timestamp, uri, nonce, method, hashedPayload, userInfo);

        StringBuilder b = new StringBuilder(1024);
        b.append("Hawk ");
        b.append("id=\"").append(mKeyId).append("\"");
        b.append(", ts=\"").append(timestamp).append('"'); // Timestamp seconds
        b.append(", nonce=\"").append(nonce).append('"');
        if (hashedPayload != null) {
            b.append(", hash=\"").append(hashedPayload).append('"');
        }
        // ext is left out of the header when userInfo is null or empty. computeMac writes an empty
        // line in both cases, so the MAC still matches.
        if (userInfo != null && !"".equals(userInfo)) {
            b.append(", ext=\"").append(userInfo).append('"');
        }
        b.append(", mac=\"").append(mac).append('"');

        return b.toString();
    }

    /**
     * The MAC input is, in order: the header tag, timestamp, nonce, upper-cased method, raw path
     * with the raw query appended when present, lower-cased host, a fixed port value, the payload
     * hash and ext. Each field ends with a newline.
     */
    private String computeMac(long timestamp, @NonNull URI uri, @NonNull String nonce, @NonNull String method, String payloadHash, String userInfo) {
        StringBuilder payload = new StringBuilder(1024);
        payload.append("hawk.1.header");
        payload.append('\n').append(timestamp); // Timestamp seconds
        payload.append('\n').append(nonce);
        payload.append('\n').append(method.toUpperCase(Locale.ENGLISH));
        payload.append('\n').append(uri.getRawPath());
        if (uri.getQuery() != null) {
            payload.append('?').append(uri.getRawQuery());
        }
        payload.append('\n').append(uri.getHost().toLowerCase(Locale.ENGLISH));
        // The port line is the fixed value shown, not uri.getPort().
        payload.append('\n').append("443");
        payload.append('\n');
        if (payloadHash != null) {
            payload.append(payloadHash);
        }
        payload.append('\n');
        if (userInfo != null) {
            payload.append(userInfo);
        }
        payload.append('\n'); // Newline at end is important

        return sign(payload.toString());
    }

    private String sign(String payload) {
        try {
            Mac mac = Mac.getInstance(mSignAlgorithm.javaInstanceName);
            // The key bytes are the UTF-8 encoding of the key string. The same algorithm name
            // selects the Mac and labels the key.
            mac.init(new SecretKeySpec(mSignKey.getBytes("UTF-8"), mSignAlgorithm.javaInstanceName));
            return toBase64(mac.doFinal(payload.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
            // Any failure to build or run the Mac is turned into an AssertionError rather than a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    @NonNull
    private String hashPayload(@NonNull String contentType, @NonNull PayloadBuffer payload) {
        byte[] newline = UrlUtils.toUtf8Bytes("\n");
        PayloadBuffer b = new PayloadBuffer();
        b.write(UrlUtils.toUtf8Bytes("hawk.1.payload\n"));
        b.write(UrlUtils.toUtf8Bytes(contentType));
        b.write(newline);
        b.append(payload.getBody());
        b.write(newline);
        return b.digest().toBase64();
    }

    private String toBase64(@NonNull byte[] data) {
        // NO_WRAP keeps the output on one line, which it must be inside the quoted header value.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
