/*
 * Fetches one page's ad list: load marks the request loading, reports it, and runs fetch on the
 * shared pool. fetch builds a GET from the server address, page url, ad type and AdManager's
 * position, parses the JSON array reply into ComAdsData, then either stores the list and marks it
 * loaded or marks it failed, calling the callback either way on the pool thread. Fields written by
 * fetch and read elsewhere are volatile. A callback set after fetch has finished is never called,
 * so callers should also check getState or isLoaded.
 */
package com.tencent.tbs.ad;

import android.content.Context;

import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.tbs.ad.MTT.ComAdsData;
import com.tencent.tbs.common.settings.PublicSettingManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request for one page's ads. Its state uses AdSession's numbers: 0 idle, 1 loading, 2
 * loaded, 3 failed. The ad server's address is the cloud setting AD_SERVER_URL.
 */
public class AdRequest {
    public static final String AD_SERVER_URL = "AD_SERVER_URL";
    public static final int ERROR_NO_SERVER = -1;
    public static final int ERROR_NETWORK = -2;
    public static final int ERROR_BAD_REPLY = -3;
    /** A request that is not in use expires 30 minutes after it was made. */
    private static final long EXPIRE_TIME = 30 * 60 * 1000;
    private Context context;
    private String url;
    private int adType;
    private int id;
    /**
     * Set at construction, not when load is called, so time spent before loading still counts
     * toward expiry.
     */
    private long createTime = System.currentTimeMillis();
    private volatile int state = AdSession.STATE_IDLE;
    /**
     * While this is true the request never expires, however old it is.
     */
    private volatile boolean inUse = false;
    private volatile ArrayList<ComAdsData> ads = null;
    private volatile AdCallback callback = null;

    public AdRequest(Context context, String url, int adType, int id) {
        this.context = context;
        this.url = url;
        this.adType = adType;
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public String getUrl() {
        return this.url;
    }

    public int getAdType() {
        return this.adType;
    }

    public int getState() {
        return this.state;
    }

    public boolean isLoaded() {
        return this.state == AdSession.STATE_LOADED;
    }

    public boolean isExpired() {
        return !this.inUse && System.currentTimeMillis() - this.createTime > EXPIRE_TIME;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public ArrayList<ComAdsData> getAds() {
        return this.ads;
    }

    public void setCallback(AdCallback adCallback) {
        this.callback = adCallback;
    }

    /**
     * This url is the one sent to the server and reported; the constructor's url is used only by
     * getUrl and in error reports.
     */
    public void load(final String url) {
        // Set before handing off, so a caller reading the state right after load sees loading
        // rather than idle.
        this.state = AdSession.STATE_LOADING;
        AdStatReporter.reportRequest(this.context, url);
        BrowserExecutorSupplier.getInstance().getScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                fetch(url);
            }
        });
    }

    private void fetch(String url) {
        // Without a server address the request fails with ERROR_NO_SERVER and no network traffic.
        String server = PublicSettingManager.getInstance().getCloudString(AD_SERVER_URL, null);
        if (server == null) {
            fail(ERROR_NO_SERVER, "no ad server address");
            return;
        }
        String body;
        try {
            AdManager adManager = AdManager.getInstance();
            URL requestUrl = new URL(server + "?url=" + URLEncoder.encode(url, "UTF-8") + "&type=" + this.adType
                    + "&lng=" + adManager.getLongitude() + "&lat=" + adManager.getLatitude());
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            try {
                int code = connection.getResponseCode();
                if (code != 200) {
                    // A non-200 reply uses the HTTP code itself as the error code, so codes here
                    // can be positive, unlike the negative constants.
                    fail(code, "ad server answered " + code);
                    return;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the reply declares.
                body = out.toString("UTF-8");
            } finally {
                // Runs on every path, including the early return for a non-200 code.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Every exception here, including a malformed server address, maps to ERROR_NETWORK.
            fail(ERROR_NETWORK, String.valueOf(e));
            return;
        }
        // The list is built locally and published only after the whole reply parses, so a bad
        // reply never leaves a partial list in ads.
        ArrayList<ComAdsData> ads = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(body);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ComAdsData comAdsData = new ComAdsData();
                comAdsData.adInfo = new ComAdsData.AdInfo();
                // A missing adId, text or clickUrl fails the whole reply, while the show and click
                // arrays are optional.
                comAdsData.adInfo.adId = item.getString("adId");
                comAdsData.adInfo.text = item.getString("text");
                comAdsData.adInfo.clickUrl = item.getString("clickUrl");
                addAll(comAdsData.showTrackingUrls, item.optJSONArray("show"));
                addAll(comAdsData.clickTrackingUrls, item.optJSONArray("click"));
                ads.add(comAdsData);
            }
        } catch (Exception e) {
            fail(ERROR_BAD_REPLY, "bad reply: " + e.getMessage());
            return;
        }
        // ads is written before the volatile state, so a thread that sees STATE_LOADED also sees
        // the list.
        this.ads = ads;
        this.state = AdSession.STATE_LOADED;
        AdStatReporter.reportLoaded(this.context, url);
        // Read once into a local, so a callback cleared by another thread between the check and
        // the call cannot cause a null call.
        AdCallback adCallback = this.callback;
        if (adCallback != null) {
            adCallback.onLoaded(this.id, ads);
        }
    }

    private static void addAll(ArrayList<String> list, JSONArray urls) {
        // A missing array adds nothing; optString turns non-string entries into text, so a number
        // 5 becomes "5".
        for (int i = 0; urls != null && i < urls.length(); i++) {
            list.add(urls.optString(i));
        }
    }

    /**
     * Each failure path returns right after calling this, so it runs at most once per fetch; the
     * state is set first so the callback already sees failed.
     */
    private void fail(int code, String message) {
        this.state = AdSession.STATE_FAILED;
        AdStatReporter.reportError(this.context, this.url, code, message);
        AdCallback adCallback = this.callback;
        if (adCallback != null) {
            adCallback.onFailed(this.id, code, message);
        }
    }
}
