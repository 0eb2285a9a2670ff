/*
 * Builds the overlay from the first ad of a loaded list and adds itself to the given parent on
 * show. Showing fires the ad's show tracking urls and tells AdManager the session's ad is shown.
 * The close button removes the view and reports it closed, while a click elsewhere removes it,
 * fires the click tracking urls and hands the click url to AdManager.
 */
package com.tencent.tbs.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.tbs.ad.MTT.ComAdsData;

import java.util.ArrayList;

/**
 * The type-1 screen ad: the first ad's text on a solid background, laid over the web view's
 * parent, with a close button. A click anywhere else on it opens the ad.
 */
public class AdContainerView extends AdRenderView {
    private int sessionId;
    private ComAdsData ad;
    private View parent;

    public AdContainerView(Context context, final int sessionId, ArrayList<ComAdsData> ads, View parent) {
        super(context);
        this.sessionId = sessionId;
        // Only the first ad is used; an empty list throws IndexOutOfBoundsException here.
        this.ad = ads.get(0);
        this.parent = parent;
        setBackgroundColor(0xFF1A237E);
        TextView textView = new TextView(context);
        textView.setText(this.ad.adInfo.text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(24);
        textView.setGravity(Gravity.CENTER);
        // The text fills the whole frame, so children added later sit on top of it.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Button closeButton = new Button(context);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                release();
                AdManager.getInstance().onAdClosed(sessionId);
            }
        });
        // Added after the text so it is drawn above it, pinned to the top end corner.
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // The button consumes its own clicks, so this listener only receives clicks outside the
        // close button.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view leaves its parent before the click is passed on, so a second click
                // cannot reach it.
                release();
                AdStatReporter.sendTrackingRequests(AdContainerView.this.ad.clickTrackingUrls);
                AdManager.getInstance().handleClick(sessionId, AdContainerView.this.ad.adInfo.clickUrl);
            }
        });
    }

    public void show() {
        ((ViewGroup) this.parent).addView(this);
        AdStatReporter.sendTrackingRequests(this.ad.showTrackingUrls);
        AdManager.getInstance().onAdShown(this.sessionId);
    }
}
