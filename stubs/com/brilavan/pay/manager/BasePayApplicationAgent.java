// Stand-in for the host pay framework's BasePayApplicationAgent: an application-level pay agent.
package com.brilavan.pay.manager;

import android.app.Application;
import android.content.Context;

public abstract class BasePayApplicationAgent {
    private boolean initFinished;

    public abstract void attachBaseContext(Application application, Context base);

    public abstract void onCreate(Application application);

    public abstract int getPayType();

    /** Tells the pay manager this agent is ready. */
    public void onInitFinish() {
        initFinished = true;
    }

    public boolean isInitFinished() {
        return initFinished;
    }
}
