/*
 * Loads Huawei native ads and shows each loaded ad in one of four ways: as an interstitial dialog,
 * as a single banner, as a full-screen video activity, or as a "msg" that the host draws and binds
 * itself. Every open starts with getNativeAd, which reads the ad for the ADParam id from
 * nativeDataMap. The per-type state is kept in fields: mNativeDialogViewMap and
 * showingNativeDialogADParam for dialogs, mBannerAdview for the banner, and showingMsgParam and
 * mRegisteredViews for msg views. closeMsg sends a close to the right handler based on the param's
 * open type. onResume dismisses a dialog that was clicked while the game was in the background.
 */
package com.brilavan.huawei.ADAgents;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.huawei.openalliance.ad.inter.INativeAdLoader;
import com.huawei.openalliance.ad.inter.NativeAdLoader;
import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.views.NativeVideoView;
import com.huawei.openalliance.ad.views.PPSNativeView;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.core.common.ui.UIConmentUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.huawei.util.HuaweiSP;
import com.brilavan.huawei.widget.HwNativeBannerView;
import com.brilavan.huawei.widget.HwNativeDialogView;
import com.brilavan.huawei.widget.HwNativeVideoAdActivity;

import java.util.HashMap;
import java.util.List;

//华为信息流广告代理
public class HuaweiNativeAgent {

    public static final String TAG = "HuaweiNativeAgent";
    public static final String AGENTNAME = "HuaweiNative";

    /**
     * Native data loaded by AdLoadListener, by ADParam id; the opens below show the ad it holds.
     */
    final HashMap<Integer, NativeAdData> nativeDataMap = new HashMap<>();

    /**
     * Dialogs by ADParam id. openIntersitial adds an entry just before showAD; the dialog's close
     * callback and onResume remove it.
     */
    private SparseArray<HwNativeDialogView> mNativeDialogViewMap = new SparseArray<HwNativeDialogView>();
    /**
     * Param of the dialog that last reported onADPresent, cleared when that dialog closes;
     * onResume uses it to find the dialog.
     */
    private ADParam showingNativeDialogADParam;

    /**
     * ====================== Load ============================
     */
    public void loadNativeAD(final ADParam adParam) {

        LogUtil.i(TAG, "loadNativeAD  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());

        // The activity comes from SDKManager rather than from an ADContainer, because loading has
        // no container to draw into yet.
        Activity activity = SDKManager.getInstance().getCurrentActivity();
        // AdLoadListener looks the result up by the code as given, so the code is requested as it is.
        INativeAdLoader adLoader = new NativeAdLoader(activity, new String[]{adParam.getCode()});
        adLoader.setListener(new AdLoadListener(this, adParam));
        // The value 4 is the same one HuaweiAgent passes as DEVICE_TYPE. The second argument asks
        // for test ads when the boolean stored under HUAWEI_AD_IS_TEST is true.
        adLoader.loadAds(4, HuaweiSP.getMetaDataBooleanFromAppication(activity, "HUAWEI_AD_IS_TEST"));
    }

    /**
     * Returns the loaded ad for this param id, or reports openFail with code "-10" and returns
     * null, so callers only need to return. The entry stays in the map after a successful lookup,
     * so the same data can be opened again.
     */
    private INativeAd getNativeAd(ADParam adParam) {
        NativeAdData adData = nativeDataMap.get(adParam.getId());
        if (adData == null) {
            adParam.openFail("-10", "native ad not loaded");
            return null;
        }
        return (INativeAd) adData.getData();
    }

    /**
     * ====================== Intersitial ============================
     */
    public void openIntersitial(final ADParam adParam, ADContainer adContainer){
        LogUtil.d(TAG, "Open native Intersitial");
        INativeAd nativeAd = getNativeAd(adParam);
        if (nativeAd == null) {
            return;
        }
        HwNativeDialogView dialogView = new HwNativeDialogView(adContainer.getActivity(), nativeAd);
        dialogView.loadInProcess(new HwNativeDialogView.DialogADListener() {
            @Override
            public void onADError(final int errorCode, final String errorMsg) {
                LogUtil.i(TAG, String.format("NativeIntersitial onADError, error code: %d, error msg: %s",
                        errorCode, errorMsg));

                // The int error code is turned into a string by concatenation, because openFail
                // takes strings.
                adParam.openFail("" + errorCode, errorMsg);
            }

            @Override
            public void onADPresent() {
                LogUtil.i(TAG, "NativeIntersitial:onADPresent  id = " + adParam.getId());

                // Recorded so onResume can find this dialog in mNativeDialogViewMap by id.
                showingNativeDialogADParam = adParam;
                adParam.openSuccess();
            }

            @Override
            public void onADClosed() {
                LogUtil.i(TAG, "NativeIntersitial:onADClosed  id = " + adParam.getId());

                // Clearing both the param and the map entry stops onResume and closeMsg from
                // acting on a dialog that has already closed.
                showingNativeDialogADParam=null;
                mNativeDialogViewMap.remove(adParam.getId());
                adParam.setStatusClosed();
            }

            @Override
            public void onADClicked() {
                LogUtil.i(TAG, "NativeIntersitial:onADClicked");

                adParam.onClicked();
            }
        });
        // Stored before showAD, so closeMsg and onResume can reach the dialog by id for as long as
        // it is open.
        mNativeDialogViewMap.put(adParam.getId(),dialogView);
        dialogView.showAD();
    }

    /**
     * =================================  Banner ===============================
     */
    public void loadBanner(final ADParam adParam ) {
        // A native banner only needs native data at load time; the view itself is built in
        // openBanner.
        loadNativeAD(adParam);

        LogUtil.i(TAG, "Load native banner");
    }

    /**
     * The one native banner on screen, or null after closeBanner.
     */
    private HwNativeBannerView mBannerAdview;

    public void openBanner(final ADParam adParam, ADContainer adContainer){
        LogUtil.i(TAG, "Open native banner  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());

        INativeAd nativeAd = getNativeAd(adParam);
        if (nativeAd == null) {
            return;
        }
        // One native banner at a time: a new open replaces the one on screen.
        UIConmentUtil.removeView(mBannerAdview);
        mBannerAdview = new HwNativeBannerView(adContainer.getActivity(), nativeAd, adParam);
        mBannerAdview.loadInProcess(new HwNativeBannerView.BannerADListener() {
            @Override
            public void onADError(final int errorCode, final String errorMsg) {
                LogUtil.i(TAG, String.format("NativeBanner onADError, error code: %d, error msg: %s",
                        errorCode, errorMsg));

                adParam.openFail("" + errorCode, errorMsg);

            }

            @Override
            public void onADPresent() {
                LogUtil.i(TAG, "NativeBanner:onADPresent");

                adParam.openSuccess();
            }

            @Override
            public void onADClosed() {
                LogUtil.i(TAG, "NativeBanner:onADClosed");
                // A close from inside the view goes through closeBanner, so the view is removed,
                // the field is reset and the param is marked closed.
                closeBanner(adParam);
            }

            @Override
            public void onADClicked() {
                adParam.onClicked();
            }
        });
        // Added to the container under the "banner" slot before showAD is called.
        adContainer.addADView(mBannerAdview, "banner");
        mBannerAdview.showAD();
    }

    /**
     * Removes whichever banner is current, whatever adParam is passed, then marks this param
     * closed.
     */
    public void closeBanner(final ADParam adParam) {
        UIConmentUtil.removeView(mBannerAdview);
        mBannerAdview = null;
        adParam.setStatusClosed();
        LogUtil.i(TAG, "closeBanner -----------");
    }

    /**
     * =================================  Video ===============================
     */
    public void loadVideo(final ADParam adParam ) {

        // As with banners, only the native data is loaded here.
        loadNativeAD(adParam);

        LogUtil.i(TAG, "Load native video");
    }

    /**
     * On success this method reports nothing itself. Only a missing ad leads to a result here, the
     * openFail from getNativeAd. The param and the ad travel to the video activity as intent
     * extras.
     */
    public void openVideo(final ADParam adParam, ADContainer adContainer) {

        LogUtil.i(TAG, "Open native video  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());
        INativeAd nativeAd = getNativeAd(adParam);
        if (nativeAd == null) {
            return;
        }
        Activity activity = adContainer.getActivity();
        Intent intent = new Intent(activity, HwNativeVideoAdActivity.class);
        intent.putExtra(HwNativeVideoAdActivity.AD_PARAM, adParam);
        intent.putExtra(HwNativeVideoAdActivity.AD_DATA, nativeAd);

        activity.startActivity(intent);


    }

    /**
     * Acts on the video activity's static current instance if there is one; adParam is not read.
     */
    public void closeVideo(final ADParam adParam) {
        if(HwNativeVideoAdActivity.getInstance()!=null){
            HwNativeVideoAdActivity.getInstance().cancleAD();
        }

    }

    /**
     * =================================  Msg ===============================
     * A msg with openType "msg" is drawn by the host from its native data and bound through
     * registerNativeView; the other open types show the widgets above.
     */
    private ADParam showingMsgParam;
    /**
     * PPSNativeView wrappers created by registerNativeView, by ADParam id, so closeMsg can take
     * them out of the layout.
     */
    private SparseArray<PPSNativeView> mRegisteredViews = new SparseArray<PPSNativeView>();

    /**
     * Only checks that data is loaded, then reports success and records the param as the showing
     * msg. Drawing and binding happen later through registerNativeView.
     */
    public void openMsg(final ADParam adParam, ADContainer adContainer) {
        if (getNativeAd(adParam) != null) {
            showingMsgParam = adParam;
            adParam.openSuccess();
        }
    }

    /**
     * True from a successful openMsg until closeMsg is called for that same id.
     */
    public boolean isMsgShowing() {
        return showingMsgParam != null;
    }

    /**
     * Closes the showing msg; this does nothing when none is showing, because closeMsg(null)
     * returns at once.
     */
    public void closeMsg() {
        closeMsg(showingMsgParam);
    }

    public void closeMsg(ADParam adParam) {
        if (adParam == null) {
            return;
        }
        // The two params are compared by id, not by reference.
        boolean showing = showingMsgParam != null && showingMsgParam.getId() == adParam.getId();
        if (showing) {
            showingMsgParam = null;
        }
        // Checks run in this order: banner open type, video open type, a live dialog, then a
        // registered or showing msg view. For example, a param with openType "banner" goes to
        // closeBanner even if it was also the showing msg; its showing flag has already been
        // cleared above.
        if ("banner".equals(adParam.getOpenType())) {
            closeBanner(adParam);
        } else if ("video".equals(adParam.getOpenType())) {
            closeVideo(adParam);
        } else if (mNativeDialogViewMap.get(adParam.getId()) != null) {
            mNativeDialogViewMap.get(adParam.getId()).dismiss();
        } else if (showing || mRegisteredViews.get(adParam.getId()) != null) {
            UIConmentUtil.removeView(mRegisteredViews.get(adParam.getId()));
            mRegisteredViews.remove(adParam.getId());
            adParam.setStatusClosed();
        }
    }

    /**
     * Binds the host's own view of a native ad: the group is wrapped in a PPSNativeView in its
     * place, so the group must already have a parent (AdRegisterListener waits for one).
     */
    void registerNativeView(ViewGroup group, List<View> clickViews, final ADParam adParam, NativeAdData adData) {
        // The group's index and layout params are read before it is removed, so the wrapper can
        // take its exact place. For example, a group at index 2 gets a wrapper at index 2 with the
        // group's old params, and the group then fills the wrapper.
        ViewGroup parent = (ViewGroup) group.getParent();
        int index = parent.indexOfChild(group);
        ViewGroup.LayoutParams params = group.getLayoutParams();
        PPSNativeView nativeView = new PPSNativeView(group.getContext());
        parent.removeView(group);
        nativeView.addView(group, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        parent.addView(nativeView, index, params);
        View mediaView = adData.getMediaView();
        // A media view is passed to the SDK only when it is a NativeVideoView; any other media
        // view is passed as null.
        nativeView.register((INativeAd) adData.getData(), clickViews, mediaView instanceof NativeVideoView ? (NativeVideoView) mediaView : null);
        for (View view : clickViews) {
            // setOnTouchListener replaces any touch listener already set on each click view.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A click is counted on ACTION_DOWN, and the listener returns false so the
                    // touch is not consumed and the view's own click handling still runs.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        adParam.onClicked();
                    }
                    return false;
                }
            });
        }
        // Stored by id so closeMsg can remove the wrapper, and reported as shown only after
        // registration.
        mRegisteredViews.put(adParam.getId(), nativeView);
        adParam.onADShow();
    }

    public void onPause() {
        LogUtil.i(TAG, "onPause");
    }

    /**
     * A native dialog whose ad or download button was clicked is closed when the game comes back.
     */
    public void onResume() {
        // Only the dialog recorded in showingNativeDialogADParam is checked; it is dismissed if
        // its ad was clicked or its download-button flag is set.
        if(showingNativeDialogADParam!=null){
            int  id = showingNativeDialogADParam.getId();
            HwNativeDialogView dialogView = mNativeDialogViewMap.get(id);
            if((dialogView!=null&&dialogView.getAdDataIsClicked())||(dialogView!=null&&dialogView.downBtnClickFlag)){
                dialogView.dismiss();
                mNativeDialogViewMap.remove(id);
            }
        }
    }

}
