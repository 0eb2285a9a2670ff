/*
 * Returns one id for the life of the process: the first call reads it from preferences or makes
 * and stores a new one. Synchronized so two concurrent first calls cannot produce different ids.
 */
package com.tencent.tbs.common.baseinfo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random 32-hex-digit id, made once and kept in the host context's preferences.
 */
public class GUIDFactory {
    private static final GUIDFactory instance = new GUIDFactory();
    private String guid = null;

    public static GUIDFactory getInstance() {
        return instance;
    }

    public synchronized String getStrGuid() {
        if (this.guid == null) {
            Context context = TbsBaseModuleShell.getCallerContext();
            // Without a host context nothing is read or stored, so the id lasts only for this
            // process and a later run gets a different one.
            SharedPreferences preferences = context == null ? null : context.getSharedPreferences("tbs_guid", Context.MODE_PRIVATE);
            this.guid = preferences == null ? null : preferences.getString("guid", null);
            if (this.guid == null) {
                // A UUID's text form minus its four dashes leaves 32 hex digits; apply saves it in
                // the background.
                this.guid = UUID.randomUUID().toString().replace("-", "");
                if (preferences != null) {
                    preferences.edit().putString("guid", this.guid).apply();
                }
            }
        }
        return this.guid;
    }
}
