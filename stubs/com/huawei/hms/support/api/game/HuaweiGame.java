// Stand-in for HMS's legacy HuaweiGame API entry.
package com.huawei.hms.support.api.game;

public class HuaweiGame {
    public static final String GAME_API = "HuaweiGame.API";
}
