// Stand-in for the host game's VigameLoader: makes the game's own splash view.
package com.brilavan.game;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class VigameLoader {
    private static final VigameLoader instance = new VigameLoader();

    public static VigameLoader getInstance() {
        return instance;
    }

    /** A plain dark view standing for the game's splash picture. */
    public View createSplashView(Activity activity, boolean landscape) {
        View view = new View(activity);
        view.setBackgroundColor(Color.DKGRAY);
        return view;
    }
}
