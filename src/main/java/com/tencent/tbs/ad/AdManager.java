/*
 * Tracks ad requests and the sessions that display them, keyed by the same session id in two
 * SparseArrays. preloadAd or requestAd creates an AdRequest and AdSession through createRequest.
 * The request's callback marks the session loaded and hands the ads to onAdsReady on the main
 * thread, which shows a full-size AdContainerView for type 1 once requestAd has bound the session
 * to a web view. Show, close and click events update the session state, notify the page through a
 * JavaScript bridge callback, feed AdFrequencyControl and report statistics through
 * AdStatReporter.
 */
package com.tencent.tbs.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.common.utils.TbsMode;
import com.tencent.common.utils.UrlUtils;
import com.tencent.smtt.export.internal.interfaces.IX5WebView;
import com.tencent.tbs.ad.MTT.ComAdsData;
import com.tencent.tbs.common.lbs.LbsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built object.
     */
    private static volatile AdManager instance = null;
    /**
     * Sessions by session id. The same id keys the matching request in requests, so removing one
     * entry usually needs the other removed too.
     */
    private SparseArray<AdSession> sessions = new SparseArray<>();
    private SparseArray<AdRequest> requests = new SparseArray<>();
    /**
     * URL key to the wall-clock time in milliseconds of its last show, written by onAdShown.
     */
    private Map<String, Long> lastShownTimes = new HashMap<>();
    /**
     * Last location delivered to refreshLocation's callback; both coordinates stay 0.0 until the
     * first fix arrives.
     */
    private double longitude = 0.0;
    private double latitude = 0.0;
    /**
     * Time of the last location request, used to limit refreshLocation to one request per 600000
     * ms (ten minutes).
     */
    private long lastLocationTime = 0;

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    private String buildUrlKey(String str) {
        return "http://" + UrlUtils.getHost(str) + "/" + UrlUtils.getPath(str);
    }

    /**
     * Only type 1 is limited: it is refused when the web view already has a type 1 session that is
     * shown or has been bound by requestAd. Every other type is allowed.
     */
    public boolean canRequestAd(int adType, IX5WebView iX5WebView, String url, boolean preloadedOnly) {
        if (adType == 1) {
            for (int i = 0; i < this.sessions.size(); i++) {
                AdSession adSession = this.sessions.valueAt(i);
                if ((adType == -1 || adType == adSession.getAdType()) && adSession.getWebView() == iX5WebView
                        && (adSession.isShown() || adSession.isReady())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the first request that is not expired and has the same type and URL key, or null for
     * an empty key.
     */
    private AdRequest findRequest(int adType, String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        for (int i = 0; i < this.requests.size(); i++) {
            AdRequest adRequest = (AdRequest) this.requests.valueAt(i);
            if (!adRequest.isExpired() && adType == adRequest.getAdType() && str.equals(adRequest.getUrl())) {
                return adRequest;
            }
        }
        return null;
    }

    /**
     * A loading or loaded request is reused. A matching request in any other state is dropped with
     * its session so that a new one can be made, and -1 is returned.
     */
    private int findReusableId(int adType, String str) {
        AdRequest findRequest = findRequest(adType, str);
        if (findRequest != null) {
            if (findRequest.getState() == AdSession.STATE_LOADING) {
                return findRequest.getId();
            }
            if (findRequest.isLoaded()) {
                return findRequest.getId();
            }
            this.requests.remove(findRequest.getId());
            this.sessions.remove(findRequest.getId());
        }
        return -1;
    }

    /**
     * Only sessions in STATE_SHOWN count, and adType -1 matches any type. Web views are compared
     * by identity.
     */
    private int findSessionId(int adType, IX5WebView iX5WebView) {
        for (int i = 0; i < this.sessions.size(); i++) {
            AdSession adSession = this.sessions.valueAt(i);
            if ((adType == -1 || adType == adSession.getAdType()) && adSession.getWebView() == iX5WebView && adSession.isShown()) {
                return this.sessions.keyAt(i);
            }
        }
        return -1;
    }

    /**
     * Refreshes the location first, which may start a background lookup. The request and session
     * share the session id, and the session starts in STATE_LOADING.
     */
    private AdRequest createRequest(Context context, int adType, String str) {
        refreshLocation();
        AdSession adSession = new AdSession(str, adType);
        AdRequest adRequest = new AdRequest(context, str, adType, adSession.getSessionId());
        this.sessions.put(adSession.getSessionId(), adSession);
        this.requests.put(adSession.getSessionId(), adRequest);
        adSession.setState(AdSession.STATE_LOADING);
        adRequest.setCallback(new AdCallback() {
            @Override
            public void onLoaded(final int i, final ArrayList<ComAdsData> arrayList) {
                // A result is accepted only when the list is non-empty and its first entry has
                // adInfo; otherwise the session stays in STATE_LOADING.
                if (arrayList != null && arrayList.size() != 0 && arrayList.get(0).adInfo != null) {
                    AdSession adSession = AdManager.this.sessions.get(i);
                    if (adSession != null) {
                        adSession.setState(AdSession.STATE_LOADED);
                        AdLoadRecorder.getInstance().onAdLoaded(arrayList.get(0).adInfo.adId);
                        // onAdsReady runs on the main thread, where the views are built.
                        BrowserExecutorSupplier.forMainThreadTasks().execute(new Runnable() {
                            @Override
                            public void run() {
                                AdManager.this.onAdsReady(i, arrayList);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailed(final int i, int i2, String str) {
                AdSession adSession = AdManager.this.sessions.get(i);
                if (adSession != null) {
                    adSession.setState(AdSession.STATE_FAILED);
                }
                // Both entries are removed on the main thread, so a later call with the same URL
                // key creates a fresh request.
                BrowserExecutorSupplier.forMainThreadTasks().execute(new Runnable() {
                    @Override
                    public void run() {
                        AdManager.this.sessions.remove(i);
                        AdManager.this.requests.remove(i);
                    }
                });
            }
        });
        return adRequest;
    }

    /**
     * Returns an existing id when a matching request is loading or loaded; otherwise it starts a
     * new load. Gives -1 for an empty URL. Session ids start at 2, so the > 0 test treats only -1
     * as none.
     */
    public int preloadAd(Context context, int adType, String str) {
        if (TextUtils.isEmpty(str)) {
            return -1;
        }
        String urlKey = buildUrlKey(str);
        int findReusableId = findReusableId(adType, urlKey);
        if (findReusableId > 0) {
            return findReusableId;
        }
        AdRequest adRequest = createRequest(context, adType, urlKey);
        adRequest.load(urlKey);
        return adRequest.getId();
    }

    /**
     * Return values: -1 when checkLimit is set and canRequestAd refuses; -2 when preloadedOnly is set
     * and no matching request exists; -3 when no session exists; -4 when preloadedOnly is set and the
     * ads are not loaded.
     * Otherwise it returns the session id. iX5WebView must not be null.
     */
    public int requestAd(Context context, int adType, IX5WebView iX5WebView, View parentView, String callbackId, boolean preloadedOnly, boolean checkLimit) {
        String buildUrlKey = buildUrlKey(iX5WebView.getUrl());
        // With checkLimit false, the per-web-view limit of canRequestAd is skipped.
        if (!checkLimit || canRequestAd(adType, iX5WebView, buildUrlKey, preloadedOnly)) {
            AdRequest adRequest = findRequest(adType, buildUrlKey);
            if (adRequest == null) {
                if (preloadedOnly) {
                    return -2;
                }
                adRequest = createRequest(context.getApplicationContext(), adType, buildUrlKey);
            }
            // onAdClosed removes only the session, so a request can outlive it; that case gives
            // -3.
            final AdSession adSession = this.sessions.get(adRequest.getId());
            if (adSession == null) {
                return -3;
            }
            if (preloadedOnly && (!adRequest.isLoaded() || adRequest.getAds() == null)) {
                return -4;
            }
            // setReady(true) is what lets onAdsReady display ads. A preloaded load that finishes
            // before this point is kept in requests but not shown.
            adRequest.setInUse(true);
            adSession.setReady(true);
            adSession.setContext(context);
            adSession.setWebView(iX5WebView);
            adSession.setParentView(parentView);
            adSession.setCallbackId(callbackId);
            // Ads that are already loaded are shown at once, on the calling thread.
            if (adRequest.isLoaded() && adRequest.getAds() != null) {
                onAdsReady(adRequest.getId(), adRequest.getAds());
                return adRequest.getId();
            } else if (adRequest.getState() == AdSession.STATE_LOADED || adRequest.getState() == AdSession.STATE_FAILED
                    || adRequest.getState() == AdSession.STATE_IDLE) {
                // Reached when the ads are not yet available. A request still in STATE_LOADING
                // skips this branch and keeps its original callback, which shows the ads through
                // onAdsReady once they arrive. A request in any listed state is loaded again with
                // a new callback.
                adRequest.load(buildUrlKey);
                adRequest.setCallback(new AdCallback() {
                    @Override
                    public void onLoaded(final int i, final ArrayList<ComAdsData> arrayList) {
                        if (arrayList != null && arrayList.size() != 0 && arrayList.get(0).adInfo != null) {
                            AdSession adSession = AdManager.this.sessions.get(i);
                            if (adSession != null) {
                                adSession.setState(AdSession.STATE_LOADED);
                                BrowserExecutorSupplier.forMainThreadTasks().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        AdManager.this.onAdsReady(i, arrayList);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailed(final int i, int i2, String str) {
                        AdSession adSession = AdManager.this.sessions.get(i);
                        if (adSession != null) {
                            adSession.setState(AdSession.STATE_FAILED);
                        }
                        BrowserExecutorSupplier.forMainThreadTasks().execute(new Runnable() {
                            @Override
                            public void run() {
                                AdManager.this.sessions.remove(i);
                                AdManager.this.requests.remove(i);
                            }
                        });
                    }
                });
            }
            return adRequest.getId();
        }
        return -1;
    }

    /**
     * Does nothing unless the list has ads, the session exists, requestAd has marked it ready, and
     * its weak web view and context references are still alive. The request entry is dropped once
     * the ads move to the session, so findRequest will not hand them out again. Only type 1 builds
     * a view; other types just keep the ads on the session.
     */
    private void onAdsReady(int sessionId, ArrayList<ComAdsData> arrayList) {
        if (arrayList != null && arrayList.size() != 0 && arrayList.get(0).adInfo != null) {
            AdSession adSession = this.sessions.get(sessionId);
            if (adSession != null) {
                if (adSession.isReady()) {
                    IX5WebView webView = adSession.getWebView();
                    Context context = adSession.getContext();
                    if (webView == null || context == null) {
                        return;
                    }
                    View view;
                    ViewGroup.LayoutParams layoutParams;
                    adSession.setAds(arrayList);
                    this.requests.remove(sessionId);
                    switch (adSession.getAdType()) {
                        case 1:
                            // The container fills the web view's parent.
                            view = (View) webView.getView().getParent();
                            AdContainerView adContainerView = new AdContainerView(context, sessionId, arrayList, view);
                            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            adContainerView.setLayoutParams(layoutParams);
                            adContainerView.show();
                            adSession.setView(adContainerView);
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Sends {"data":{key:value},"keep":true} to the page's tbs_bridge.callbackFromNative with the
     * session's callback id. It returns false without a web view or callback id, and handleClick
     * uses that to navigate at once.
     */
    private boolean notifyJs(AdSession adSession, String key, String value) {
        if (adSession == null || adSession.getWebView() == null || adSession.getCallbackId() == null) {
            return false;
        }
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(key, value);
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("data", jSONObject);
            jSONObject2.put("keep", true);
            String str3 = "javascript:tbs_bridge.callbackFromNative('" + escapeJsString(adSession.getCallbackId()) + "','" + escapeJsString(jSONObject2.toString()) + "');";
            adSession.getWebView().loadUrl(str3);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static String escapeJsString(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Draws only a type 1 session that is in STATE_SHOWN for this web view and whose view is
     * currently shown. The canvas is scaled first so the ad is drawn at the bitmap's scale.
     */
    public void drawAdToBitmap(Bitmap bitmap, float scaleX, float scaleY, IX5WebView iX5WebView) {
        int findSessionId = findSessionId(1, iX5WebView);
        if (findSessionId != -1) {
            AdSession adSession = this.sessions.get(findSessionId);
            if (adSession != null && adSession.getView() != null && adSession.getView().isShown()) {
                Canvas canvas = new Canvas(bitmap);
                canvas.scale(scaleX, scaleY);
                adSession.getView().draw(canvas);
            }
        }
    }

    public void onViewAttached(IX5WebView iX5WebView, int adType) {
    }

    /**
     * Each pass releases one shown session, and releaseSession removes it, so the loop ends once
     * findSessionId returns -1. Sessions not in STATE_SHOWN are left in place.
     */
    public void releaseViewSessions(int adType, IX5WebView iX5WebView) {
        while (true) {
            int findSessionId = findSessionId(adType, iX5WebView);
            if (findSessionId != -1) {
                releaseSession(findSessionId);
            } else {
                return;
            }
        }
    }

    /**
     * Negative ids, including the -1 sentinel, are ignored. A view that is an AdRenderView is
     * released before both entries are removed.
     */
    public void releaseSession(int sessionId) {
        if (sessionId >= 0) {
            AdSession adSession = this.sessions.get(sessionId);
            if (adSession != null) {
                View view = adSession.getView();
                if (view instanceof AdRenderView) {
                    ((AdRenderView) view).release();
                }
                this.sessions.remove(sessionId);
                this.requests.remove(sessionId);
            }
        }
    }

    /**
     * The frequency record uses the web view's current URL key, which recordShow reduces to its
     * host. That record is what puts AdFrequencyControl's daily limit or per-web-view screen limit
     * into effect.
     */
    public void onAdShown(int sessionId) {
        AdSession adSession = this.sessions.get(sessionId);
        if (adSession != null) {
            adSession.setState(AdSession.STATE_SHOWN);
            IX5WebView webView = adSession.getWebView();
            if (webView != null) {
                notifyJs(adSession, "event", "show");
                String buildUrlKey = buildUrlKey(webView.getUrl());
                AdFrequencyControl.getInstance().recordShow(adSession.getContext(), webView, buildUrlKey);
                this.lastShownTimes.put(buildUrlKey, System.currentTimeMillis());
                AdStatReporter.reportShown(adSession.getContext(), buildUrlKey);
            }
        }
    }

    /**
     * The page is notified before removal because notifyJs needs the session; the requests entry
     * is left as it is.
     */
    public void onAdClosed(int sessionId) {
        AdSession adSession = this.sessions.get(sessionId);
        if (adSession != null) {
            notifyJs(adSession, "event", "close");
            adSession.setState(AdSession.STATE_CLOSED);
            this.sessions.remove(sessionId);
        }
    }

    /**
     * Empty click URLs and unknown sessions are ignored. The session is set to STATE_CLOSED before
     * any navigation.
     */
    public void handleClick(int sessionId, String clickUrl) {
        if (!TextUtils.isEmpty(clickUrl)) {
            AdSession adSession = this.sessions.get(sessionId);
            if (adSession != null) {
                adSession.setState(AdSession.STATE_CLOSED);
                final IX5WebView webView = adSession.getWebView();
                if (webView != null) {
                    boolean notified = notifyJs(adSession, "event", "click");
                    AdStatReporter.reportClicked(adSession.getContext(), webView.getUrl());
                    if (clickUrl.startsWith("mttbrowser://")) {
                        if (TbsMode.TBSISQB()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setPackage(adSession.getContext().getPackageName());
                            intent.setData(Uri.parse(clickUrl));
                            try {
                                adSession.getContext().startActivity(intent);
                                return;
                            } catch (Exception e) {
                            }
                        }
                        clickUrl = clickUrl.substring("mttbrowser://".length());
                    }
                    final String url = clickUrl;
                    // Without a bridge callback the page has nothing to handle, so it navigates at
                    // once.
                    if (!notified) {
                        webView.loadUrl(url);
                    } else {
                        // give the page time to handle the click callback before navigating, on
                        // the main thread that the web view belongs to
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(url);
                            }
                        }, 200);
                    }
                }
            }
        }
    }

    /**
     * The timestamp is set before the lookup, so a failed or slow lookup still waits ten minutes
     * before the next one. The Bundle callback does nothing, and the last known coordinates stay
     * in place.
     */
    private void refreshLocation() {
        if (System.currentTimeMillis() - this.lastLocationTime >= 600000) {
            this.lastLocationTime = System.currentTimeMillis();
            LbsManager.getInstance().startGeolocationTask(null, new ValueCallback<Location>() {
                @Override
                public void onReceiveValue(Location location) {
                    AdManager.this.longitude = location.getLongitude();
                    AdManager.this.latitude = location.getLatitude();
                }
            }, new ValueCallback<Bundle>() {
                @Override
                public void onReceiveValue(Bundle bundle) {
                }
            }, false);
        }
    }
}
