package co.garlador.garlador;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Local share behaviors, used until the server sends its own: package name to ShareTarget flags. The key "*"
 * holds the flags of every package not named.
 */
final class BehaviorDefaults {
    /**
     * The values are ShareTarget flags. Any package other than the two named uses the '*' entry.
     */
    static final Map<String, Integer> linkGif = behaviors(4, 2, 8);
    static final Map<String, Integer> linkImage = behaviors(4, 2, 2);
    static final Map<String, Integer> mediaGif = behaviors(4, 4, 8);
    static final Map<String, Integer> mediaImage = behaviors(4, 4, 2);

    private BehaviorDefaults() {
    }

    /**
     * @param other    flags of any package
     * @param facebook flags of Facebook, which drops the text of a share that carries media
     * @param youtube  flags of YouTube, which only takes video (no media without an MP4)
     */
    private static Map<String, Integer> behaviors(int other, int facebook, int youtube) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("*", other);
        map.put("com.facebook.katana", facebook);
        map.put("com.google.android.youtube", youtube);
        // The map is unmodifiable because these maps are shared statics; a put on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }
}
