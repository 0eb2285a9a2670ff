/*
 * Plain holder filled by AdRequest's parser; the tracking lists start empty rather than null, so
 * readers can iterate them without checks.
 */
package com.tencent.tbs.ad.MTT;

import java.util.ArrayList;

/**
 * One ad of the ad server's reply.
 */
public class ComAdsData {
    public AdInfo adInfo = null;
    public ArrayList<String> showTrackingUrls = new ArrayList<>();
    public ArrayList<String> clickTrackingUrls = new ArrayList<>();

    public static class AdInfo {
        public String adId = null;
        public String text = null;
        public String clickUrl = null;
    }
}
