/*
 * Builds a banner view around a native ad. The constructor sizes and inflates a layout using the
 * given container's params, hides itself, wires the close and touch handlers and creates the ad
 * loader. loadInProcess stores the listener and requests ads, and AdListener keeps the last ad
 * returned and reports onADLoaded or onADError. showAD then registers that ad with the native view
 * and downloads its first image as the icon. Only after that does the banner become visible and
 * report onADPresent. Each listener call is skipped while no listener is set.
 */
package com.norneVio.View;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.openalliance.ad.inter.INativeAdLoader;
import com.huawei.openalliance.ad.inter.NativeAdLoader;
import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.inter.listeners.NativeAdListener;
import com.huawei.openalliance.ad.views.PPSNativeView;
import com.norneVio.ADParam;
import com.norneVio.HuaweiUtils.SettingsUtil;
import com.norneVio.utils.NormalLoadPictrue;
import com.selnoVio.VigameLog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NativeBannerView extends RelativeLayout{
	/**
	 * Static, so all banners share the value read by the latest constructor; it is also passed to
	 * each load request.
	 */
	private static boolean IS_TEST=false;
	private INativeAdLoader adLoader;
	private Context mContext;
    private static final int DEVICE_TYPE = 4;// 设备类型
    private INativeAd mAdData;
    private Activity mActivity;
    ViewHolder holder=new ViewHolder();
    public static class ViewHolder {
        public PPSNativeView ppsNativeView;
        // 应用名称
        public TextView app_name;
        /**** 广告图标 ****/
        public ImageView icon;
        public TextView desc;
        public ImageView close;
    }
	public interface BannerADListener{
		public void onADLoaded(NativeBannerView adView);
		public void onADPresent(NativeBannerView adView);
    	public void onADClosed(NativeBannerView adView);
    	public void onADError(NativeBannerView adView,int errorCode,String msg);
    	public void onADClicked(NativeBannerView adView);
	}
	BannerADListener mListener=null;
	/**
	 * The container must already have layout params, since they are edited directly rather than
	 * created here.
	 */
	public NativeBannerView(Activity activity, String appid, String pid, ADParam adParam, final FrameLayout container) {
		super(activity);
		mContext=activity;
		mActivity=activity;
		ViewGroup.LayoutParams layoutP = container.getLayoutParams();
		// An empty width or height keeps -1, the value of MATCH_PARENT; a non-numeric value makes
		// parseInt throw out of the constructor.
		int width=-1;
		String widthStr=adParam.getValue("width");
		if(widthStr.length()>0){
			width=Integer.parseInt(widthStr);
		}
		int height=-1;
		String heightStr=adParam.getValue("height");
		if(heightStr.length()>0){
			height=Integer.parseInt(heightStr);
		}
		int layout=activity.getResources().getIdentifier("native_banner_tradition", "layout", activity.getPackageName());
		// These params are the object returned by the container, and the same object is later set
		// on the inflated view.
		layoutP.width=width;
		layoutP.height=height;
		// Only when no height was given is the layout picked by orientation: landscape uses its
		// own layout at 50dp high, portrait 55dp. With an explicit height, the traditional layout
		// is kept.
		if(layoutP.height==-1){
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//如果是横屏
				layout=activity.getResources().getIdentifier("native_banner_landscape", "layout", activity.getPackageName());
				layoutP.height=dip2px(50);
	        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//如果是竖屏
	        	layout=activity.getResources().getIdentifier("native_banner_tradition", "layout", activity.getPackageName());
	        	layoutP.height=dip2px(55);
	        }
		}
		VigameLog.d("HuaweiNativeAgent", "with="+layoutP.width+"  height="+layoutP.height);			
		LayoutInflater inflater = activity.getLayoutInflater();
		View mView_Ad=inflater.inflate(layout, null);
		mView_Ad.setLayoutParams(layoutP);
        this.addView(mView_Ad);
        // Stays hidden until showAD has an icon image.
        this.setVisibility(View.INVISIBLE);
        holder.ppsNativeView = mView_Ad.findViewById(activity.getResources().getIdentifier("native_ad_container", "id", activity.getPackageName()));
        holder.app_name = mView_Ad.findViewById(activity.getResources().getIdentifier("label_app_name", "id", activity.getPackageName()));
        holder.desc = mView_Ad.findViewById(activity.getResources().getIdentifier("app_tv_desc", "id", activity.getPackageName()));
        holder.icon = mView_Ad.findViewById(activity.getResources().getIdentifier("resource_icon", "id", activity.getPackageName()));
        holder.close = mView_Ad.findViewById(activity.getResources().getIdentifier("close", "id", activity.getPackageName()));
        holder.close.setOnClickListener(new OnClickListener() {	
        	@Override
        	public void onClick(View v) {
        		// Empties the container before telling the listener, so the banner is already gone
        		// when onADClosed runs.
        		container.removeAllViews();
        		/**** 关闭广告 ****/
                cancleAD();
                NativeBannerView.this.destroyDrawingCache();
        	}
        });
        mView_Ad.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if(mListener!=null){
						mListener.onADClicked(NativeBannerView.this);
					}
				}
			
				// Reports a click on each press but returns false, so the view's own touch
				// handling still runs after the report.
				return false;
			}
		});
        
        IS_TEST=SettingsUtil.getMetaDataBooleanFromAppication(activity, "HUAWEI_AD_IS_TEST");
        if(IS_TEST){
        	// In test mode the given slot id is replaced by a fixed test id.
        	pid="b65czjivt9";//测试banner
        }
        if(adLoader==null){
        	adLoader=new NativeAdLoader(mContext, new String[]{pid});
        }
        adLoader.setListener(new AdListener());
        VigameLog.d("HuaweiNativeAgent", "init BannerView");
	}
	class AdListener implements NativeAdListener {

		@Override
		public void onAdFailed(int errorCode) {
			Log.e("HuaweiNativeAgent", "fail to load ad, errorCode is:" + errorCode);
			if(mListener!=null){
				mListener.onADError(NativeBannerView.this, errorCode, "");
			}
		}

		@Override
		public void onAdsLoaded(Map<String, List<INativeAd>> map) {
			Log.d("HuaweiNativeAgent", "onAdsLoaded, ad.size:" + map.size());
			// mAdData is never cleared first, so the last ad of the last non-empty list wins. A
			// later load that returns no ads keeps the earlier ad and still reports onADLoaded.
			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
	            String key = it.next();
	            // 一个请求广告位返回的广告集合
	            List<INativeAd> ads = map.get(key);
	            if (null == ads || ads.isEmpty()) {
	                continue;
	            }
	            for (INativeAd ad : ads) {
	            	Log.d("HuaweiNativeAgent", "onAdsLoaded, addAd, ad:" + ad.getTitle());
	            	// 保留最后一条广告
	            	mAdData=ad;
	            	mAdData.setAutoDownloadApp(true);
	            }
			}
			// With no listener set, the loaded ad is kept but nothing is reported.
			if(mListener!=null){
				// A result without any ad is a failed load, as in the dialog view.
				if(mAdData==null){
					mListener.onADError(NativeBannerView.this,-1,"no ad");
					return;
				}
				mListener.onADLoaded(NativeBannerView.this);
			}
		}
		
	}
	/**
	 * Each call replaces the listener and sends a new request; results come back through
	 * AdListener.
	 */
	public void loadInProcess(BannerADListener mListener){
		this.mListener=mListener;
		loadAD();
	}
	private void loadAD(){
		if (adLoader != null) {
			adLoader.loadAds(DEVICE_TYPE, IS_TEST);
        }
		VigameLog.d("HuaweiNativeAgent", "loadBannerAD");
	}
	/**
	 * Without loaded data the banner stays hidden and no callback is sent. Otherwise the first
	 * image is used as the icon, so an ad with no image infos is reported through onADError.
	 */
	public void showAD(){
		if(mAdData==null){
			this.setVisibility(View.INVISIBLE);
			return;
		}
		// The ad is registered with the native view before the image check, so it stays registered
		// even when onADError follows.
		holder.ppsNativeView.register(mAdData);
		if(mAdData.getImageInfos()==null||mAdData.getImageInfos().isEmpty()){
			if(mListener!=null){
				mListener.onADError(NativeBannerView.this,404,"not have img");
			}
			return;
		}
		// Only the first image is fetched. Title and description are filled inside the callback,
		// and each is changed only when non-empty.
		NormalLoadPictrue load=new NormalLoadPictrue();
		load.getPicture(mAdData.getImageInfos().get(0).getUrl(), new NormalLoadPictrue.PicLoadListener() {
			@Override
			public void onLoaded(final Bitmap pic) {
				holder.icon.setImageBitmap(pic);
				NativeBannerView.this.setVisibility(View.VISIBLE);
				
				VigameLog.d("HuaweiNativeAgent", "mAdData.getDescription():"+ mAdData.getDescription());
	            // 广告描述
	            if (!TextUtils.isEmpty(mAdData.getDescription())) {
	            	holder.desc.setVisibility(View.VISIBLE);
	            	holder.desc.setText(mAdData.getDescription());
	            }         
	            VigameLog.d("HuaweiNativeAgent", "mAdData.getTitle():"+ mAdData.getTitle());
	            // 广告标题
	            if (!TextUtils.isEmpty(mAdData.getTitle())) {
	            	holder.app_name.setVisibility(View.VISIBLE);
	            	holder.app_name.setText(mAdData.getTitle());
	            } 
	            
	            if(mListener!=null){
					mListener.onADPresent(NativeBannerView.this);
				}
			}
			
			@Override
			public void onFail() {
				if(mListener!=null){
					mListener.onADError(NativeBannerView.this,404,"图片加载失败");
				}
			}
		});
	}
	/**
	 * Only reports the close; removing the view is done by the close button handler, not here.
	 */
	public void cancleAD(){	
        if(mListener!=null){
        	mListener.onADClosed(NativeBannerView.this);
        }
	}
	/**
	 * Rounds to the nearest pixel: 50dp at density 3.0 gives 150.5, cast down to 150; at 2.75 it
	 * gives 137.5 + 0.5 = 138.
	 */
	private int dip2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
	}
}
