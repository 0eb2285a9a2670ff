/*
 * Holds one ad's state between request and display: its type, a state code, the callback id for
 * the page bridge, the loaded ads and the view that shows them. The web view and context are held
 * through weak references, so a session does not keep them alive. Their getters return null once
 * the objects are collected, or if they were never set.
 */
package com.tencent.tbs.ad;

import android.content.Context;
import android.view.View;

import com.tencent.smtt.export.internal.interfaces.IX5WebView;
import com.tencent.tbs.ad.MTT.ComAdsData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AdSession {
    /**
     * State codes that AdManager also compares with AdRequest.getState. AdManager moves a session
     * from LOADING to LOADED or FAILED, and then to SHOWN and CLOSED.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_LOADED = 2;
    public static int STATE_LOADING = 1;
    public static int STATE_SHOWN = 4;
    public static int STATE_CLOSED = 5;
    public static int STATE_FAILED = 3;
    /**
     * Incremented before use, so the first session id is 2 and ids stay positive, leaving -1 free
     * as AdManager's none value.
     */
    private static int idCounter = 1;
    private String callbackId = null;
    private ArrayList<ComAdsData> ads = null;
    private boolean ready = false;
    private View view = null;
    private View parentView = null;
    private int state;

    private WeakReference<IX5WebView> webView = null;
    private WeakReference<Context> context = null;
    private int adType;
    /**
     * Assigned at construction from nextSessionId, which is synchronized so sessions created on
     * different threads get distinct ids.
     */
    private int sessionId = nextSessionId();

    public AdSession(String str, int adType) {
        this.adType = adType;
        this.state = STATE_IDLE;
    }

    public IX5WebView getWebView() {
        return this.webView == null ? null : this.webView.get();
    }

    public AdSession setContext(Context context) {
        this.context = new WeakReference<>(context);
        return this;
    }

    public String getCallbackId() {
        return this.callbackId;
    }

    public void setAds(ArrayList<ComAdsData> arrayList) {
        this.ads = arrayList;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setReady(boolean z) {
        this.ready = z;
    }

    public AdSession setWebView(IX5WebView iX5WebView) {
        this.webView = new WeakReference<>(iX5WebView);
        return this;
    }

    public void setCallbackId(String str) {
        this.callbackId = str;
    }

    public Context getContext() {
        return this.context == null ? null : this.context.get();
    }

    public int getAdType() {
        return this.adType;
    }

    public void setState(int i) {
        this.state = i;
    }

    public void setParentView(View view) {
        this.parentView = view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return this.view;
    }

    /**
     * True only in STATE_SHOWN; a loaded or closed session does not count as shown.
     */
    public boolean isShown() {
        return this.state == STATE_SHOWN;
    }

    private static synchronized int nextSessionId() {
        idCounter++;
        return idCounter;
    }

    public int getSessionId() {
        return this.sessionId;
    }
}
