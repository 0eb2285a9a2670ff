/*
 * Tests a url against one fixed domain through DomainMatcher; a url without a host never matches.
 */
package com.tencent.tbs.common.utils;

import android.net.Uri;

public class QBUrlUtils {
    /**
     * Whether the url's host is qq.com or under it; with httpsOnly, only an https url.
     */
    public static boolean isQQDomain(String url, boolean httpsOnly) {
        Uri uri = Uri.parse(url);
        if (httpsOnly && !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        DomainMatcher domainMatcher = new DomainMatcher();
        domainMatcher.addDomain("qq.com");
        return domainMatcher.isContainsDomain(uri.getHost());
    }
}
