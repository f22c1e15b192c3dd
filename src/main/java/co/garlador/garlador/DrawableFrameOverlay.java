package co.garlador.garlador;

import android.content.Context;

import java.io.InputStream;

/**
 * A last-frame overlay read from one of the app's drawable resources.
 */
class DrawableFrameOverlay extends FrameOverlay {
    final int drawableId;

    DrawableFrameOverlay(int drawableId) {
        this.drawableId = drawableId;
    }

    @Override
    InputStream openStream(Context ctx) {
        // An unknown id throws Resources.NotFoundException, which is unchecked, so there is no
        // throws clause.
        return ctx.getResources().openRawResource(drawableId);
    }
}
