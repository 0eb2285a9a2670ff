package com.tencent.smtt.webkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.tencent.smtt.export.internal.interfaces.IX5WebView;

/**
 * Stand-in for the host browser core's web view: an android.webkit.WebView. A javascript: URL
 * runs in the page and leaves the page's URL as it is; a call from another thread is run on the
 * view's own thread.
 */
public class HostWebView extends WebView implements IX5WebView {
    private Handler handler = new Handler(Looper.myLooper());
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
    public void loadUrl(final String url) {
        if (Looper.myLooper() != this.handler.getLooper()) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
            return;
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
