// Stand-in for the host ad framework's ADSourceParam: the ad source's configuration.
package com.brilavan.ad.common;

public class ADSourceParam {
    private final String appId;

    public ADSourceParam(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
