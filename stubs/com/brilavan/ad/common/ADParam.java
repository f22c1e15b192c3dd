// Stand-in for the host ad framework's ADParam: one ad request; every status call is remembered and readable.
package com.brilavan.ad.common;

import com.brilavan.ad.nat.NativeAdData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ADParam implements Serializable {
    public enum EVENTStatus { LOADFAIL, LOADSUCC, SHOW }

    private static final List<String> splashTracks = new ArrayList<>();

    private final int id;
    private final String type;
    private final String openType;
    private final String code;
    private final Map<String, String> values = new HashMap<>();
    private final List<String> statuses = new ArrayList<>();
    private transient NativeAdData nativeData;

    public ADParam(int id, String type, String openType, String code) {
        this.id = id;
        this.type = type;
        this.openType = openType;
        this.code = code;
    }

    public static synchronized void splashTrack(String platform, EVENTStatus status, String slotId) {
        splashTracks.add(platform + ":" + status + ":" + slotId);
    }

    public static synchronized List<String> getSplashTracks() {
        return new ArrayList<>(splashTracks);
    }

    public int getId() { return id; }
    public String getType() { return type; }
    public String getOpenType() { return openType; }
    public String getCode() { return code; }

    public String getValue(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public void setValue(String key, String value) { values.put(key, value); }

    public void setStatusLoadSuccess() { record("loadSuccess"); }
    public void setStatusLoadFail(String code, String msg) { record("loadFail:" + code + ":" + msg); }
    public void setNativeDataLoadSuccess(NativeAdData data) { nativeData = data; record("nativeDataLoadSuccess"); }
    public void onDataLoaded() { record("dataLoaded"); }
    public void openSuccess() { record("openSuccess"); }
    public void openFail(String code, String msg) { record("openFail:" + code + ":" + msg); }
    public void onADShow() { record("show"); }
    public void onClicked() { record("clicked"); }
    public void setStatusClosed() { record("closed"); }

    private synchronized void record(String status) { statuses.add(status); }

    /** Every status call so far, in order (e.g. "loadSuccess", "openFail:-10:unknow error", "closed"). */
    public synchronized List<String> getStatuses() { return new ArrayList<>(statuses); }

    /** The native data handed over by setNativeDataLoadSuccess, for the host to build its view. */
    public NativeAdData getNativeData() { return nativeData; }

    @Override
    public String toString() {
        return "ADParam{id=" + id + ", type=" + type + ", openType=" + openType + ", code=" + code + "}";
    }
}
