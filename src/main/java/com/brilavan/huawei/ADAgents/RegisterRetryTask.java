/*
 * Runs the delayed second attempt at native view registration queued by AdRegisterListener,
 * reaching the agent, param and data through that listener.
 */
package com.brilavan.huawei.ADAgents;

import android.view.ViewGroup;

import java.util.List;

class RegisterRetryTask implements Runnable {
    final ViewGroup group;
    final List views;
    final AdRegisterListener registerListener;

    RegisterRetryTask(AdRegisterListener listener, ViewGroup group, List views) {
        this.registerListener = listener;
        this.group = group;
        this.views = views;
    }

    @Override
    public void run() {
        if (group.getParent() != null) {
            registerListener.adLoadListener.nativeAgent.registerNativeView(group, views, registerListener.adLoadListener.adParam, registerListener.adData);
        } else {
            try {
                throw new NullPointerException(registerListener.adLoadListener.adParam.getType() + " ViewGroup 必须添加到展示窗口中");
            } catch (Exception e) {
            }
        }
    }
}
