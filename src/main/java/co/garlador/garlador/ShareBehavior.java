package co.garlador.garlador;

import java.util.Map;

/**
 * The share flags per package name for one strategy.
 */
final class ShareBehavior {
    InternalShareStrategy strategy;
    /**
     * Flags as ShareTarget defines them, keyed by package name; "*" holds the default.
     */
    Map<String, Integer> behaviors;
}
