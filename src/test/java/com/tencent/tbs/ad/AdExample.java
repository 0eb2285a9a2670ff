/*
 * Runs the whole ad flow end to end under Robolectric and prints each step instead of asserting.
 * It starts the host, checks AdFrequencyControl before and after its history loads, preloads and
 * requests a type-1 ad for a page, and waits for the ad view to appear over the web view. It then
 * clicks the ad and waits for the web view to leave the page. Its static helpers are shared with
 * AdFrequencyControlTest, so changing them affects both.
 */
package com.tencent.tbs.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.smtt.webkit.HostWebView;
import com.tencent.tbs.ad.server.AdServer;
import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;
import com.tencent.tbs.common.baseinfo.TbsDomainListDataProvider;
import com.tencent.tbs.common.settings.PublicSettingManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host, a browser core with a web view and its page script, under Robolectric:
 * mvn -B test -Dtest=AdExample. The tests use its host steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {
    /**
     * The fix given to the device as its last known position, so the values AdManager reports
     * later can be compared with these.
     */
    static final double LONGITUDE = 114.0579;
    static final double LATITUDE = 22.5431;
    /**
     * Null until startHost first runs; later calls reuse the server it started.
     */
    static String adServerUrl = null;

    /**
     * Starts the ad server stand-in once, on a free loopback port, points the module at it, hands
     * it the app's context, and gives the device a last known fix.
     */
    static void startHost() throws Exception {
        if (adServerUrl == null) {
            // Port 0 lets the system choose a free port, which is read back from the bound
            // address; the reply content comes from stubs/ads.json, relative to the working
            // directory.
            int port = AdServer.start(0, new File("stubs/ads.json")).getAddress().getPort();
            adServerUrl = "http://127.0.0.1:" + port + "/ads";
        }
        // Runs on every call, not only the first, so each test restores the address and context
        // before it starts.
        PublicSettingManager.getInstance().setCloudSetting(AdRequest.AD_SERVER_URL, adServerUrl);
        Context app = RuntimeEnvironment.getApplication();
        TbsBaseModuleShell.setCallerContext(app);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLongitude(LONGITUDE);
        fix.setLatitude(LATITUDE);
        // Only the network provider gets a fix, so a request with highAccuracy, which asks GPS,
        // would report "no fix".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    static void setDomainList(int id, String... domains) {
        // Copies the varargs into a mutable list; the provider then stores its own copy.
        TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).setDomainList(id, new ArrayList<>(Arrays.asList(domains)));
    }

    /** Opens an Activity whose content is a FrameLayout holding the web view, and loads the page. */
    static HostWebView openPage(String url, HostWebView webView) {
        // The frame becomes the web view's parent, which run later passes to requestAd as the
        // container, so an ad view added there becomes the frame's second child.
        FrameLayout frame = new FrameLayout(webView.getContext());
        frame.addView(webView);
        ((Activity) webView.getContext()).setContentView(frame);
        webView.loadUrl(url);
        return webView;
    }

    static Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the main looper, moving its clock 10 ms a step, until the condition holds, for five
     * seconds at most.
     */
    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass advances the main looper by 10 ms of clock time, checks the condition, then
        // sleeps 10 ms of real time so the pool threads can progress; on timeout it returns false
        // instead of failing.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        startHost();
        String page = "https://news.example.com/today/story.html";
        setDomainList(344, "example.com");
        Context app = RuntimeEnvironment.getApplication();
        // The subclass prints every javascript: url loaded into the page, showing what the page
        // script receives.
        final HostWebView webView = openPage(page, new HostWebView(newActivity()) {
            @Override
            public void loadUrl(String url) {
                if (url.startsWith("javascript:")) {
                    System.out.println("page script got: " + url);
                }
                super.loadUrl(url);
            }
        });
        final AdFrequencyControl control = AdFrequencyControl.getInstance();
        // Printed before the history has loaded; the next line waits until shouldShow reports
        // true.
        System.out.println("shouldShow before its history is read: " + control.shouldShow(app, page, webView));
        runUntil(() -> control.shouldShow(app, page, webView));
        System.out.println("shouldShow once read: " + control.shouldShow(app, page, webView));
        System.out.println("preloadAd: " + AdManager.getInstance().preloadAd(app, 1, page));
        final ViewGroup frame = (ViewGroup) webView.getParent();
        int id = AdManager.getInstance().requestAd(webView.getContext(), 1, webView, frame, "cb_ad_1", false, true);
        System.out.println("requestAd: " + id);
        // The frame holds only the web view until an ad view is added, so more than one child
        // means an ad was shown; after five seconds the example stops quietly.
        if (!runUntil(() -> frame.getChildCount() > 1)) {
            System.out.println("no ad was shown");
            return;
        }
        // Index 1 relies on the ad view being the only child added after the web view.
        AdContainerView adView = (AdContainerView) frame.getChildAt(1);
        System.out.println("ad laid over the page: " + ((TextView) adView.getChildAt(0)).getText());
        System.out.println("longitude " + AdManager.getInstance().getLongitude() + ", latitude " + AdManager.getInstance().getLatitude());
        System.out.println("shouldShow after the show: " + control.shouldShow(app, page, webView));
        // The click removes the ad view, fires its click tracking urls and hands the click url to
        // AdManager; the wait ends once the web view's url differs from the page.
        adView.performClick();
        runUntil(() -> !page.equals(webView.getUrl()));
        System.out.println("after the click the web view opened: " + webView.getUrl());
    }
}
