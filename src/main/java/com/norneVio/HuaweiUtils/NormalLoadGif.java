/*
 * Downloads the raw bytes at a URL on a new thread and hands them to a listener through a Handler
 * bound to the thread that created the loader. getPicture stores the URL and listener in fields
 * and starts the shared runnable. The runnable fills picByte and posts message 1, which the
 * handler turns into onLoaded. The static byte2File writes a byte array to a file, creating its
 * folder first.
 */
package com.norneVio.HuaweiUtils;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

// 下载图片的原始字节，完成后在主线程回调
public class NormalLoadGif {
	public interface GifLoadListener{
		public void onLoaded(byte[] picture);
	}
	/**
	 * Holds the loader weakly, so a pending message does not keep it alive; if the loader has been
	 * collected, the bytes are dropped without a callback.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<NormalLoadGif> mLoader;
		public MyHandler(NormalLoadGif loader) {
			mLoader = new WeakReference<NormalLoadGif>(loader);
		}
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				NormalLoadGif loader = mLoader.get();
				if (loader != null){
					if(loader.picByte!=null&&loader.mLoadListener!=null){
						loader.mLoadListener.onLoaded(loader.picByte);
					}
				}
			}
		}
	};
	/**
	 * Handler() binds to the Looper of the constructing thread, so the loader must be created on a
	 * thread that has one, or construction throws.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	private String uri;
	private byte[] picByte;
	GifLoadListener mLoadListener;
	/**
	 * Returns at once; the result arrives later through the handler.
	 */
	public void getPicture(String uri,GifLoadListener mLoadListener){
		this.uri=uri;
		this.mLoadListener=mLoadListener;
		new Thread(runnable).start();
	}
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			// Only a 200 reply reaches the listener; any other status, or an IOException, ends
			// without any listener call.
			try {				
				//利用HttpURLConnection对象,我们可以从网络中获取网页数据.	   
				conn = (HttpURLConnection) new URL(uri).openConnection();
				
			    // 设置连接的请求方法
			    conn.setRequestMethod("GET"); 
			    // 设置读取超时时间
			    conn.setReadTimeout(10000);
			    // 判断请求是否成功
			    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			        // 获取返回的数据
			       InputStream is= conn.getInputStream();
			       // The body is copied in 1024-byte chunks until read returns -1; a 2500-byte
			       // body takes reads of 1024, 1024 and 452 bytes.
			       ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        int len;
			        //声明数组,存储数据
			        byte[] bt = new byte[1024];
			       
			        //使用循环来读取获得的数组
			        while ((len = is.read(bt)) != -1) {
			            //将读取好的数据编入baos
			        	baos.write(bt, 0, len);
			        }
			        // picByte is set before the message is sent, so the handler reads the finished
			        // array.
			        picByte=baos.toByteArray();
			        baos.close();
			        is.close();
			        Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
			    }
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Also releases the socket when the read fails partway.
				if (conn != null) {
					conn.disconnect();
				}
			}
	    }
	};
	/**
	 * Replaces any existing file. A null buf throws inside the try, after the file was opened, so
	 * an empty file is left and only a stack trace is printed. Closing bos first flushes its
	 * buffer into fos before fos itself is closed.
	 */
	public static   void byte2File(byte[] buf, String filePath,String fileName) {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;
        try {
            File dir = new File(filePath);
            if(!dir.exists()){//判断文件目录是否存在
                dir.mkdirs();
            }
            file = new File(filePath + File.separator + fileName);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(buf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
