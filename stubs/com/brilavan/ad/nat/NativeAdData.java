// Stand-in for the host ad framework's NativeAdData: one loaded native ad handed to the game.
package com.brilavan.ad.nat;

import android.content.Context;
import android.view.View;

import com.brilavan.ad.common.ADParam;

import java.util.List;

public class NativeAdData extends NativeData {
    private final Context context;
    private final ADParam adParam;
    private Object data;
    private String title, desc, buttonText, iconBitmapUrl, renderType;
    private View mediaView;
    private List<String> imageList;

    public NativeAdData(Context context, ADParam adParam) {
        this.context = context;
        this.adParam = adParam;
    }

    public Context getContext() { return context; }
    public ADParam getADParam() { return adParam; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public String getTittle() { return title; }
    public void setTittle(String title) { this.title = title; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getButtonText() { return buttonText; }
    public void setButtonText(String buttonText) { this.buttonText = buttonText; }
    public String getIconBitmapUrl() { return iconBitmapUrl; }
    public void setIconBitmapUrl(String url) { this.iconBitmapUrl = url; }
    public View getMediaView() { return mediaView; }
    public void setMediaView(View mediaView) { this.mediaView = mediaView; }
    public String getRenderType() { return renderType; }
    public void setRenderType(String renderType) { this.renderType = renderType; }
    public List<String> getImageList() { return imageList; }
    public void setImageList(List<String> imageList) { this.imageList = imageList; }
}
