// Stand-in for the Huawei ads SDK's INativeAd: a loaded native ad (Serializable: it travels as an Intent extra).
package com.huawei.openalliance.ad.inter.data;

import java.io.Serializable;
import java.util.List;

public interface INativeAd extends Serializable {
    String getTitle();
    String getDescription();
    String getCta();
    String getLabel();
    ImageInfo getIcon();
    List<ImageInfo> getImageInfos();
    void setAutoDownloadApp(boolean autoDownload);
    boolean isClicked();
}
