// Stand-in for the Huawei ads SDK's AdSlotParam: the slots and options of a request.
package com.huawei.openalliance.ad.beans.parameter;

import java.util.ArrayList;
import java.util.List;

public class AdSlotParam {
    private List<String> adIds = new ArrayList<>();
    private int deviceType;
    private int orientation;
    private boolean test;

    public List<String> getAdIds() { return adIds; }

    public static class Builder {
        private final AdSlotParam param = new AdSlotParam();

        public Builder setAdIds(List<String> adIds) { param.adIds = new ArrayList<>(adIds); return this; }
        public Builder setDeviceType(int deviceType) { param.deviceType = deviceType; return this; }
        public Builder setOrientation(int orientation) { param.orientation = orientation; return this; }
        public Builder setTest(boolean test) { param.test = test; return this; }

        public AdSlotParam build() {
            AdSlotParam copy = new AdSlotParam();
            copy.adIds = new ArrayList<>(param.adIds);
            copy.deviceType = param.deviceType;
            copy.orientation = param.orientation;
            copy.test = param.test;
            return copy;
        }
    }
}
