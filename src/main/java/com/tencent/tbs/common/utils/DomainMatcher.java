/*
 * Holds a set of lower-cased domains and tests a host against it by stripping leading labels one
 * at a time. The set is not synchronized.
 */
package com.tencent.tbs.common.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Matches a host that is an added domain or under one, case aside.
 */
public class DomainMatcher {
    private Set<String> domains = new HashSet<>();

    public void addDomain(String domain) {
        this.domains.add(domain.toLowerCase(Locale.ROOT));
    }

    public void addDomainList(List<String> list) {
        for (String domain : list) {
            addDomain(domain);
        }
    }

    public boolean isContainsDomain(String host) {
        if (host == null) {
            return false;
        }
        String domain = host.toLowerCase(Locale.ROOT);
        // Example: with "example.com" added, "News.Example.com" lowers to "news.example.com",
        // misses, becomes "example.com" and matches, while "badexample.com" drops to "com" and
        // fails.
        while (!this.domains.contains(domain)) {
            int dot = domain.indexOf('.');
            if (dot < 0) {
                return false;
            }
            domain = domain.substring(dot + 1);
        }
        return true;
    }
}
