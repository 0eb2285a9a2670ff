/*
 * Pulls the host and path out of a url through Uri.parse; a null or empty url counts as having
 * neither.
 */
package com.tencent.common.utils;

import android.net.Uri;
import android.text.TextUtils;

public class UrlUtils {
    public static String getHost(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
    }

    /**
     * The path without its leading '/', query or fragment; empty when there is none.
     */
    public static String getPath(String url) {
        String path = TextUtils.isEmpty(url) ? null : Uri.parse(url).getPath();
        if (path == null) {
            return "";
        }
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
