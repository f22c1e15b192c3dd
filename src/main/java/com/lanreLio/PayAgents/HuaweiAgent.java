/*
 * Connects a game to Huawei Mobile Services for sign-in, in-app purchases, update checks and the
 * game float window, acting as a pay agent under BasePayAgent. init loads the fee data, checks for
 * updates and builds a game API client; once that client connects, login starts after a delay.
 * Login tries silent sign-in, falls back to the sign-in activity, then fetches the player and has
 * a server confirm it before isLogined is set. pay throttles repeat calls, checks the IAP
 * environment, defers to login when needed and then opens a purchase intent, saving its params in
 * preferences keyed by a developer payload. onActivityResult verifies the RSA signature and
 * consumes the purchase, while getPurchases, run after each successful sign-in, consumes owned
 * items left from earlier runs.
 */
package com.lanreLio.PayAgents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.dmservice.Base64;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.api.HuaweiMobileServicesUtil;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.jos.games.Games;
import com.huawei.hms.jos.games.player.Player;
import com.huawei.hms.jos.games.player.PlayersClientImpl;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.game.CertificateIntentResult;
import com.huawei.hms.support.api.game.HuaweiGame;
import com.huawei.hms.support.api.game.PlayerCertificationInfo;
import com.huawei.hms.support.api.game.ShowFloatWindowResult;
import com.huawei.hms.support.hianalytics.HiAnalyticsUtils;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.lanreLio.BasePayAgent;
import com.lanreLio.FeeInfo;
import com.lanreLio.PayManager;
import com.lanreLio.PayParams;
import com.selnoVio.MmChnlManager;
import com.selnoVio.VigameLoader;
import com.selnoVio.base.HttpUtil;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one pay in flight at a time in mPayParams, shared between getBuyIntent, onActivityResult
 * and consumePurchase; login state lives in isLogined and mOnLoginCallback.
 */
public class HuaweiAgent extends BasePayAgent {

    /**
     * Runs a deferred action once login is confirmed; isBillingSupportedAndPay sets it to retry a
     * pay, and checkLogin calls it once and then clears it.
     */
    protected interface OnLoginCallback{
        void onLoginSuccess();
    }
    /**
     * Name of the fee data file, handed back by getFeeInfoFileName so the base class can load it
     * in initFeeInfo.
     */
    public static final String PAYFILE = "feedata_huawei.xml";
    /**
     * Reported through getPayType, and PAYATTR through getPayAttribute.
     */
    public static final int PAYTYPE = 113;
    public static final int PAYATTR = 3;

    private String COMPANY = "示例工作室";

    /**
     * Starting values that init overwrites with the values read from the fee data.
     */
    private String APP_ID = "YOUR_APP_ID";
    private String MerchantId = "YOUR_MERCHANT_ID";
    /**
     * Base64 X.509 RSA public key that verifyPurchaseSignature checks purchase data against; while
     * it is empty, every check returns false and no purchase is accepted or consumed.
     */
    private String PAY_RSA_PUBLIC = "";

    private OnLoginCallback mOnLoginCallback;
    /**
     * Becomes true only when the login server answers with rtnCode 0 in checkLogin; pay defers to
     * login while it is false, and showFloatWindow does nothing.
     */
    private boolean isLogined = false;


    private static final String TAG = "HuaweiAgent";
    /**
     * Request code of the interactive sign-in activity; onActivityResult sends results with it to
     * handleSignInResult.
     */
    private static final int REQ_SIGN_IN = 8888;
    private static final int GRAVITY_TOP = 0;

    /**
     * Fallback that checkUpdate uses for the status and failcause extras when the update intent
     * lacks them.
     */
    private static final int DEFAULT_VALUE = -1;

    //响应码：getBuyIntent等方法可动态拉起Activity，需要在onActivityResult中根据响应码处理动态拉起的Activity返回的数据。
    private final int REQ_CODE_NOT_LOGIN = 4001;
    /**
     * Request code of the purchase screen; only this code, together with REQ_SIGN_IN, is handled
     * in onActivityResult.
     */
    private final int REQ_CODE_GO_PAY = 4002;
    /**
     * Compared with the status code in getBuyIntent's failure path and reused there as the request
     * code for the agreement page.
     */
    private final int REQ_CODE_PAY_AGREEMENT = 60055;


    /**
     * Game API client built in init; the float window calls use it, and onDestroy disconnects it.
     */
    private HuaweiApiClient apiClient;
    /**
     * Token of the last purchase parsed in onActivityResult and passed to consumePurchase.
     */
    private String purchaseToken = "";
    /**
     * Params of the pay whose purchase screen is open; getBuyIntent sets them, and they are
     * cleared once that pay is reported or its consume fails.
     */
    private PayParams mPayParams;
    /**
     * Time in milliseconds of the last pay call that got through the 2000 ms throttle in pay.
     */
    private long time = 0;

    //提示登录
    private AlertDialog loginDialog;
    //提示实名认证
    private AlertDialog infoDialog;

    /**
     * Starts with no pay pending; onActivityResult expects getBuyIntent to fill mPayParams before
     * the purchase screen returns.
     */
    public HuaweiAgent() {
        mPayParams = null;
    }

    /**
     * True only when the channel value "audit" is exactly "1"; for null or any other value, a
     * failed sign-in leaves the login dialog hidden.
     */
    private boolean isNeedShowLoginDialog() {
        String str = MmChnlManager.nativeGetValue("audit");
        boolean IS_NEED_SHOW_LOGIN_DIALOG = false;
        if (str != null) {
            if (str.equals("1")) {
                IS_NEED_SHOW_LOGIN_DIALOG = true;
            }
        }
        return IS_NEED_SHOW_LOGIN_DIALOG;
    }

    /**
     * Handles the result of the interactive sign-in activity; on success it follows the same steps
     * as silent sign-in, and on a failed task or a JSON error it shows the blocking login dialog,
     * but only in audit mode.
     */
    private void handleSignInResult(Activity activity, Intent data) {

        // A cancelled or crashed sign-in activity can return no intent, so the result is dropped
        // without showing the dialog.
        if (data == null) {
            Log.e(TAG, "signIn inetnt is null");
            return;
        }

        Task<AuthHuaweiId> parseAuthResultFromIntent = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
        try {
            if (parseAuthResultFromIntent.isSuccessful()) {
                AuthHuaweiId signInResult = parseAuthResultFromIntent.getResult();
                Log.i(TAG, "idToken received");
                Log.e(TAG, "signIn success.");
                Log.e(TAG, "signIn result: " + signInResult.toJson());
                // Owned purchases are consumed before the player check, so pending items are
                // delivered even if the server login check later fails.
                getPurchases(activity);
                currentPlayerInfoAndCheckLogin(activity, signInResult);
            } else {
                Log.e(TAG, "sign in failed : " + ((ApiException) parseAuthResultFromIntent.getException()).getStatusCode());

                // The dialog cannot be cancelled and its only button calls huaweiLogin, so in
                // audit mode the user is held until a sign-in succeeds.
                if(isNeedShowLoginDialog()) {
                    isLogined = false;
                    loginDialog.show();
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to convert json from signInResult.");

            if(isNeedShowLoginDialog()){
                isLogined = false;
                loginDialog.show();
            }
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        if (requestCode == REQ_SIGN_IN) {
            handleSignInResult(activity, data);
        }

        if (requestCode == REQ_CODE_GO_PAY) {
            // With no result intent the pay is reported as failed, and mPayParams is cleared so
            // the next pay starts fresh.
            if (data == null) {
                Log.i(TAG, "data is null");
                mPayParams.setPayResult(1);
                mPayParams.setReason("支付失败");
                onPayFinish(mPayParams);
                mPayParams = null;
                return;
            }
            PurchaseResultInfo buyResultInfo = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data);
            Log.i(TAG, "支付结果: " + buyResultInfo.getReturnCode());
            //支付成功
            if (buyResultInfo.getReturnCode() == OrderStatusCode.ORDER_STATE_SUCCESS
                    && verifyPurchaseSignature(buyResultInfo.getInAppPurchaseData(), buyResultInfo.getInAppDataSignature())) {
                String inAppPurchaseData = buyResultInfo.getInAppPurchaseData();
                String user_info = null;
                Log.i(TAG, "buyResultInfo.getInAppPurchaseData(): " + inAppPurchaseData);
                try {
                    // developerPayload holds the user_info key set in getBuyIntent, which names
                    // the preferences file that consumePurchase deletes once the consume succeeds.
                    JSONObject inAppPurchaseDataJson = new JSONObject(inAppPurchaseData);
                    purchaseToken = inAppPurchaseDataJson.getString("purchaseToken");
                    user_info = inAppPurchaseDataJson.getString("developerPayload");
                    Log.i(TAG, "purchaseToken received");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // The result is marked as success here, but onPayFinish is only called from
                // consumePurchase after the store confirms the consume.
                mPayParams.setPayResult(0);
                mPayParams.setReason("支付成功");
                mPayParams.setReasonCode(buyResultInfo.getReturnCode() + "");
                consumePurchase(purchaseToken, user_info, activity, mPayParams, true);
            }

            else {
                Log.i(TAG, "game pay: onResult: pay fail=" + buyResultInfo.getReturnCode());
                mPayParams.setPayResult(1);
                mPayParams.setReason("支付失败");
                mPayParams.setReasonCode(buyResultInfo.getReturnCode() + "");
                onPayFinish(mPayParams);
                mPayParams = null;
            }
        }
    }

    /**
     * Checks a SHA256withRSA signature over the raw UTF-8 purchase JSON, with both the key and the
     * signature Base64-decoded; empty input, a bad key, bad Base64 or any other exception all
     * return false.
     */
    private boolean verifyPurchaseSignature(String content, String sign) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sign) || TextUtils.isEmpty(PAY_RSA_PUBLIC)) {
            return false;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = android.util.Base64.decode(PAY_RSA_PUBLIC, android.util.Base64.DEFAULT);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initVerify(pubKey);
            signature.update(content.getBytes("UTF-8"));
            return signature.verify(android.util.Base64.decode(sign, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "purchase signature check failed");
            return false;
        }
    }

    /**
     * Builds a query of appid, prjid, order id, price, imei, an empty paynote, purchase token and
     * product id, Base64-encodes it and sends a GET request on a new thread; the response is not
     * read.
     */
    private void reportSuccess(String sp, String code, PayParams params) {
        final String appid = com.google.extra.platform.Utils.get_appid();
        String prjid = com.google.extra.platform.Utils.get_prjid();
        String orderid = params.getTradeId();
        String paymoney = params.getPayPrice() + "";
        String imei = com.google.extra.platform.Utils.get_imei();
        String paynote = "";
        String productId = code;
        String purchaseToken = sp;
        String value = "appid=" + appid + "&prjid=" + prjid + "&orderid=" + orderid + "&money=" + paymoney + "&imei=" + imei + "&paynote=" + paynote + "&purchaseToken=" + purchaseToken + "&productId=" + productId;
        value = Base64.encode(value.getBytes());

        final String url = "https://cfg.example/hwOrderVerify/v3?value=" + value;
        new Thread() {
            public void run() {
                String ret = HttpUtil.get(url);
            }
        }.start();
    }

    /**
     * Consumes a purchase token so the item can be bought again; isPay separates a live pay,
     * reported through onPayFinish with mPayParams, from a recovery found by getPurchases,
     * reported through onGotInventoryFinish with params.
     */
    private void consumePurchase(final String sp, final String info, Activity activity, final PayParams params, final boolean isPay) {
        ConsumeOwnedPurchaseReq consumeOwnedPurchaseReq = new ConsumeOwnedPurchaseReq();
        consumeOwnedPurchaseReq.setPurchaseToken(sp);
        // The developer challenge is the fixed string "success".
        consumeOwnedPurchaseReq.setDeveloperChallenge("success");
        Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(activity).consumeOwnedPurchase(consumeOwnedPurchaseReq);
        // Runs for every success result: the return code is only logged and not checked before
        // reporting.
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {

            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult consumeOwnedPurchaseResult) {
                if (consumeOwnedPurchaseResult != null) {
                    Log.i(TAG, "consumePurchase code " + consumeOwnedPurchaseResult.getReturnCode());
                }
                // The live path reports the shared mPayParams, which onActivityResult filled,
                // instead of the params argument.
                if (isPay) {
                    onPayFinish(mPayParams);
                } else {
                    if(params != null){
                        PayManager.getInstance().onGotInventoryFinish(params);
                    }
                }

                // Deleting the saved params only after a confirmed consume means a failed consume
                // leaves both the owned item and its params in place for getPurchases at the next
                // sign-in.
                removePayParamsPref(info);
                // A recovery consume leaves the params of a pay still open in place.
                if (isPay) {
                    mPayParams = null;
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // No result goes to onPayFinish or onGotInventoryFinish here; the token stays
                // owned.
                if (e instanceof IapApiException) {
                    Log.i(TAG, "consumePurchase错误码：" + (((IapApiException) e).getStatus().getStatusCode()));
                }

                // The pay path clears mPayParams on both outcomes, so a stale request cannot be
                // reported twice.
                if (isPay) {
                    mPayParams = null;
                }
            }
        });
    }

    /**
     * Asks the app update client whether a newer build exists; only an ApkUpgradeInfo extra in
     * onUpdateInfo leads to the update dialog, while the store errors and a missing store are just
     * logged.
     */
    public void checkUpdate(final Activity activity) {
        Log.i(TAG, "检查游戏更新 | checkUpdate");
        // check update from Huawei AppGallery and show the result by callback
        JosApps.getAppUpdateClient(activity).checkAppUpdate(activity, new CheckUpdateCallBack() {
            @Override
            public void onUpdateInfo(Intent intent) {
                if (intent != null) {
                    int status = intent.getIntExtra("status", DEFAULT_VALUE);
                    int rtnCode = intent.getIntExtra("failcause", DEFAULT_VALUE);
                    String rtnMessage = intent.getStringExtra("failreason");
                    Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                    if (info instanceof ApkUpgradeInfo) {
                        Log.i(TAG, "checkupdate success");
                        // showTips is false, so the dialog appears only when an update is
                        // available.
                        checkUpdatePop((ApkUpgradeInfo) info, activity, false);
                    }
                    Log.i(TAG, "onUpdateInfo status: " + status + ", rtnCode: " + rtnCode + ", rtnMessage: " + rtnMessage);
                }
            }

            @Override
            public void onMarketInstallInfo(Intent intent) {
                Log.i(TAG, "AppGallery is not installed");
            }

            @Override
            public void onMarketStoreError(int i) {
                Log.i(TAG, "checkupdate failed, onMarketStoreError, status: " + i);
            }

            @Override
            public void onUpdateStoreError(int i) {
                Log.i(TAG, "checkupdate failed, onUpdateStoreError, status: " + i);
            }

        });
    }

    /**
     * Users can use their own dialog box, referring to the callback in checkUpdate interface.
     */
    public void checkUpdatePop(ApkUpgradeInfo upgradeInfo, Activity activity, boolean showTips) {
        // show the dialog box about the update information, and users can choose whether to update.
        JosApps.getAppUpdateClient(activity).showUpdateDialog(activity, upgradeInfo, showTips);
        Log.i(TAG, "checkUpdatePop success");
    }

    @Override
    public boolean init(final Activity activity) {
        if (initFeeInfo(activity)) {
            //初始化华为支付
            HiAnalyticsUtils.getInstance().enableLog();
            // The login dialog is built first because every sign-in failure path and the dialog's
            // own button depend on it.
            initLoginDialog(activity);
            // Time taken before the client connects, so onConnected can measure how long startup
            // took.
            final long initTime = System.currentTimeMillis();
            HuaweiMobileServicesUtil.setApplication(activity.getApplication());
            JosApps.getJosAppsClient(activity).init();
            Log.i(TAG, "初始化成功 | init success");

            checkUpdate(activity);
            apiClient = new HuaweiApiClient.Builder(activity)
                    .addApi(HuaweiGame.GAME_API)
                    .addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected() {
                            long curTime = System.currentTimeMillis();
                            String delayTimeStr = VigameLoader.getMateDate(activity, "HWDelayLoginTime");
                            int delayTime = 6500;
                            // An empty metadata value keeps the default, and a value that is not a
                            // number makes Integer.parseInt throw.
                            if (delayTimeStr.length() > 0) {
                                delayTime = Integer.parseInt(delayTimeStr);
                            }
                            if ((curTime - initTime) > delayTime || (curTime - initTime) < 0) {
                                huaweiLogin(activity);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        huaweiLogin(activity);
                                    }
                                }, delayTime - (curTime - initTime));
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            // do nothing
                        }
                    })
                    .addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            // do nothing
                        }
                    }).build();
            apiClient.connect(activity);

            // For a second pay, a fresh PayParams is built with payTimes 2 and this agent set as
            // its agent, copying context, id, price, description and user data, and is sent
            // through pay; ids whose id and price match no fee item are ignored.
            PayManager.getInstance().setSecondPay(2);
            PayManager.getInstance().setPaySecondCallback(new PayManager.PaySecondCallback() {
                @Override
                public void onPay(PayParams pParams) {
                    FeeInfo.FeeItem feeItem = mFeeInfo.getFeeItem(pParams.getPayId(), pParams.getPayPrice());
                    if (feeItem != null) {
                        PayParams ipayinfo = new PayParams();
                        ipayinfo.setContext(pParams.getContext());
                        ipayinfo.setPayId(pParams.getPayId());
                        ipayinfo.setPayPrice(pParams.getPayPrice());
                        ipayinfo.setPayDesc(pParams.getPayDesc());
                        ipayinfo.setPayTimes(2);
                        ipayinfo.setUserdata(pParams.getUserdata());
                        ipayinfo.setPayAgent(HuaweiAgent.this);
                        pay(activity, ipayinfo);
                    }
                }
            });

            // PAY_RSA_PUBLIC is read from the fee data's app key; verifyPurchaseSignature needs
            // it, and until it is set every purchase check fails.
            COMPANY = mFeeInfo.getCompany();
            APP_ID = mFeeInfo.getAppId();
            MerchantId = mFeeInfo.getValue("merchantId");
            PAY_RSA_PUBLIC = mFeeInfo.getAppKey();


            onInitFinish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets owned purchases of price type 0, the consumable type, and consumes each whose signature
     * checks out, so items paid for but not yet consumed are delivered once.
     */
    private void getPurchases(final Activity activity) {
        Log.i(TAG, "getPurchases start");
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(0);
        Task<OwnedPurchasesResult> task = Iap.getIapClient(activity).obtainOwnedPurchases(ownedPurchasesReq);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {

            @Override
            public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {

                if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                    for (int i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
                        String inAppPurchaseData = ownedPurchasesResult.getInAppPurchaseDataList().get(i);
                        String inAppPurchaseDataSignature = ownedPurchasesResult.getInAppSignature().get(i);
                        try {
                            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                            inAppPurchaseDataBean.getPurchaseState();

                        } catch (JSONException e) {
                        }
                    }
                }


                //将未发货商品消耗掉
                if (ownedPurchasesResult != null) {
                    Log.i(TAG, "getPurchases getItemList:" + ownedPurchasesResult.getItemList().toString());

                    if (ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                        Log.i(TAG, "getPurchases getInAppPurchaseDataList:" + ownedPurchasesResult.getInAppPurchaseDataList().toString());
                        for (int i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
                            String dataJson = ownedPurchasesResult.getInAppPurchaseDataList().get(i);
                            Log.i(TAG, "getPurchases dataJson:" + dataJson);
                            // Entries with a missing or bad signature are skipped and left
                            // unconsumed.
                            if (!verifyPurchaseSignature(dataJson, ownedPurchasesResult.getInAppSignature().get(i))) {
                                continue;
                            }
                            try {
                                InAppPurchaseData data = new InAppPurchaseData(dataJson);
                                String user_info = data.getDeveloperPayload();
                                String sp = data.getPurchaseToken();
                                // If the payload still names a saved preferences file, the
                                // original pay params are reported as a success through
                                // onGotInventoryFinish.
                                PayParams params = getPayParamsPref(user_info);
                                if (params != null) {
                                    Log.i(TAG, "发放对应商品");
                                    params.setPayResult(0);
                                    params.setReasonCode(ownedPurchasesResult.getReturnCode() + "");
                                    consumePurchase(sp, user_info, activity, params, false);
                                } else {
                                    PayParams ipayinfo = null;
                                    // With no saved params, the first fee item whose code matches
                                    // the product id gives the id, code, price and description for
                                    // a success report.
                                    Iterator itr = mFeeInfo.getFeeItemList().iterator();
                                    while (itr.hasNext()) {
                                        FeeInfo.FeeItem mFeeItem = (FeeInfo.FeeItem) itr.next();
                                        String code = mFeeItem.getCode();
                                        if (TextUtils.equals(data.getProductId(), code)) {
                                            ipayinfo = new PayParams();
                                            ipayinfo.setPayId(mFeeItem.getID());
                                            ipayinfo.setPayCode(code);
                                            ipayinfo.setPayPrice(mFeeItem.getPrice());
                                            ipayinfo.setPayDesc(mFeeItem.getDesc());
                                            ipayinfo.setPayResult(0);
                                            ipayinfo.setReasonCode(ownedPurchasesResult.getReturnCode() + "");
                                            break;
                                        }
                                    }
                                    // A product id that matches no fee item still gets consumed,
                                    // but is reported as failed and carries only its product code.
                                    if (ipayinfo == null) {
                                        ipayinfo = new PayParams();
                                        ipayinfo.setPayCode(data.getProductId());
                                        ipayinfo.setPayResult(1);
                                        ipayinfo.setReason("支付失败");
                                        ipayinfo.setReasonCode(ownedPurchasesResult.getReturnCode() + "");
                                    }
                                    consumePurchase(sp, user_info, activity, ipayinfo, false);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures end the lookup without a log line or report; the next sign-in tries
                // again.
                if (e instanceof IapApiException) {
                    IapApiException iapApiException = (IapApiException) e;
                    Status status = iapApiException.getStatus();
                    int returnCode = iapApiException.getStatusCode();

                }
            }
        });
    }

    /**
     * Builds a dialog that cannot be cancelled, whose only button starts huaweiLogin again and
     * closes it; the sign-in failure paths show it in audit mode.
     */
    private void initLoginDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setMessage("尚未登陆，请登录");
        builder.setNegativeButton("登录", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                huaweiLogin(activity);
                dialog.dismiss();
            }
        });
        loginDialog = builder.create();
        loginDialog.setCancelable(false);
    }

    /**
     * Builds the non-cancellable real-name notice that getCertificateInfo303 shows when
     * verification is missing and is303 is false.
     */
    private void initInfoDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setMessage("为确保游戏服务正常，请到“华为帐号-个人信息-实名认证”页面进行实名认证。");
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        infoDialog = builder.create();
        infoDialog.setCancelable(false);
    }

    /**
     * Tries sign-in without UI, asking for an authorization code; on success it gets owned
     * purchases and then checks the player, and any failure moves on to the interactive sign-in
     * activity.
     */
    private void silentSignInNewWay(final Activity activity) {
        HuaweiIdAuthService mAuthManager;
        HuaweiIdAuthParams authParams;
        //1.初始化登录请求参数，申请授权码
        authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setAuthorizationCode().createParams();
        //2.创建华为授权登录服务
        mAuthManager = HuaweiIdAuthManager.getService(activity, authParams);
        //3.静默登录
        Task<AuthHuaweiId> authHuaweiIdTask = mAuthManager.silentSignIn();
        //设置成功回调
        authHuaweiIdTask.addOnSuccessListener(new OnSuccessListener<AuthHuaweiId>() {
            @Override
            public void onSuccess(AuthHuaweiId authHuaweiId) {
                getPurchases(activity);
                Log.i(TAG, "silent sign in success, user info: " + authHuaweiId.toString());
                currentPlayerInfoAndCheckLogin(activity, authHuaweiId);
            }
        });
        //设置失败回调
        authHuaweiIdTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ApiException) {
                    Log.e(TAG, "silent sign in fail, status: " + ((ApiException) e).getStatusCode());
                }
                signInNewWay(activity);
            }
        });
    }

    /**
     * Starts the sign-in activity, asking for an ID token and access token; its result comes back
     * through onActivityResult with REQ_SIGN_IN.
     */
    private void signInNewWay(Activity activity) {
        HuaweiIdAuthService mAuthManager;
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().setAccessToken().createParams();
        mAuthManager = HuaweiIdAuthManager.getService(activity, authParams);
        activity.startActivityForResult(mAuthManager.getSignInIntent(), REQ_SIGN_IN);
    }

    /**
     * Gets the current player and passes it to checkLogin; if this fails, the code only logs it,
     * so isLogined stays false and no dialog appears.
     */
    private void currentPlayerInfoAndCheckLogin(final Activity activity, final AuthHuaweiId authHuaweiId) {
        Task<Player> getPlayerTask = ((PlayersClientImpl) Games.getPlayersClient(activity)).getCurrentPlayer();
        getPlayerTask.addOnSuccessListener(new OnSuccessListener<Player>() {
            @Override
            public void onSuccess(final Player player) {
                Log.i(TAG, "getPlayerInfo Success, player info: " + player.toString());
                checkLogin(player, activity);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ApiException) {
                    //不同的返回码代表的失败原因，可参考资料
                    Log.e(TAG, "getPlayerInfo failed, status: " + ((ApiException) e).getStatusCode());
                }
            }
        });
    }

    /**
     * Sends the player's sign timestamp, id, Base64 player sign, level and appid to the login
     * server on a pool thread, then handles the reply on the main thread in onPostExecute.
     */
    private void checkLogin(final Player info, final Activity activity) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String appid = com.google.extra.platform.Utils.get_appid();
                String url = "https://cfg.example/hwLoginAuth/v3?ts=" + info.getSignTs() + "&playerId=" + info.getPlayerId() +
                        "&playerSSign=" + Base64.encode(info.getPlayerSign().getBytes()) + "&playerLevel=" +
                        info.getLevel() + "&appid=" + appid;
                String ret = HttpUtil.get(url);
                Log.e(TAG,"url------" + url);
                Log.e(TAG,"loginResult------" + ret);
                return ret;
            }


            @Override
            protected void onPostExecute(String ret) {
                super.onPostExecute(ret);
                JSONObject obj;
                try {
                    // A reply that is not JSON ends in the catch with no state change and no
                    // dialog.
                    obj = new JSONObject(ret);
                    int code = obj.optInt("rtnCode");
                    // Login is accepted only on rtnCode 0: the dialog closes, the float window
                    // appears and any deferred pay runs once.
                    if (code == 0) {
                        isLogined = true;
                        loginDialog.dismiss();
                        showFloatWindow(activity);

                        if (mOnLoginCallback != null){
                            mOnLoginCallback.onLoginSuccess();
                            mOnLoginCallback = null;
                        }
                        Log.e(TAG,"onPostExecute onSuccess" + isLogined);
                        //判断是否≥3.0.3
                        if (checkHMSVersion303(activity)) {
                            Log.d(TAG, "HMS Version > = 3.0.3");
                        } else {
                            Log.d(TAG, "HMS Version < 3.0.3");
                        }
                    } else {
                        Log.e(TAG, "sign in failed");
                        if(isNeedShowLoginDialog()){
                            isLogined = false;
                            loginDialog.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the game API for the player's real-name status; hasAdault -1 means unverified and opens
     * the certification page when is303 is true or shows infoDialog otherwise, 0 and 1 are only
     * logged, and a null result or non-zero status is ignored.
     */
    private void getCertificateInfo303(final boolean is303) {
        ConnectClientSupport.get().connect(mActivity, new ConnectClientSupport.IConnectCallBack() {
            @Override
            public void onResult(HuaweiApiClient client) {
                if (client != null) {
                    final PendingResult<PlayerCertificationInfo> pendingResult = HuaweiGame.HuaweiGameApi.getPlayerCertificationInfo(client);
                    pendingResult.setResultCallback(new ResultCallback<PlayerCertificationInfo>() {
                        @Override
                        public void onResult(PlayerCertificationInfo result) {
                            if (result == null || result.getStatus() == null) {
                                Log.d(TAG, "实名认证查询失败，暂不处理");
                                return;
                            }
                            if (result.getStatus().getStatusCode() == 0) {
                                if (result.hasAdault() == -1) {
                                    if (is303) {
                                        Log.d(TAG, "用户未实名认证，拉起实名认证页面");
                                        // 拉起实名认证页面
                                        getCertificateIntent();
                                    } else {
                                        // 支持3.0.3则不弹窗，仅不支持时弹出提示
                                        Log.d(TAG, "用户未实名认证，弹出提示");
                                        infoDialog.show();
                                    }

                                }
                                if (result.hasAdault() == 0) {
                                    Log.d(TAG, "用户已实名认证，未成年人用户");
                                }
                                if (result.hasAdault() == 1) {
                                    Log.d(TAG, "用户已实名认证，成年人用户");
                                }
                            } else {
                                Log.d(TAG, "实名认证查询失败，暂不处理");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Gets the certification intent and starts it on mActivity only when the status code is 0 and
     * the intent is not null.
     */
    private void getCertificateIntent() {
        ConnectClientSupport.get().connect(mActivity, new ConnectClientSupport.IConnectCallBack() {
            @Override
            public void onResult(HuaweiApiClient client) {
                if (client != null) {
                    final PendingResult<CertificateIntentResult> pendingResult = HuaweiGame.HuaweiGameApi.getPlayerCertificationIntent(client);
                    pendingResult.setResultCallback(new ResultCallback<CertificateIntentResult>() {
                        @Override
                        public void onResult(CertificateIntentResult result) {
                            if (result == null || result.getStatus() == null) {
                                Log.e(TAG, "拉起实名认证页面失败，CertificateIntentResult is null");
                                return;
                            }
                            int rstCode = result.getStatus().getStatusCode();
                            if (rstCode == 0) {
                                Intent intent = result.getCertificationIntent();
                                if (intent != null) {
                                    mActivity.startActivity(intent);
                                }
                            } else {
                                Log.e(TAG, "拉起实名认证页面失败，rstCode：" + rstCode);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Every login attempt starts with silent sign-in, which falls back to the interactive activity
     * by itself.
     */
    private void huaweiLogin(Activity activity) {
        Log.i(TAG, "game login: begin");
        silentSignInNewWay(activity);
    }

    private void setOnLoginCallback(OnLoginCallback callback){
        mOnLoginCallback = callback;
    }

    /**
     * Checks that the IAP environment is ready; for a fee item matching the id and price it pays
     * at once when logged in, or stores a callback that calls pay again after login and then
     * starts login.
     */
    private void isBillingSupportedAndPay(final Activity activity, final PayParams ipayinfo) {
        Task<IsEnvReadyResult> isEnvReadyResultTask = Iap.getIapClient(activity).isEnvReady();
        isEnvReadyResultTask.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                if (result != null) {
                    Log.i(TAG, "result: " + result.getReturnCode());
                    FeeInfo.FeeItem feeItem = mFeeInfo.getFeeItem(ipayinfo.getPayId(), ipayinfo.getPayPrice());
                    if (feeItem != null) {
                        //未登录时先登录，登录成功后再支付
                        if(!isLogined) {
                            setOnLoginCallback(new OnLoginCallback() {
                                @Override
                                public void onLoginSuccess() {
                                    HuaweiAgent.this.pay(activity,ipayinfo);
                                }
                            });
                            huaweiLogin(activity);
                        }

                        else{
                            huaweiPay(activity, ipayinfo);
                        }

                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    Status status = ((IapApiException) e).getStatus();
                    Log.i(TAG, "isBillingSupported OnFailureListener，statusCode：" + status.getStatusCode());
                    ipayinfo.setPayResult(1);
                    ipayinfo.setReason("支付失败");
                    ipayinfo.setReasonCode(status.getStatusCode() + "");
                    onPayFinish(ipayinfo);

                    if (status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
                        //未登录
                        Log.i(TAG, "未登录");
                        if (status.hasResolution()) {
                            try {
                                status.startResolutionForResult(activity, REQ_CODE_NOT_LOGIN);
                            } catch (IntentSender.SendIntentException exp) {
                            }
                        }
                    } else if (status.getStatusCode() == OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED) {
                        //当前服务地不支持IAP
                        Log.i(TAG, "当前服务地不支持IAP");
                    }
                }
            }
        });
    }

    @Override
    public void pay(final Activity activity, final PayParams ipayinfo) {
        if(!isInited()){
            ipayinfo.setPayResult(-2);
            onPayFinish(ipayinfo);
            return;
        }
        if (System.currentTimeMillis() - time < 2000)
            return;
        time = System.currentTimeMillis();

        isBillingSupportedAndPay(activity, ipayinfo);
    }

    /**
     * Gets the record of owned purchases of price type 0 and only logs its lists and return code.
     */
    private void getPurchaseHistory(final Activity activity) {
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(0);
        Task<OwnedPurchasesResult> task = Iap.getIapClient(activity).obtainOwnedPurchaseRecord(ownedPurchasesReq);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
                if (ownedPurchasesResult != null) {
                    Log.i(TAG, "getPurchaseHistory code " + ownedPurchasesResult.getReturnCode());
                    Log.i(TAG, "getPurchaseHistory list " + ownedPurchasesResult.getItemList().toString());
                    if (ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                        Log.i(TAG, "getPurchaseHistory getInAppPurchaseDataList " + ownedPurchasesResult.getInAppPurchaseDataList().toString());
                    }

                    if (ownedPurchasesResult.getPlacedInappPurchaseDataList() != null) {
                        Log.i(TAG, "getPurchaseHistory getPlacedInappPurchaseDataList " + ownedPurchasesResult.getPlacedInappPurchaseDataList().toString());
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException iapApiException = (IapApiException) e;
                    int returnCode = iapApiException.getStatus().getStatusCode();
                    Log.i(TAG, "getPurchaseHistory错误码：" + returnCode);
                }
            }
        });
    }

    private void huaweiPay(Activity activity, PayParams ipayinfo) {
        getBuyIntent(activity, ipayinfo);
    }

    /**
     * Makes a payload key from the current milliseconds followed by a random double below 1000; it
     * goes to the store as developerPayload and also names the preferences file, so a returned or
     * owned purchase can be traced back to its params.
     */
    private void getBuyIntent(final Activity activity, final PayParams ipayinfo) {
        final String user_info = String.valueOf(System.currentTimeMillis()) + Math.random() * 1000;
        PurchaseIntentReq purchaseIntentReq = new PurchaseIntentReq();
        purchaseIntentReq.setProductId(ipayinfo.getPayCode());
        purchaseIntentReq.setPriceType(0);
        purchaseIntentReq.setDeveloperPayload(user_info);
        Task<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(purchaseIntentReq);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                if (result != null) {
                    Status status = result.getStatus();
                    Log.i(TAG, "getBuyIntent" + status.getStatusCode() + " " + status.getStatusMessage());
                    try {
                        // The params are saved with a synchronous commit before the purchase
                        // screen opens, so if the app dies mid-pay, getPurchases can still find
                        // them by payload.
                        mPayParams = ipayinfo;
                        setPayParamsPref(user_info, mPayParams);
                        status.startResolutionForResult(activity, REQ_CODE_GO_PAY);
                    } catch (IntentSender.SendIntentException exp) {
                        // The purchase UI never opened, so the saved params are dropped to keep
                        // getPurchases from matching them later, and the pay is reported failed.
                        removePayParamsPref(user_info);
                        exp.printStackTrace();
                        ipayinfo.setPayResult(1);
                        ipayinfo.setReason("支付失败");
                        onPayFinish(ipayinfo);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // As in isBillingSupportedAndPay, the failure is reported to the caller before any
                // resolution page opens.
                ipayinfo.setPayResult(1);
                ipayinfo.setReason("支付失败");
                ipayinfo.setReasonCode(e instanceof IapApiException ? ((IapApiException) e).getStatusCode() + "" : "");
                onPayFinish(ipayinfo);
                if (e instanceof IapApiException) {
                    Status status = ((IapApiException) e).getStatus();
                    if (status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
                        //未登录
                        Log.i(TAG, "未登录");
                        if (status.hasResolution()) {
                            try {
                                status.startResolutionForResult(activity, REQ_CODE_NOT_LOGIN);
                            } catch (IntentSender.SendIntentException exp) {
                            }
                        }
                    } else if (status.getStatusCode() == OrderStatusCode.ORDER_PRODUCT_OWNED) {
                        //已拥有该商品
                        Log.i(TAG, "已拥有该商品");
                    } else if (status.getStatusCode() == REQ_CODE_PAY_AGREEMENT) {
                        //拉起华为支付协议页面
                        Log.i(TAG, "拉起华为支付协议页面");
                        if (status.hasResolution()) {
                            try {
                                status.startResolutionForResult(activity, REQ_CODE_PAY_AGREEMENT);
                            } catch (IntentSender.SendIntentException ex) {
                            }
                        }
                    } else {
                        Log.i(TAG, "getBuyIntent错误码：" + status.getStatusCode());
                    }
                }
            }
        });
    }

    @Override
    public int getPayType() {
        return PAYTYPE;
    }

    @Override
    public int getPayAttribute() {
        return PAYATTR;
    }

    /**
     * Turns a price in fen into yuan text: 1234 gives yuan 12, jiao 3, fen 4 and "12.34", 56 gives
     * "0.56", 5 gives "0.05", and zero or any negative value gives "0".
     */
    private String getPrice(int priceInFen) {
        int fen = priceInFen % 10;
        int jiao = priceInFen % 100 / 10;
        int yuan = priceInFen / 100;

        if (yuan > 0) {
            return yuan + "." + jiao + "" + fen;
        } else if (priceInFen >= 10) {
            return "0." + priceInFen;
        } else if (priceInFen > 0) {
            return "0.0" + priceInFen;
        }
        return "0";
    }

    /**
     * Builds JSON holding userdata, prjid and appid; on Android the default charset is UTF-8, so
     * the round trip through bytes leaves the text as it was, and null comes back only if UTF-8 is
     * rejected.
     */
    private String getExtReserved(PayParams ipayinfo) {
        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put("userdata", ipayinfo.getUserdata());
        maps.put("prjid", com.google.extra.platform.Utils.get_prjid());
        maps.put("appid", com.google.extra.platform.Utils.get_appid());

        String extReserved = null;
        try {
            extReserved = new String(new JSONObject(maps).toString().getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return extReserved;
    }

    /**
     * Writes each field of PayParams2HashMap as a string into its own preferences file named
     * payparams_ plus the payload key; commit writes it before the method returns.
     */
    private void setPayParamsPref(String user_info, PayParams ipayinfo) {
        SharedPreferences preferences = mActivity.getSharedPreferences("payparams_" + user_info, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        HashMap<String, String> hmap = PayParams.PayParams2HashMap(ipayinfo);
        for (Map.Entry<String, String> entry : hmap.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();

    }

    /**
     * Clears the entries and also deletes the backing xml under the app's shared_prefs directory,
     * so a file does not pile up for each finished pay.
     */
    private void removePayParamsPref(String user_info) {
        SharedPreferences preferences = mActivity.getSharedPreferences("payparams_" + user_info, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().commit();
        File file = new File("/data/data/" + mActivity.getPackageName().toString() + "/shared_prefs", "payparams_" + user_info + ".xml");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns null when the file is missing or empty, which getPurchases takes as unknown and
     * answers by searching the fee list; each value is read back as a String because
     * setPayParamsPref writes every one with putString.
     */
    private PayParams getPayParamsPref(String user_info) {
        SharedPreferences preferences = mActivity.getSharedPreferences("payparams_" + user_info, Activity.MODE_PRIVATE);
        Map pall = preferences.getAll();
        HashMap<String, String> hmap = new HashMap<String, String>(pall);
        if (hmap.size() > 0) {
            return new PayParams(hmap);
        } else {
            return null;
        }
    }

    @Override
    public String getMarketPackage() {
        return "com.huawei.gamebox";
    }

    @Override
    public String getFeeInfoFileName() {
        return PAYFILE;
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        showFloatWindow(activity);
    }

    /**
     * Runs on the UI thread; a disconnected client is only reconnected, so the window appears on a
     * later call, and the show result code is read but not used.
     */
    private void showFloatWindow(final Activity activity) {

        if(!isLogined){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (apiClient == null) {
                    return;
                }
                if (!apiClient.isConnected()) {
                    apiClient.connect(activity);
                } else {
                    HuaweiGame.HuaweiGameApi.showFloatWindow(apiClient, activity)
                            .setResultCallback(new ResultCallback<ShowFloatWindowResult>() {
                                @Override
                                public void onResult(ShowFloatWindowResult result) {
                                    result.getStatus().getStatusCode();
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onPause(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (apiClient == null) {
                    return;
                }
                if (!apiClient.isConnected()) {
                    apiClient.connect(activity);
                } else {
                    HuaweiGame.HuaweiGameApi.hideFloatWindow(apiClient, activity);
                }
            }
        });
    }

    @Override
    public void onDestroy(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The float window client holds the activity, so it lets go of it here.
                if (apiClient != null) {
                    apiClient.disconnect();
                }
            }
        });
    }

    //判断是否≥3.0.3
    private boolean checkHMSVersion303(Context ctx) {
        Log.d(TAG, "------- check HMS version -------");
        PackageInfo huaweiMobileService;
        try {
            huaweiMobileService = ctx.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
            huaweiMobileService = null;
        }

        if (huaweiMobileService == null) {
            Log.d(TAG, "have no HMS");
            return false;
        }

        int hmsVersionCode = huaweiMobileService.versionCode;
        String hmsVersionName = huaweiMobileService.versionName;
        Log.d(TAG, "HMS versionCode:" + hmsVersionCode);
        Log.d(TAG, "HMS versionName:" + hmsVersionName);

        if (compareVersions("3.0.3", hmsVersionName)) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Returns true when sourceVerName is newer than destVerName, comparing dot-separated parts as
     * integers from left to right; an empty name gives false, equal versions end at needUpdate
     * false, and any part that is not an integer makes Integer.parseInt throw.
     */
    private boolean compareVersions(String sourceVerName, String destVerName) {
        if (TextUtils.equals(sourceVerName, "") || TextUtils.equals(destVerName, "")) {
            return false;
        }
        boolean needUpdate = false;
        String[] source = sourceVerName.split("\\.");
        String[] dest = destVerName.split("\\.");
        if (source.length == dest.length) {
            for (int i = 0; i < source.length; i++) {
                if (Integer.parseInt(source[i]) > Integer.parseInt(dest[i])) {
                    return true;
                } else if (Integer.parseInt(source[i]) < Integer.parseInt(dest[i])) {
                    return false;
                } else if (Integer.parseInt(source[i]) == Integer.parseInt(dest[i])) {
                    continue;
                }
            }
        } else if (source.length > dest.length) {
            for (int i = 0; i < dest.length; i++) {
                if (Integer.parseInt(source[i]) > Integer.parseInt(dest[i])) {
                    return true;
                } else if (Integer.parseInt(source[i]) < Integer.parseInt(dest[i])) {
                    return false;
                } else if (Integer.parseInt(source[i]) == Integer.parseInt(dest[i])) {
                    if (dest.length == 1) {
                        continue;
                    } else if (i == dest.length - 1) {
                        // 从最后一个相同位起，检查较长版本号剩余部分是否有非0位
                        for (; i < source.length; i++) {
                            if (Integer.parseInt(source[i]) != 0) {
                                return true;
                            } else if (i == source.length - 1) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
            }
        } else {
            for (int i = 0; i < source.length; i++) {
                if (Integer.parseInt(source[i]) > Integer.parseInt(dest[i])) {
                    return true;
                } else if (Integer.parseInt(source[i]) < Integer.parseInt(dest[i])) {
                    return false;
                } else if (Integer.parseInt(source[i]) == Integer.parseInt(dest[i])) {
                    if (source.length == 1) {
                        continue;
                    } else if (i == source.length - 1) {
                        return false;
                    }
                }
            }
        }
        return needUpdate;
    }
}
