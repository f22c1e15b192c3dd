// Stand-in for the Huawei ads SDK's NativeAdLoader: answers on the main thread with one ad per requested slot.
package com.huawei.openalliance.ad.inter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.inter.data.ImageInfo;
import com.huawei.openalliance.ad.inter.listeners.NativeAdListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdLoader implements INativeAdLoader {
    private final Context context;
    private final String[] adIds;
    private NativeAdListener listener;

    public NativeAdLoader(Context context, String[] adIds) {
        this.context = context;
        this.adIds = adIds;
    }

    @Override
    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAds(int deviceType, boolean test) {
        // deviceType and test are ignored, and the answer comes from HiAd.takeNextLoad instead of
        // an ad server request as in the SDK. On success each slot gets one made-up ad whose
        // picture is drawn and saved locally rather than downloaded.
        final int result = HiAd.takeNextLoad();
        if (result == HiAd.NO_ANSWER) return;
        final Map<String, List<INativeAd>> ads = new HashMap<>();
        if (result == 0) {
            for (String id : adIds) ads.put(id, Collections.<INativeAd>singletonList(new Ad(id, picture(id))));
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (result == 0) listener.onAdsLoaded(ads);
            else listener.onAdFailed(result);
        });
    }

    /** The ad's picture: a plain 640x360 PNG in the cache folder ("" when it cannot be written). */
    private ImageInfo picture(String adId) {
        File file = new File(context.getCacheDir(), "hwad_" + Integer.toHexString(adId.hashCode()) + ".png");
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x1e, 0x88, 0xe5));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return new ImageInfo("", 640, 360);
        }
        return new ImageInfo(Uri.fromFile(file).toString(), 640, 360);
    }

    /** One native ad made from its slot id; a click on its registered views marks it clicked. */
    public static class Ad implements INativeAd {
        private final String adId;
        private final ImageInfo image;
        private boolean clicked;

        Ad(String adId, ImageInfo image) {
            this.adId = adId;
            this.image = image;
        }

        public String getTitle() { return "Ad " + adId; }
        public String getDescription() { return "Native ad for slot " + adId; }
        public String getCta() { return "Open"; }
        public String getLabel() { return "AD"; }
        public ImageInfo getIcon() { return image; }
        public List<ImageInfo> getImageInfos() { return new ArrayList<>(Collections.singletonList(image)); }
        public void setAutoDownloadApp(boolean autoDownload) { }
        public boolean isClicked() { return clicked; }
        public void click() { clicked = true; }
    }
}
