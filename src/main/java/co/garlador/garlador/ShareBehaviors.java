package co.garlador.garlador;

import java.util.List;

/**
 * The body of GET /apps/{appId}/share-behaviors/android.
 */
final class ShareBehaviors {
    /**
     * One entry per strategy, in the order the server sends them.
     */
    List<ShareBehavior> data;
}
