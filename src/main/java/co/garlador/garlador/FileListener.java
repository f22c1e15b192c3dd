package co.garlador.garlador;

import java.io.File;

interface FileListener {
    /**
     * The media file of the share was not uploaded; the listener keeps it for a later try.
     */
    void onMediaReady(File file, Share share);
}
