/*
 * Keeps an in-memory count of loads per ad id and logs the running total; synchronized so
 * concurrent callbacks cannot lose increments. Counts are lost when the process ends.
 */
package com.tencent.tbs.ad;

import com.tencent.common.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how many times each ad id was loaded.
 */
public class AdLoadRecorder {
    private static final AdLoadRecorder instance = new AdLoadRecorder();
    private Map<String, Integer> loadCounts = new HashMap<>();

    public static AdLoadRecorder getInstance() {
        return instance;
    }

    public synchronized void onAdLoaded(String adId) {
        Integer count = this.loadCounts.get(adId);
        // The first load of an id stores 1 and the third stores 3; a null id is a valid HashMap
        // key.
        count = count == null ? 1 : count + 1;
        this.loadCounts.put(adId, count);
        LogUtils.d("AdLoadRecorder", "ad " + adId + " loaded " + count + " times");
    }
}
