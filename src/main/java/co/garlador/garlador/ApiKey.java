package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The key an app starts the SDK with: "domain.appId.hawkId.secret", four dot-separated parts of
 * letters, digits, '-' and '_'. The domain names the share links, the app id the app on the API
 * server, and the Hawk id and secret sign each request.
 */
final class ApiKey {
    /**
     * \w covers letters, digits and '_', so no part may be empty or hold a dot, and matches()
     * needs the whole trimmed key to fit.
     */
    private static final Pattern FORMAT = Pattern.compile("([\\w-]+)\\.([\\w-]+)\\.([\\w-]+)\\.([\\w-]+)");

    private final String domain;
    private final String appId;
    private final String id;
    private final String secret;

    private ApiKey(String domain, String appId, String id, String secret) {
        this.domain = domain;
        this.appId = appId;
        this.id = id;
        this.secret = secret;
    }

    /**
     * @throws IllegalArgumentException when the key is null or not of that form
     */
    @NonNull
    static ApiKey parse(String key) {
        // The key is trimmed first, so surrounding whitespace or a trailing newline still parses.
        Matcher m = key == null ? null : FORMAT.matcher(key.trim());
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("Invalid API key, expected domain.appId.hawkId.secret");
        }
        return new ApiKey(m.group(1), m.group(2), m.group(3), m.group(4));
    }

    String getDomain() {
        return domain;
    }

    String getAppId() {
        return appId;
    }

    String getId() {
        return id;
    }

    String getSecret() {
        return secret;
    }
}
