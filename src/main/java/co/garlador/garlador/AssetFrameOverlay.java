/*
 * Supplies a last-frame overlay from the app's assets, opening a new stream on the named asset on
 * each openStream call.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * A last-frame overlay read from the app's assets.
 */
class AssetFrameOverlay extends FrameOverlay {
    final String assetName;

    AssetFrameOverlay(String assetName) {
        this.assetName = assetName;
    }

    @Override
    InputStream openStream(Context ctx) throws IOException {
        return ctx.getAssets().open(assetName);
    }
}
