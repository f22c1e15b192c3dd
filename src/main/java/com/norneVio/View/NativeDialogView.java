/*
 * Shows a native ad as a dialog. The constructor sets up the window, swaps in a fixed test slot id
 * in test mode, creates the loader and reports onADClosed on every dismiss. loadInProcess stores
 * the listener and requests ads. AdListener keeps the last ad and, if it has an image, addView
 * sizes the dialog from the screen and the first image, fills it in, starts the image download and
 * registers the ad and its download button. onADLoaded is sent only once the image arrives; showAD
 * then shows the dialog and reports onADPresent.
 */
package com.norneVio.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.openalliance.ad.R;
import com.huawei.openalliance.ad.inter.INativeAdLoader;
import com.huawei.openalliance.ad.inter.NativeAdLoader;
import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.inter.listeners.NativeAdListener;
import com.huawei.openalliance.ad.views.AppDownloadButton;
import com.huawei.openalliance.ad.views.PPSNativeView;
import com.huawei.openalliance.ad.views.interfaces.OnClickActionListener;
import com.norneVio.HuaweiUtils.SettingsUtil;
import com.norneVio.utils.NormalLoadPictrue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NativeDialogView extends Dialog{
	/**
	 * Static, so every dialog shares the flag read by the latest constructor.
	 */
	private static boolean IS_TEST=false;
	private static final int DEVICE_TYPE = 4;// 设备类型
	private static final String TAG = "HuaweiNativeAgent";
	private boolean mIsReady=false;                                                                                                           
	private INativeAdLoader adLoader;
	private FrameLayout btn_close_container;
	private Context mContext;
	private INativeAd mAdData; // 广告数据
	private ImageView mAdLogoImgView; // 广告logo
	private ImageView mCloseImgView; // 广告关闭
	private Activity mActivity;
	private DialogADListener mListener=null;
	public interface DialogADListener{
		public void onADLoaded(NativeDialogView adView);
		public void onADPresent(NativeDialogView adView);
    	public void onADClosed(NativeDialogView adView);
    	public void onADError(NativeDialogView adView,int errorCode,String msg);
    	public void onADClicked(NativeDialogView adView);
	}
	public NativeDialogView(Context context,String appID,String pid) {
		super(context);
		// A window feature must be requested before any content is added, which is why this runs
		// first.
		requestFeature();
		Window dialogWindow=getWindow();
		if(null!=dialogWindow) {
			dialogWindow.setBackgroundDrawableResource(R.drawable.native_border);
		}
		setCanceledOnTouchOutside(false);
		mContext=context;
		// The context must be an Activity, or this cast throws ClassCastException.
		mActivity=(Activity) context;
		IS_TEST=SettingsUtil.getMetaDataBooleanFromAppication(mContext, "HUAWEI_AD_IS_TEST");
        if(IS_TEST){
        	pid="u7m3hc4gvm";
        }
        if(adLoader==null){
        	adLoader=new NativeAdLoader(mContext, new String[]{pid});
        }
    	// Fires for every dismiss, whether from the close button, cancleAD or back, so each of
    	// them reports onADClosed; touches outside do not dismiss.
    	setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(mListener!=null){
					mListener.onADClosed(NativeDialogView.this);
				}
			}
		});
        adLoader.setListener(new AdListener());
    }
	/**
	 * Reads the clicked state the ad object reports for the current ad; returns false while no ad
	 * has loaded.
	 */
	public boolean getmAdDataIsClicked() {
		if (mAdData != null) {
			return mAdData.isClicked();
		}
		return false;
	}
	class AdListener implements NativeAdListener {

		@Override
		public void onAdFailed(int errorCode) {
			Log.e(TAG, "fail to load ad, errorCode is:" + errorCode);
			if (mListener != null) {
				mListener.onADError(NativeDialogView.this, errorCode, "");
			}
		}

		@Override
		public void onAdsLoaded(Map<String, List<INativeAd>> map) {
			// The last ad across all slots wins. addView reads its first image, so a result without
			// an ad or without images is reported as an error instead.
			Log.d(TAG, "onAdsLoaded, ad.size:" + map.size());
			// mAdData is not cleared before the loop, so a later result with no ads keeps the
			// earlier ad and addView runs again for it.
			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				// 一个请求广告位返回的广告集合
				List<INativeAd> ads = map.get(key);
				if (null == ads || ads.isEmpty()) {
					continue;
				}
				for (INativeAd ad : ads) {
					Log.d(TAG, "onAdsLoaded, addAd, ad:" + ad.getTitle());
					// 保留最后一条广告
					mAdData = ad;
					mAdData.setAutoDownloadApp(true);
				}
			}
			if (mAdData == null || mAdData.getImageInfos() == null || mAdData.getImageInfos().isEmpty()) {
				if (mListener != null) {
					mListener.onADError(NativeDialogView.this, -1, "no ad");
				}
				return;
			}
			addView();
		}
	}	
    /**
     * Inflates a new layout and adds it to the window on each call, so every successful load adds
     * its own content view.
     */
    private void addView(){
    	Log.d(TAG, "NativeDialogView addView");
        PPSNativeView ppdNativeView = (PPSNativeView) LayoutInflater.from(mContext).inflate(R.layout.native_img_dialog, null);
        int dialogW=0;
        int dialogH=0;
        // In portrait, the width is 90% of the screen width and the height follows the image
        // aspect plus a fixed 69dp. For example, with a 1080x1920 screen, a 1200x628 image and
        // density 2, the width is 972 and the height is 628*972/1200 = 508 plus 138, giving 646.
        // In landscape, the height is 90% and the width scales what remains. With a 1920x1080
        // screen the height is 972 and the width is (972-138)*1200/628 = 1593. Integer division
        // truncates each result.
        if(getScreenWidth(mActivity)<getScreenHeight(mContext)){
        	dialogW=(int) (0.90*getScreenWidth(mContext));
        	dialogH=mAdData.getImageInfos().get(0).getHeight()*dialogW/mAdData.getImageInfos().get(0).getWidth()+dpToPx(18*3+15);
        }else{
        	dialogH=(int) (0.90*getScreenHeight(mContext));
        	dialogW=(dialogH-dpToPx(18*3+15))*mAdData.getImageInfos().get(0).getWidth()/mAdData.getImageInfos().get(0).getHeight();
        }
        RelativeLayout.LayoutParams layoutP =new RelativeLayout.LayoutParams(dialogW,dialogH);
        if(getWindow()!=null) {
        	getWindow().addContentView(ppdNativeView, layoutP);
        }
		final ImageView mg_pic = ppdNativeView.findViewById(R.id.img_pic);
        TextView tvTitle = ppdNativeView.findViewById(R.id.tv_title);
        TextView tvlable = ppdNativeView.findViewById(R.id.tv_lable);
        /**** 下载按钮 ****/
        AppDownloadButton btnAppDownload = ppdNativeView.findViewById(R.id.ad_download_btn);
        mCloseImgView = ppdNativeView.findViewById(R.id.btn_close);
        mCloseImgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        // The empty handler makes the container clickable, so a tap around the close button is
        // consumed there instead of reaching the ad view.
        btn_close_container=ppdNativeView.findViewById(R.id.btn_close_container);
        // 拦截关闭按钮区域的点击
        btn_close_container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});

        // Without a URL no image loads, so onADError is sent instead of onADLoaded.
        if (mAdData.getImageInfos().get(0).getUrl() != null && !mAdData.getImageInfos().get(0).getUrl().equals("")) {
        	Log.d(TAG, "url="+mAdData.getImageInfos().get(0).getUrl());
        	// Only the first image is downloaded, and the picture is set only in this callback,
        	// right before onADLoaded is sent.
        	NormalLoadPictrue load=new NormalLoadPictrue();
    		load.getPicture(mAdData.getImageInfos().get(0).getUrl(), new NormalLoadPictrue.PicLoadListener() {
    			@Override
				public void onLoaded(Bitmap pic) {
    				mg_pic.setImageBitmap(pic);
    				if(mListener!=null){
    					mListener.onADLoaded(NativeDialogView.this);
    				}
    			}
    			@Override
    			public void onFail(){
    				if(mListener!=null){
    					mListener.onADError(NativeDialogView.this,404,"图片加载失败");
    				}
    			}
    		});
        } else {
        	Log.d(TAG, "img url=null");
        	if(mListener!=null){
        		mListener.onADError(NativeDialogView.this,404,"not have img");
        	}
        }
        
        // 注册广告数据到广告视图，以便SDK渲染广告
        ppdNativeView.register(mAdData);
        // 注册下载按钮，这里ppdNativeView为注册的广告视图对象
        if (ppdNativeView.register(btnAppDownload)) {
            // 注册下载按钮成功，显示下载按钮
            btnAppDownload.setVisibility(View.VISIBLE);
            // 刷新下载按钮状态
            btnAppDownload.refreshStatus();
            // 注册下载按钮点击监听器
            btnAppDownload.setClickActionListener(new OnClickActionListener() {
                @Override
                public void onLeftAdPage(AppDownloadButton button) {
                }
                @Override
                public void onClickActionValid(AppDownloadButton button) {
                	downBtnClickFlag=true;
                }
				@Override
				public void onClickActionFailed(AppDownloadButton button) {
					
				}
            });
        } else if (ppdNativeView.register(btnAppDownload)) {
        	btnAppDownload.setVisibility(View.VISIBLE);
        	btnAppDownload.refreshStatus();
        	btnAppDownload.setClickActionListener(new OnClickActionListener() {
        		@Override
        		public void onLeftAdPage(AppDownloadButton button) {
        		}

        		@Override
        		public void onClickActionValid(AppDownloadButton button) {
        			downBtnClickFlag=true;
        		}
				@Override
				public void onClickActionFailed(AppDownloadButton button) {
					
				}
        	});

        	} else {
            // 注册下载按钮失败，不显示下载按钮
            btnAppDownload.setVisibility(View.GONE);
        	}
        // Reports a click on each press; returning false leaves the rest of the touch to the view
        // itself.
        ppdNativeView.setOnTouchListener(new View.OnTouchListener() {			
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if(mListener!=null){
						mListener.onADClicked(NativeDialogView.this);
					}
				}			
				return false;
			}
		});
        // A null title or label is shown as empty text.
        tvTitle.setText(mAdData.getTitle() != null ? mAdData.getTitle() : "");
        tvlable.setText(mAdData.getLabel() != null ? mAdData.getLabel() : "");
    }
    /**
     * Public flag for callers; it stays false until the download button reports a valid click, and
     * nothing here resets it.
     */
    public boolean downBtnClickFlag=false;
	/**
	 * Each call replaces the listener and requests ads with the shared test flag.
	 */
	public void loadInProcess(DialogADListener mListener){
		this.mListener=mListener;
		if (adLoader != null) {
			adLoader.loadAds(DEVICE_TYPE, IS_TEST);
        }
	}
	/**
	 * Shows the dialog whether or not an ad has loaded, and reports onADPresent right after
	 * show().
	 */
	public void showAD(){
		Log.d(TAG, "showAD");
		show();
		if(mListener!=null){
			mListener.onADPresent(NativeDialogView.this);
		}
	}
	/**
	 * Goes through dismiss, so the dismiss listener reports onADClosed.
	 */
	public void cancleAD(){	
		dismiss();
	}
    protected void onStart() {
    	
    	super.onStart();
    }
    protected void onStop() {
    	super.onStop();
    }
    private void requestFeature(){
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    /**
     * Uses the system density rather than the dialog context's; for example, 69dp at density 2.75
     * gives 189.75, which rounds to 190.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
    /**
     * Both size helpers read the default display through the context's WindowManager, so the
     * dialog size follows the current orientation.
     */
    public static int getScreenHeight(Context context) {  
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
        DisplayMetrics outMetrics = new DisplayMetrics();  
        wm.getDefaultDisplay().getMetrics(outMetrics);  
        return outMetrics.heightPixels;   //获取屏幕高度
    }  
    public static int getScreenWidth(Context context) {  
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
        DisplayMetrics outMetrics = new DisplayMetrics();  
        wm.getDefaultDisplay().getMetrics(outMetrics);  
        return outMetrics.widthPixels;   //获取屏幕宽度
    } 
}
