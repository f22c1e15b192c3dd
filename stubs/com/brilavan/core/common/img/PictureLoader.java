// Stand-in for the host framework's PictureLoader: loads a picture off the main thread and answers on it.
package com.brilavan.core.common.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public class PictureLoader {
    public interface PictureBitmapListener {
        void onLoadSuccess(String url, Bitmap bitmap);

        void onLoadFail(String url, String msg);
    }

    /** http(s) URLs are fetched; file, content and android.resource ones go through the ContentResolver. */
    public void getPictureBitmap(final Context context, final String url, final PictureBitmapListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String error = "no picture at " + url;
                try (InputStream in = url.startsWith("http") ? new URL(url).openStream()
                        : context.getContentResolver().openInputStream(Uri.parse(url))) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                final Bitmap result = bitmap;
                final String message = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) listener.onLoadSuccess(url, result);
                        else listener.onLoadFail(url, message);
                    }
                });
            }
        }).start();
    }
}
