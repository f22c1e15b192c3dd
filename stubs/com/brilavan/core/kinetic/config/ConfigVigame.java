// Stand-in for the host framework's ConfigVigame: the game's configuration, set by the host.
package com.brilavan.core.kinetic.config;

import android.content.pm.ActivityInfo;

public class ConfigVigame {
    private static final ConfigVigame instance = new ConfigVigame();
    private boolean blackFirst;
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private String company;

    public static ConfigVigame getInstance() {
        return instance;
    }

    public boolean isBlackFirst() { return blackFirst; }
    public void setBlackFirst(boolean blackFirst) { this.blackFirst = blackFirst; }
    public int getScreenOrientation() { return screenOrientation; }
    public void setScreenOrientation(int orientation) { this.screenOrientation = orientation; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
}
