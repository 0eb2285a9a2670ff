/*
 * Receives the outcome of one ad request, keyed by the request's id.
 */
package com.tencent.tbs.ad;

import com.tencent.tbs.ad.MTT.ComAdsData;

import java.util.ArrayList;

public interface AdCallback {
    void onLoaded(int id, ArrayList<ComAdsData> ads);

    void onFailed(int id, int errorCode, String message);
}
