package co.garlador.garlador;

import java.io.File;

interface FileListener {
    /**
     * The media file of the share was uploaded.
     */
    void onMediaReady(File file, Share share);
}
