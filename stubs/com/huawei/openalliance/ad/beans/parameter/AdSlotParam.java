// Stand-in for the Huawei ads SDK's AdSlotParam: the slots and options of a request.
package com.huawei.openalliance.ad.beans.parameter;

import java.util.List;

public class AdSlotParam {
    public static class Builder {
        public Builder setAdIds(List<String> adIds) { return this; }
        public Builder setDeviceType(int deviceType) { return this; }
        public Builder setOrientation(int orientation) { return this; }
        public Builder setTest(boolean test) { return this; }

        public AdSlotParam build() {
            return new AdSlotParam();
        }
    }
}
