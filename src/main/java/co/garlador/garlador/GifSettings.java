package co.garlador.garlador;

/**
 * Set by the app, read by the GIF encoder's thread.
 */
class GifSettings {
    /**
     * volatile so the encoder thread sees the latest choice. It is read once when each encode
     * starts.
     */
    static volatile GifColorTable colorTable = GifColorTable.ADAPTIVE;
}
