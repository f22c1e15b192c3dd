// Stand-in for the Huawei ads SDK's OnClickActionListener (download button clicks).
package com.huawei.openalliance.ad.views.interfaces;

import com.huawei.openalliance.ad.views.AppDownloadButton;

public interface OnClickActionListener {
    void onClickActionValid(AppDownloadButton button);
    void onClickActionFailed(AppDownloadButton button);
    void onLeftAdPage(AppDownloadButton button);
}
