/*
 * One process-wide context slot, null until the host sets it; volatile so worker threads see the
 * value set at start.
 */
package com.tencent.tbs.common.baseinfo;

import android.content.Context;

/**
 * Holds the host app's context, which the host hands in when it starts the core.
 */
public class TbsBaseModuleShell {
    /**
     * Request source id passed to TbsDomainListDataProvider.getInstance to pick its instance.
     */
    public static final int REQ_SRC_TBS = 1;
    private static volatile Context callerContext = null;

    public static void setCallerContext(Context context) {
        callerContext = context;
    }

    public static Context getCallerContext() {
        return callerContext;
    }
}
