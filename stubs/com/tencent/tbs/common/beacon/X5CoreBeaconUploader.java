package com.tencent.tbs.common.beacon;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the analytics uploader: each event, with its params and whether it is real-time,
 * is written to the log under the tag "X5CoreBeaconUploader" instead of being sent.
 */
public class X5CoreBeaconUploader {
    private static final X5CoreBeaconUploader instance = new X5CoreBeaconUploader();

    public static X5CoreBeaconUploader getInstance(Context context) {
        return instance;
    }

    public void upLoadToBeacon(String event, Map<String, String> params, boolean realTime) {
        Log.i("X5CoreBeaconUploader", event + " " + new TreeMap<>(params) + " realTime=" + realTime);
    }
}
