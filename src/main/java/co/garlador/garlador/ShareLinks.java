package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * The "share-link" event: links a share token, which later share events carry, to the share it was made for.
 */
class ShareLinks extends VersionReporter {
    /**
     * Private so every instance is made through create with its share ID.
     */
    private ShareLinks(String token) {
        super("share-link", token);
    }

    @NonNull
    static ShareLinks create(String token, String shareId) {
        ShareLinks links = new ShareLinks(token);
        // The token was set by the super constructor; the share ID goes in the payload.
        links.payload.shareId = shareId;
        return links;
    }
}
