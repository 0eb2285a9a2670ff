/*
 * Instances are created lazily, one per source, and kept for the life of the process; getInstance
 * is synchronized because the instance map is a plain HashMap.
 */
package com.tencent.tbs.common.baseinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The domain lists, by id, as the cloud settings sync last gave them; one instance per request
 * source.
 */
public class TbsDomainListDataProvider {
    private static final Map<Integer, TbsDomainListDataProvider> instances = new HashMap<>();
    private Map<Integer, ArrayList<String>> domainLists = new ConcurrentHashMap<>();

    public static synchronized TbsDomainListDataProvider getInstance(int reqSrc) {
        if (!instances.containsKey(reqSrc)) {
            instances.put(reqSrc, new TbsDomainListDataProvider());
        }
        return instances.get(reqSrc);
    }

    public ArrayList<String> getDomainList(int id) {
        // Null for an id that was never set; callers get the stored list itself, not a copy.
        return this.domainLists.get(id);
    }

    /**
     * Called by the settings sync with the list it got for this id.
     */
    public void setDomainList(int id, ArrayList<String> domains) {
        // Stores a copy, so later changes to the caller's list do not show here; a null list
        // throws NullPointerException.
        this.domainLists.put(id, new ArrayList<>(domains));
    }
}
