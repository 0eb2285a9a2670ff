/*
 * Builds an ampersand-joined key=value string describing the device and the host app. Values are
 * inserted as they are, without encoding, and PP is empty when no host context is set.
 */
package com.tencent.tbs.common.utils;

import android.content.Context;
import android.os.Build;

import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;

public class TbsInfoUtils {
    /**
     * The platform (Android release, device model) and the host app's package name.
     */
    public static String getQUA2() {
        Context context = TbsBaseModuleShell.getCallerContext();
        return "PL=ADR&PR=" + Build.VERSION.RELEASE + "&MO=" + Build.MODEL + "&PP=" + (context == null ? "" : context.getPackageName());
    }
}
