package com.tencent.smtt.export.internal.interfaces;

import android.view.View;

/**
 * Stand-in for the host browser core's web view interface, with the members this module calls.
 */
public interface IX5WebView {
    String getUrl();

    View getView();

    void loadUrl(String url);

    boolean hasShownScreenAd();

    void setHasShownScreenAd(boolean shown);
}
