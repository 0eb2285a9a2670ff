/*
 * Reports ad events to the beacon uploader under the event name "MTT_TBS_NATIVE_AD" and fires
 * tracking URLs as network tasks. The event type codes are 1 for request, 2 for loaded, 3 for
 * error, 4 for shown and 5 for clicked.
 */
package com.tencent.tbs.ad;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mtt.base.task.NetworkTask;
import com.tencent.tbs.common.baseinfo.GUIDFactory;
import com.tencent.tbs.common.beacon.X5CoreBeaconUploader;
import com.tencent.tbs.common.settings.PublicSettingManager;
import com.tencent.tbs.common.utils.QBUrlUtils;
import com.tencent.tbs.common.utils.TbsInfoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdStatReporter {
    /**
     * Read once when the class is initialized; the value 1, also the default, makes report ask for
     * real-time upload.
     */
    public static int realTimeUploadSwitch = PublicSettingManager.getInstance().getCloudSwitch("UPLOAD_REAL_TIME_SWITCH", 1);

    public static void reportRequest(Context context, String str) {
        report(context, 1, str, 0, null);
    }

    public static void reportLoaded(Context context, String str) {
        report(context, 2, str, 0, null);
    }

    public static void reportError(Context context, String url, int errorCode, String message) {
        report(context, 3, url, errorCode, message);
    }

    public static void reportShown(Context context, String str) {
        report(context, 4, str, 0, null);
    }

    public static void reportClicked(Context context, String str) {
        report(context, 5, str, 0, null);
    }

    /**
     * errorno is added only for a non-zero code and extra only when it is non-null, so the plain
     * events carry just type and url.
     */
    public static void report(Context context, int type, String url, int errorCode, String extra) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("type", String.valueOf(type));
        hashMap.put("url", url);
        if (errorCode != 0) {
            hashMap.put("errorno", String.valueOf(errorCode));
        }
        if (extra != null) {
            hashMap.put("extra", extra);
        }
        X5CoreBeaconUploader.getInstance(context).upLoadToBeacon("MTT_TBS_NATIVE_AD", hashMap, realTimeUploadSwitch == 1);
    }

    /**
     * The GUID and QUA2 headers are added only when QBUrlUtils.isQQDomain accepts the URL. An
     * exception while adding them is swallowed, and the request is still started. Empty URLs are
     * skipped.
     */
    public static void sendTrackingRequest(String str) {
        if (!TextUtils.isEmpty(str)) {
            NetworkTask networkTask = new NetworkTask(str);
            try {
                if (QBUrlUtils.isQQDomain(str, false)) {
                    String strGuid = GUIDFactory.getInstance().getStrGuid();
                    String qua2 = TbsInfoUtils.getQUA2();
                    networkTask.addHeader("Q-GUID", strGuid);
                    networkTask.addHeader("Q-UA2", qua2);
                }
            } catch (Exception e) {
            }
            networkTask.start();
        }
    }

    /**
     * A null list is ignored. Each URL goes through sendTrackingRequest in order, so empty entries
     * are skipped one by one.
     */
    public static void sendTrackingRequests(ArrayList<String> arrayList) {
        if (arrayList != null) {
            Iterator<String> it = arrayList.iterator();
            while (it.hasNext()) {
                sendTrackingRequest(it.next());
            }
        }
    }
}
