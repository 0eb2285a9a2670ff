package com.tencent.smtt.webkit;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.tencent.smtt.export.internal.interfaces.IX5WebView;

/**
 * Stand-in for the host browser core's web view: an android.webkit.WebView. A javascript: URL
 * runs in the page and leaves the page's URL as it is; like a web view, it refuses a call from
 * another thread than its own.
 */
public class HostWebView extends WebView implements IX5WebView {
    private Looper looper = Looper.myLooper();
    private String pageUrl = null;
    private boolean shownScreenAd = false;

    public HostWebView(Context context) {
        super(context);
    }

    @Override
    public String getUrl() {
        return this.pageUrl;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void loadUrl(String url) {
        if (Looper.myLooper() != this.looper) {
            throw new IllegalStateException("A web view method was called on thread " + Thread.currentThread().getName());
        }
        if (!url.startsWith("javascript:")) {
            this.pageUrl = url;
        }
        super.loadUrl(url);
    }

    @Override
    public boolean hasShownScreenAd() {
        return this.shownScreenAd;
    }

    @Override
    public void setHasShownScreenAd(boolean shown) {
        this.shownScreenAd = shown;
    }
}
