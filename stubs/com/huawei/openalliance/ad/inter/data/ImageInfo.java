// Stand-in for the Huawei ads SDK's ImageInfo: one picture of a native ad.
package com.huawei.openalliance.ad.inter.data;

import java.io.Serializable;

public class ImageInfo implements Serializable {
    private final String url;
    private final int width;
    private final int height;

    public ImageInfo(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() { return url; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
