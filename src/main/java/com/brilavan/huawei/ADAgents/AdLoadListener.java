/*
 * Turns a native ad load result into a NativeAdData for one ADParam and reports the outcome on
 * that ADParam. onAdsLoaded takes the first ad returned under the param's code and copies its
 * text, icon and image URLs. It picks a render type and attaches an AdRegisterListener that later
 * binds host views back through the agent. It stores the data in the agent's nativeDataMap under
 * the param id before reporting success. A missing key, a null or empty list, or an ad without
 * images ends in setStatusLoadFail instead.
 */
package com.brilavan.huawei.ADAgents;

import android.text.TextUtils;

import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.inter.data.ImageInfo;
import com.huawei.openalliance.ad.inter.listeners.NativeAdListener;
import com.huawei.openalliance.ad.views.NativeVideoView;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.core.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AdLoadListener implements NativeAdListener{
    final HuaweiNativeAgent nativeAgent;
    final ADParam adParam;

    AdLoadListener(HuaweiNativeAgent agent, ADParam param) {
        this.nativeAgent = agent;
        this.adParam = param;
    }

    @Override
    public void onAdFailed(int errorCode) {
        LogUtil.e("Huawei_AD", adParam.getType() + " fail to load ad, errorCode is:" + errorCode);
        // The SDK's numeric error code is passed on as the failure code in string form.
        adParam.setStatusLoadFail(""+errorCode,"native ad failed to load");
    }

    //原生广告请求成功回调
    @Override
    public void onAdsLoaded(Map<String, List<INativeAd>> map) {
        // The data object is built up front, tied to the activity current at callback time, but it
        // is only published on the success path.
        NativeAdData adData = new NativeAdData(SDKManager.getInstance().getCurrentActivity(), adParam);
        if (map.containsKey(adParam.getCode())) {
            List<INativeAd> iNativeAdList = map.get(adParam.getCode());
            if (iNativeAdList != null && !iNativeAdList.isEmpty()) {
                // Only the first ad in the list is used; any further ads are ignored.
                INativeAd nativeAd = iNativeAdList.get(0);
                nativeAd.setAutoDownloadApp(true);
                adData.setData(nativeAd);
                adData.setTittle(nativeAd.getTitle());
                adData.setDesc(nativeAd.getDescription());
                adData.setButtonText(nativeAd.getCta());
                if (nativeAd.getIcon() != null) {
                    adData.setIconBitmapUrl(nativeAd.getIcon().getUrl());
                }
                // At least one image entry is required; a null or empty list fails the load even
                // when title and icon are present.
                List<ImageInfo> images = nativeAd.getImageInfos();
                if (images != null && images.size() > 0) {
                    LogUtil.d("Huawei_AD" , adParam.getType() + " onAdsLoaded success");
                } else {
                    LogUtil.d("Huawei_AD", adParam.getType() + " onAdsLoaded failed ");
                    adParam.setStatusLoadFail("","native ad failed to load");
                    return;
                }
                // A native video gets a video view for the host to place.
                if ("natVideo".equals(adParam.getType())) {
                    adData.setMediaView(new NativeVideoView(SDKManager.getInstance().getApplication()));
                    adData.setRenderType("video");
                } else {
                    // The render type counts every image entry, including ones without a URL. An
                    // empty list already returned above, so one of these two branches always
                    // applies here.
                    if (nativeAd.getImageInfos().size() > 1) {
                        adData.setRenderType("GroupImgs");
                    } else if (nativeAd.getImageInfos().size() == 1) {
                        adData.setRenderType("SignleImg");
                    }
                }

                // Only non-empty URLs are kept, and the list is set only if one survives. Example:
                // three entries with one blank URL give GroupImgs and an image list of two.
                ArrayList<String> imgList = new ArrayList<>();
                for (ImageInfo image : images) {
                    if (!TextUtils.isEmpty(image.getUrl())) {
                        imgList.add(image.getUrl());
                    }
                }
                if (imgList.size() > 0) {
                    adData.setImageList(imgList);
                }

                adData.setRegisterListener(new AdRegisterListener(this, adData));
                // The data is in the map, keyed by param id, before either success call below
                // runs.
                nativeAgent.nativeDataMap.put(adParam.getId(), adData);
                // Banners report plain success, other types hand over the native data.
                if("natBanner".equals(adParam.getType())){
                    adParam.setStatusLoadSuccess();
                }else{
                    adParam.setNativeDataLoadSuccess(adData);
                }
            } else {
                LogUtil.d("Huawei_AD", adParam.getType() + " onAdsLoaded failed ");
                adParam.setStatusLoadFail("","native ad failed to load");
            }
        } else {
            LogUtil.d("Huawei_AD", adParam.getType() + " onAdsLoaded failed ");
            adParam.setStatusLoadFail("","native ad failed to load");
        }
    }
}
