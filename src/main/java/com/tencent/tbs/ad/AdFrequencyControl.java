/*
 * Decides whether an ad may be shown for a page URL and records shows, using three domain lists
 * from TbsDomainListDataProvider. Hosts on the first list may show at most once per UTC day,
 * tracked in a JSON object that maps each host to the day number of its last show. Hosts on the
 * second list get one screen ad per web view, tracked by a flag on the IX5WebView. Other URLs pass
 * only if they match a third list by host and optional path prefix. The JSON cache is loaded
 * lazily from an encrypted file on a scheduled executor and written back the same way after
 * recordShow changes it.
 */
package com.tencent.tbs.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.UrlUtils;
import com.tencent.smtt.export.internal.interfaces.IX5WebView;
import com.tencent.tbs.common.baseinfo.NioFileUtils;
import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;
import com.tencent.tbs.common.baseinfo.TbsDomainListDataProvider;
import com.tencent.tbs.common.utils.AES256Utils;
import com.tencent.tbs.common.utils.DomainMatcher;
import com.tencent.tbs.common.utils.TbsFileUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AdFrequencyControl {
    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built object.
     */
    private static volatile AdFrequencyControl instance = null;
    /**
     * Maps each host to the day number of its last show (epoch milliseconds divided by 86400000);
     * null until loadJson or recordShow creates it.
     */
    private JSONObject jsonCache = null;
    /**
     * True while a save is scheduled but has not started yet; lets scheduleSave merge several
     * changes into one write.
     */
    private boolean dirty = false;
    /**
     * 0 means not loaded, 1 means a load is scheduled, and 2 means loadJson has finished and
     * jsonCache is set.
     */
    private int loadState = 0;

    private AdFrequencyControl() {
    }

    public static AdFrequencyControl getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdFrequencyControl();
                }
            }
        }
        return instance;
    }

    /**
     * The checks run in this order, so a host on both the first and second list is governed only
     * by the daily limit. A URL with no host gives false.
     */
    public boolean shouldShow(final Context context, String str, IX5WebView iX5WebView) {
        String host = UrlUtils.getHost(str);
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        if (isInPrimaryDomainList(context, host)) {
            return isDueForShow(context, host);
        }
        if (isInSecondaryDomainList(context, host)) {
            return isScreenAdAllowed(context, iX5WebView);
        }
        return matchesDomainList(str, 347);
    }

    /**
     * The URL is parsed with java.net.URL, so a malformed or empty URL, an empty host, or a
     * missing or empty list all give false. Entries with no slash after their first character are
     * added as plain domains.
     */
    public boolean matchesDomainList(String str, final int domainListId) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        String str2;
        String str3;
        try {
            URL url = new URL(str);
            str2 = url.getHost();
            str3 = url.getPath();
        } catch (Exception e) {
            return false;
        }
        if (TextUtils.isEmpty(str2)) {
            return false;
        }
        ArrayList<String> domainList = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(domainListId);
        DomainMatcher urlMatcher = new DomainMatcher();
        if (domainList == null || domainList.size() <= 0) {
            return false;
        }
        Iterator<String> it = domainList.iterator();
        while (it.hasNext()) {
            String str4 = it.next();
            // entries of the form "host/path" only match when the url path starts with that path
            if (str4.indexOf('/') > 0) {
                String substring = str4.substring(0, str4.indexOf('/'));
                // Worked example: entry "a.b/news" splits into host "a.b" and prefix "/news". A
                // URL path "/news/today" matches, so "a.b" is added; "/sports" or an empty path
                // skips the entry. An entry starting with '/' has indexOf 0 and is added whole by
                // the else branch.
                str4 = str4.substring(str4.indexOf('/'));
                if (!TextUtils.isEmpty(str3) && str3.startsWith(str4)) {
                    urlMatcher.addDomain(substring);
                }
            } else {
                urlMatcher.addDomain(str4);
            }
        }
        return urlMatcher.isContainsDomain(str2);
    }

    /**
     * The DomainMatcher is rebuilt on each call, so list updates from the provider take effect on
     * the next check.
     */
    private boolean isInPrimaryDomainList(Context context, String str) {
        ArrayList<String> domainList = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(344);
        if (domainList != null && domainList.size() > 0) {
            DomainMatcher urlMatcher = new DomainMatcher();
            urlMatcher.addDomainList(domainList);
            return urlMatcher.isContainsDomain(str);
        }
        return false;
    }

    private boolean isInSecondaryDomainList(Context context, String str) {
        ArrayList<String> domainList = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(346);
        if (domainList != null && domainList.size() > 0) {
            DomainMatcher urlMatcher = new DomainMatcher();
            urlMatcher.addDomainList(domainList);
            return urlMatcher.isContainsDomain(str);
        }
        return false;
    }

    /**
     * A null web view counts as not allowed. The flag is set by recordShow for second-list hosts.
     */
    private boolean isScreenAdAllowed(Context context, IX5WebView iX5WebView) {
        return iX5WebView != null && !iX5WebView.hasShownScreenAd();
    }

    /**
     * The state check stops repeated calls, made during the 100 ms delay or the load itself, from
     * scheduling a second load.
     */
    private void scheduleLoad(final Context context) {
        if (this.loadState == 0) {
            this.loadState = 1;
            BrowserExecutorSupplier.getInstance().getScheduledExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    AdFrequencyControl.this.loadJson(context);
                }
            }, 100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Does nothing before the cache exists or while a save is pending. The pending save reads
     * jsonCache when it runs, so it writes the latest contents.
     */
    private void scheduleSave(final Context context) {
        if (!this.dirty && this.jsonCache != null) {
            this.dirty = true;
            BrowserExecutorSupplier.getInstance().getScheduledExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    AdFrequencyControl.this.saveJson(context);
                }
            }, 100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Every path leaves jsonCache non-null and loadState at 2. A file of two bytes or fewer is
     * treated as empty.
     */
    private void loadJson(Context context) {
        String str = "TbsAdFrequencyControl";
        byte[] readWithMappedByteBuffer = NioFileUtils.getInstance().readWithMappedByteBuffer(TbsFileUtils.getTbsAdDataJsonFile(context), 2);
        if (readWithMappedByteBuffer == null || readWithMappedByteBuffer.length <= 2) {
            this.jsonCache = new JSONObject();
            this.loadState = 2;
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        byte[] bArr = readWithMappedByteBuffer;
        // bArr starts as the raw file bytes, so if decrypt throws, those bytes are parsed as they
        // are.
        try {
            bArr = AES256Utils.decrypt(readWithMappedByteBuffer, AES256Utils.generateKey());
        } catch (Exception e) {
            LogUtils.d(str, Log.getStackTraceString(e));
        }
        if (bArr != null && bArr.length > 2) {
            LogUtils.d(str, "loadJsonObject bytes =" + bArr.length + ", decrypt time = " + (System.currentTimeMillis() - currentTimeMillis));
            this.loadState = 2;
            try {
                this.jsonCache = new JSONObject(new String(bArr));
            } catch (Exception e2) {
                LogUtils.d(str, Log.getStackTraceString(e2));
                this.jsonCache = new JSONObject();
            } catch (OutOfMemoryError e22) {
                LogUtils.d(str, Log.getStackTraceString(e22));
                this.jsonCache = new JSONObject();
            }
        } else {
            // Reached when decryption returned null or two bytes or fewer; the file is deleted, so
            // the next load starts from an empty cache.
            this.jsonCache = new JSONObject();
            this.loadState = 2;
            LogUtils.d(str, "key is error. delete file : " + TbsFileUtils.getTbsAdDataJsonFile(context).getName());
            TbsFileUtils.getTbsAdDataJsonFile(context).delete();
        }
    }

    /**
     * dirty is cleared before encrypting, so a recordShow that runs during the write schedules a
     * fresh save. If encryption fails nothing is written and the file keeps its previous contents.
     */
    private synchronized void saveJson(Context context) {
        String str = "TbsAdFrequencyControl";
        String jSONObject = this.jsonCache.toString();
        byte[] bArr = null;
        this.dirty = false;
        try {
            bArr = AES256Utils.encrypt(jSONObject.getBytes(), AES256Utils.generateKey());
        } catch (Exception e) {
            LogUtils.d(str, Log.getStackTraceString(e));
        }
        if (bArr != null) {
            NioFileUtils.getInstance().writeWithMappedByteBuffer(TbsFileUtils.getTbsAdDataJsonFile(context), bArr, 2);
        }
    }

    /**
     * Returns false until the cache is loaded, so checks made right after start-up refuse the ad
     * while the load runs. A host with no entry has never been recorded and may show.
     */
    private boolean isDueForShow(Context context, String str) {
        if (this.jsonCache == null) {
            scheduleLoad(context);
            return false;
        }
        long optLong = this.jsonCache.optLong(str, -1);
        if (optLong == -1) {
            return true;
        }
        // at least one day since the last show, and more than an hour into the current day
        Date date = new Date();
        // Worked example: the last show is stored as day 100. On day 100 the difference is 0,
        // giving false. On day 101 at 00:30 UTC, time2 is 1800000, not above 3600000, so the
        // answer is still false; at 02:00 UTC it is true. Days turn over at UTC midnight because
        // getTime counts milliseconds since the epoch.
        long time = date.getTime() / 86400000;
        long time2 = date.getTime() % 86400000;
        return time - optLong >= 1 && time2 > 3600000;
    }

    /**
     * Synchronized with saveJson so the JSON object is not changed while it is serialized. A
     * first-list host stores today's day number. Otherwise a second-list host marks the web view,
     * which makes isScreenAdAllowed refuse later ads in it.
     */
    public synchronized void recordShow(Context context, IX5WebView iX5WebView, String str) {
        String host = UrlUtils.getHost(str);
        if (!TextUtils.isEmpty(host) && isInPrimaryDomainList(context, host)) {
            if (this.jsonCache == null) {
                // Creating the cache here means isDueForShow will not schedule a load afterwards,
                // since it only loads while the cache is null.
                this.jsonCache = new JSONObject();
            }
            try {
                this.jsonCache.put(host, new Date().getTime() / 86400000);
                scheduleSave(context);
            } catch (JSONException e) {
            }
        } else if (iX5WebView != null && isInSecondaryDomainList(context, host)) {
            iX5WebView.setHasShownScreenAd(true);
        }
    }
}
