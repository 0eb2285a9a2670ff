package com.tencent.tbs.ad;

import static com.tencent.tbs.ad.AdExample.newActivity;
import static com.tencent.tbs.ad.AdExample.openPage;
import static com.tencent.tbs.ad.AdExample.runUntil;
import static com.tencent.tbs.ad.AdStatReporterTest.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.common.utils.TbsMode;
import com.tencent.smtt.webkit.HostWebView;
import com.tencent.tbs.common.settings.PublicSettingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private AdManager manager = AdManager.getInstance();
    private Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AdExample.startHost();
    }

    private static HostWebView page(String url) {
        return openPage(url, new HostWebView(newActivity()));
    }

    private static String lastScript(HostWebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Requests the ad for the web view, as the page script does, and waits until it is shown. */
    private static AdContainerView showAd(HostWebView web, String callbackId) throws Exception {
        final ViewGroup frame = (ViewGroup) web.getParent();
        int id = AdManager.getInstance().requestAd(web.getContext(), 1, web, frame, callbackId, false, true);
        assertTrue(id > 0);
        assertTrue(runUntil(() -> frame.getChildCount() > 1));
        return (AdContainerView) frame.getChildAt(1);
    }

    @Test
    public void preloadFetchesThePagesAdsOnceAndHoldsThem() throws Exception {
        assertEquals(-1, manager.preloadAd(app, 1, ""));
        final HostWebView web = page("https://preload.test/a/b?q=1");
        final int id = manager.preloadAd(app, 1, web.getUrl());
        assertEquals(id, manager.preloadAd(app, 1, "http://preload.test/a/b"));
        assertTrue(runUntil(() -> reported("type=2", "http://preload.test/a/b")));
        assertEquals(id, manager.requestAd(web.getContext(), 1, web, (ViewGroup) web.getParent(), "cb", true, true));
    }

    @Test
    public void requestedAdIsLaidOverThePageAndShown() throws Exception {
        HostWebView web = page("https://request.test/");
        AdContainerView adView = showAd(web, "cb1");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adView.getLayoutParams().width);
        assertEquals("Spring sale: 30% off running shoes", ((TextView) adView.getChildAt(0)).getText().toString());
        assertTrue(lastScript(web).startsWith("javascript:tbs_bridge.callbackFromNative('cb1','"));
        assertTrue(lastScript(web).contains("show"));
        assertTrue(reported("type=4", "http://request.test/"));
    }

    @Test
    public void noSecondAdWhileOneIsReadyOrShown() throws Exception {
        HostWebView web = page("https://can.test/");
        assertTrue(manager.canRequestAd(1, web, null, false));
        manager.requestAd(web.getContext(), 1, web, (ViewGroup) web.getParent(), "cb", false, true);
        assertFalse(manager.canRequestAd(1, web, null, false));
        assertTrue(manager.canRequestAd(2, web, null, false));
    }

    @Test
    public void closeTellsThePageAndRemovesTheAd() throws Exception {
        HostWebView web = page("https://close.test/");
        AdContainerView adView = showAd(web, "cb");
        adView.getChildAt(1).performClick();
        assertTrue(lastScript(web).contains("close"));
        assertNull(adView.getParent());
        assertTrue(manager.canRequestAd(1, web, null, false));
    }

    @Test
    public void clickTellsThePageThenOpensTheAdUrl() throws Exception {
        final HostWebView web = page("https://click.test/");
        showAd(web, "cb").performClick();
        assertTrue(lastScript(web).contains("click"));
        assertTrue(reported("type=5", "https://click.test/"));
        assertEquals("https://click.test/", web.getUrl());
        assertTrue(runUntil(() -> "https://shop.example.com/shoes".equals(web.getUrl())));
    }

    @Test
    public void clickOpensMttbrowserUrlsInTheBrowserAppElseAtOnceWhenThePageCannotBeTold() throws Exception {
        HostWebView web = page("https://mtt.test/");
        int id = manager.requestAd(web.getContext(), 1, web, (ViewGroup) web.getParent(), null, false, true);
        assertTrue(runUntil(() -> ((ViewGroup) web.getParent()).getChildCount() > 1));
        TbsMode.setTBSISQB(true);
        try {
            manager.handleClick(id, "mttbrowser://https://deal.example.com/");
        } finally {
            TbsMode.setTBSISQB(false);
        }
        Intent intent = shadowOf((Activity) web.getContext()).getNextStartedActivity();
        assertEquals("mttbrowser://https://deal.example.com/", intent.getDataString());
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals("https://mtt.test/", web.getUrl());
        manager.handleClick(id, "mttbrowser://https://deal.example.com/");
        assertEquals("https://deal.example.com/", web.getUrl());
    }

    @Test
    public void drawsTheShownAdIntoTheSnapshot() throws Exception {
        HostWebView web = page("https://draw.test/");
        showAd(web, "cb");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        manager.drawAdToBitmap(bitmap, 1f, 1f, web);
        assertEquals(0xFF1A237E, bitmap.getPixel(2, 38));
    }

    @Test
    public void releaseRemovesTheWebViewsShownAds() throws Exception {
        HostWebView web = page("https://release.test/");
        AdContainerView adView = showAd(web, "cb");
        manager.releaseViewSessions(1, web);
        assertNull(adView.getParent());
        assertTrue(manager.canRequestAd(1, web, null, false));
    }

    @Test
    public void requestsLocateTheDevice() throws Exception {
        manager.preloadAd(app, 2, "https://locate.test/");
        assertEquals(AdExample.LONGITUDE, manager.getLongitude(), 0);
        assertEquals(AdExample.LATITUDE, manager.getLatitude(), 0);
    }

    @Test
    public void requestAdAnswersItsErrorCodesAndDropsAFailedPreload() throws Exception {
        HostWebView web = page("https://codes.test/");
        ViewGroup frame = (ViewGroup) web.getParent();
        Context context = web.getContext();
        assertEquals(-2, manager.requestAd(context, 1, web, frame, "cb", true, true));
        PublicSettingManager.getInstance().setCloudSetting(AdRequest.AD_SERVER_URL, null);
        manager.preloadAd(app, 1, web.getUrl());
        for (int i = 0; i < 500 && !reported("errorno=-1", "http://codes.test/"); i++) {
            Thread.sleep(10);
        }
        assertEquals(-4, manager.requestAd(context, 1, web, frame, "cb", true, true));
        assertTrue(runUntil(() -> manager.requestAd(context, 1, web, frame, "cb", true, true) == -2));
        AdExample.startHost();
        web.loadUrl("https://codes3.test/");
        manager.onAdClosed(manager.preloadAd(app, 1, web.getUrl()));
        assertEquals(-3, manager.requestAd(context, 1, web, frame, "cb", false, true));
        web.loadUrl("https://codes1.test/");
        assertTrue(manager.requestAd(context, 1, web, frame, "cb", false, true) > 0);
        assertEquals(-1, manager.requestAd(context, 1, web, frame, "cb", false, true));
    }

    @Test
    public void loadFailuresAreReportedWithTheirCode() throws Exception {
        PublicSettingManager.getInstance().setCloudSetting(AdRequest.AD_SERVER_URL, AdExample.adServerUrl.replace("/ads", "/none"));
        manager.preloadAd(app, 1, "https://status.test/");
        assertTrue(runUntil(() -> reported("errorno=404", "type=3", "http://status.test/")));
        PublicSettingManager.getInstance().setCloudSetting(AdRequest.AD_SERVER_URL, AdStatReporterTest.recorderUrl());
        manager.preloadAd(app, 1, "https://parse.test/");
        assertTrue(runUntil(() -> reported("errorno=-3", "http://parse.test/")));
    }

    @Test
    public void pageCallbackIdIsEscaped() throws Exception {
        HostWebView web = page("https://quote.test/");
        showAd(web, "x'y");
        assertTrue(lastScript(web).startsWith("javascript:tbs_bridge.callbackFromNative('x\\u0027y','"));
    }
}
