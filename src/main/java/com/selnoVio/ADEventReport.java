/*
 * Batches ad events into a JSON body that carries fixed app and device fields, and mirrors it to a
 * file under the events directory. The body is uploaded as a Base64 form post on a background
 * thread, and the events and file are dropped once the reply contains errCode 200. While a request
 * is out, new events go to pendingPayload and a temp file. They are merged into payload before the
 * next send or the next event that arrives when no upload runs. The first event also resends any
 * files left in the directory by earlier instances. Both locks are always taken pendingPayload
 * first, then payload.
 */
package com.selnoVio;

import com.google.dmservice.Base64;
import com.google.extra.platform.Utils;
import com.libTJ.DataTJManagerNative;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADEventReport {
    /**
     * Built eagerly during class initialization, so the constructor's identity reads and directory
     * set-up happen then.
     */
    static ADEventReport INSTANCE = new ADEventReport();

    static public ADEventReport getInstance() {
        return INSTANCE;
    }

    static final String reportUrl = "https://data.report-service.example/v3/pushads";

    /**
     * Holds the events being collected or uploaded, plus the identity fields. It is the body of
     * each upload and is mirrored to eventFilePath.
     */
    final JSONObject payload = new JSONObject();
    /**
     * Takes events that arrive while an upload is in flight, so the body being sent stays
     * unchanged. It is mirrored to tempFilePath and merged into payload once no upload runs.
     */
    final JSONObject pendingPayload = new JSONObject();
    /**
     * uploading marks a request on the wire and uploadPending asks for one. Both change under the
     * two payload locks.
     */
    boolean uploading = false;
    /**
     * Set by the first addEvent, so leftover files are resent only once per instance.
     */
    boolean cachedEventsSent = false;
    boolean uploadPending = false;
    /**
     * The file is named after the construction time in milliseconds, so each instance writes its
     * own file. Files from earlier runs stay in eventsDir until they are sent.
     */
    String eventFilePath = "";
    String tempFilePath = "";
    String eventsDir = "";

    public ADEventReport() {
        try {
            payload.put("appid", Utils.get_appid());
            payload.put("pid", Utils.get_prjid());
            payload.put("lsn", Utils.get_lsn());
            payload.put("channel", Utils.getChannel());
            payload.put("imei", Utils.get_only_imei());
            payload.put("oaid", Utils.get_oaid());
            payload.put("ver", Utils.get_app_ver());

            pendingPayload.put("appid", Utils.get_appid());
            pendingPayload.put("pid", Utils.get_prjid());
            pendingPayload.put("lsn", Utils.get_lsn());
            pendingPayload.put("channel", Utils.getChannel());
            pendingPayload.put("imei", Utils.get_only_imei());
            pendingPayload.put("oaid", Utils.get_oaid());
            pendingPayload.put("ver", Utils.get_app_ver());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // mkdir creates only the last level, so the parent write path must already exist.
        eventsDir = Utils.get_wrt_path() + "events/";
        eventFilePath = eventsDir + System.currentTimeMillis();
        tempFilePath = eventFilePath + "temp";
        File file = new File(eventsDir);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * Posts every file in eventsDir, temp files included, each unchanged and on its own thread
     * without merging. A file is deleted only when its reply contains errCode 200; otherwise it
     * stays for a later instance to try.
     */
    void sendCachedEvents() {
        File dir = new File(eventsDir);
        if (dir.exists()) {
            String[] filelist = dir.list();  //读取目录下文件名
            if (filelist != null && filelist.length > 0) {
                for (String name : filelist) {
                    final String filePath = eventsDir + name;
                    // readFile returns null for a missing or unreadable file, and that file is
                    // skipped.
                    String eventsStr = readFile(filePath);
                    if (eventsStr != null) {
                        String url = getReportUrl();
                        final String onlineData = Base64.encode(eventsStr.getBytes());
                        postReportAsync(url, onlineData, new NetResponseCallback() {
                            @Override
                            public void onResult(String ret) {
                                // postForm returns an empty string on failure, and the length
                                // check treats that as not delivered.
                                if (ret.length() > 0 && ret.contains("\"errCode\":\"200\"")) {
                                    deleteFile(filePath);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    public class ADEvent {

        String eventName = "";
        String adSid = "";
        String adPos = "";
        String adType = "";
        String openType = "";
        String param = "";
        /**
         * Captured when the event object is built, not when it is sent, as milliseconds since the
         * epoch.
         */
        String timeStamp = "" + System.currentTimeMillis();

        ADEvent(String evtName, String adSid, String adPos, String adType, String openType, String param) {
            this.eventName = evtName;
            this.adSid = adSid;
            this.adPos = adPos;
            this.adType = adType;
            this.openType = openType;
            this.param = param;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("event_name", this.eventName);
                json.put("ad_sid", this.adSid);
                json.put("ad_pos", this.adPos);
                json.put("ad_type", this.adType);
                json.put("open_type", this.openType);
                json.put("param", this.param);
                json.put("timeStamp", this.timeStamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        public String toJsonString() {
            return toJson().toString();
        }
    }

    public void addEvent(ADEvent evt) {
        if (!cachedEventsSent) {
            cachedEventsSent = true;
            sendCachedEvents();
        }
        try {
            JSONObject usePayload = payload;
            JSONArray events;
            // Locks are taken pendingPayload first, then payload, here, in uploadEvents and in its
            // reply handler. Keeping that order stops two threads from each holding one lock while
            // waiting for the other.
            synchronized (pendingPayload) {
                synchronized (payload) {
                    if (uploading) {
                        // 如果正在上传，就先写到pending里，等收到回复后再合并到payload，避免数据被覆盖
                        usePayload = pendingPayload;
                    } else if (pendingPayload.has("events") && pendingPayload.getJSONArray("events").length() > 0) {
                        // 没在上传，pending有数据的话要合并进payload
                        events = pendingPayload.getJSONArray("events");
                        if (!payload.has("events")) {
                            payload.put("events", new JSONArray());
                        }
                        JSONArray movedEvents = payload.getJSONArray("events");
                        for (int j = 0; j < events.length(); j++) {
                            movedEvents.put(events.getJSONObject(j));
                        }
                        pendingPayload.remove("events");
                        deleteFile(tempFilePath);
                    }
                    if (!usePayload.has("events")) {
                        usePayload.put("events", new JSONArray());
                    }
                    // A null event performs only the merge and the file write.
                    if (evt != null) {
                        events = usePayload.getJSONArray("events");
                        events.put(evt.toJson());
                        // The count covers the array the event went into. With four reportSuccess
                        // events queued, a fifth makes 5 and asks for an upload, while a single
                        // show event asks at once.
                        if (!evt.eventName.contains("report") || events.length() >= 5) {
                            // 名称含report的事件攒够5条再上报，其它事件立即上报
                            uploadPending = true;
                        }
                    }
                    // The whole JSON object is rewritten each time, so after a restart the file
                    // holds the identity fields and all unsent events.
                    if (uploading) {
                        writeFile(pendingPayload.toString(), tempFilePath);
                    } else {
                        writeFile(payload.toString(), eventFilePath);
                    }
                }
            }
            // 如果还没在上传，则发送上传请求；如果正在上传中，等待完成后再发送
            if (!uploading) {
                uploadEvents();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface NetResponseCallback {
        void onResult(String response);
    }

    /**
     * Does nothing unless an upload was requested and none is in flight; the reply of the one in
     * flight calls this again. The flag is cleared before posting, so events that arrive during the
     * request set it again. The flags and both payloads change only under the locks addEvent
     * takes; while uploading is set nothing else changes payload, so it is read after them.
     */
    void uploadEvents() {
        synchronized (pendingPayload) {
            synchronized (payload) {
                if (!uploadPending || uploading) {
                    // 当前没有上传请求
                    return;
                }
                uploadPending = false;
                uploading = true;
                try {
                    // 数据写入payload
                    if (pendingPayload.has("events") && pendingPayload.getJSONArray("events").length() > 0) {
                        JSONArray events = pendingPayload.getJSONArray("events");
                        if (!payload.has("events")) {
                            payload.put("events", new JSONArray());
                        }
                        JSONArray movedEvents = payload.getJSONArray("events");
                        for (int j = 0; j < events.length(); j++) {
                            movedEvents.put(events.getJSONObject(j));
                        }
                        pendingPayload.remove("events");
                        deleteFile(tempFilePath);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        String url = getReportUrl();
        // The JSON is Base64-encoded and sent by postReportAsync as the value form field.
        final String encodedData = Base64.encode(payload.toString().getBytes());

        postReportAsync(url, encodedData, new NetResponseCallback() {
            @Override
            public void onResult(String ret) {
                synchronized (pendingPayload) {
                    synchronized (payload) {
                        uploading = false;
                        // On failure the events stay in payload and its file. They are resent only
                        // with the next upload that some event requests.
                        if (ret.length() > 0 && ret.contains("\"errCode\":\"200\"")) {
                            payload.remove("events");
                            deleteFile(eventFilePath);
                        }
                    }
                }
                // Because uploading is now false, this call sends anything that was requested
                // while the reply was outstanding.
                uploadEvents();
            }
        });
    }

    /**
     * Each call starts a new thread, and the callback runs on that thread, not the caller's.
     */
    private void postReportAsync(final String strUrl, final String data,
                                 final NetResponseCallback callback) {
        VigameLog.d("WBTJ", "netPostReport  strUrl = " + strUrl + "   data =  " + data);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String s_ret = postForm(strUrl, "value=" + data);
                VigameLog.d("WBTJ", "netPostReport  s_ret = " + s_ret);
                if (callback != null) {
                    callback.onResult(s_ret);
                }
            }
        });
        thread.start();
    }

    /**
     * 事件分为以下：
     * 0、接口返回日志 err为0时记为reportFail，否则为reportSuccess
     * 1、展示
     * 2、点击
     * -1、自有广告展示 selfShow
     * 其它事件不上报
     */
    public void reportADEvent(String subAppId, String adType, String openType, String pos,
                              int evtId, int err, String useReason) {

        String reportType = "";
        // evtId 0 with err 3 gives reportSuccess, while evtId 5 returns without reporting
        // anything.
        if (evtId == 0) {
            reportType = err == 0 ? "reportFail" : "reportSuccess";
        } else if (evtId == 1) {
            reportType = "show";
        } else if (evtId == 2) {
            reportType = "clicked";
        } else if (evtId == -1) {
            // 自有广告展示事件
            reportType = "selfShow";
        } else {
            return;
        }

        reportADEvent(subAppId, adType, openType, pos, reportType, useReason);
    }

    public void reportADEvent(String subAppId, String adType, String openType, String pos,
                              String reportType, String useReason) {

        // The show, clicked and selfShow types also go to the native statistics calls. reportFail
        // and reportSuccess reach only the upload queue.
        if (reportType.equals("show")) {
            DataTJManagerNative.adShowTJ(subAppId, pos, adType, useReason);
        } else if (reportType.equals("clicked")) {
            DataTJManagerNative.adClickTJ(subAppId, pos, adType, useReason);
        } else if (reportType.equals("selfShow")) {
            DataTJManagerNative.adSelfShowTJ(subAppId, pos, adType, useReason);
        }

        // Banner events stop after the native statistics and never enter the uploaded queue. A
        // null openType throws here.
        if (openType.equals("banner")) {
            return;
        }

        addEvent(new ADEvent(reportType, subAppId, pos, adType, openType, useReason));
    }

    /**
     * Returns the body with each line followed by a newline. A non-200 status or any exception
     * gives an empty string. Connect and read timeouts are 10 seconds each.
     */
    private String postForm(String strUrl, String data) {
        StringBuilder responseBuilder = new StringBuilder();

        HttpURLConnection conn = null;
        try {
            URL url = new URL(strUrl);

            //打开和url之间的连接
            conn = (HttpURLConnection) url.openConnection();
            //设置请求的方式
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, which fits the ASCII prefix and
            // Base64 data.
            dos.writeBytes(data);
            dos.flush();
            dos.close();

            //获取响应的状态码
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {  //200代表连接成功
                //获得响应的流
                InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                String tmpStr;

                while ((tmpStr = br.readLine()) != null) {
                    responseBuilder.append(tmpStr).append("\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return responseBuilder.toString();
    }

    /**
     * The buffer is sized from available() and filled by one read, and the bytes decode with the
     * platform default charset.
     */
    private String readFile(String filePath) {
        try {
            File file = new File(filePath);

            if (file.exists()) {
                FileInputStream f = new FileInputStream(filePath);
                byte[] buffer = new byte[f.available()];
                f.read(buffer);
                f.close();
                return new String(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces any existing contents of the file; failures are only printed.
     */
    private void writeFile(String data, String filePath) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            fileOutputStream.write(data.getBytes());
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file is ignored.
     */
    private void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    String getReportUrl() {
        return reportUrl;
    }
}
