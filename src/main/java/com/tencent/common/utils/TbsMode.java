/*
 * One process-wide flag, volatile so a value set on the starting thread is seen by readers on any
 * other thread.
 */
package com.tencent.common.utils;

/**
 * Whether the core runs inside the browser app itself rather than in another app. The host sets
 * it when it starts the core.
 */
public class TbsMode {
    private static volatile boolean isQB = false;

    public static boolean TBSISQB() {
        return isQB;
    }

    public static void setTBSISQB(boolean isQB) {
        TbsMode.isQB = isQB;
    }
}
