/*
 * Tests the ad stats reporter through two observers: analytics events are read back from
 * Robolectric's log under the uploader's tag, and tracking requests hit a loopback HTTP server
 * that records each request's URI and two headers. The recorder starts once and is shared with
 * AdManagerTest through recorderUrl and reported, so hits build up across tests, and checks count
 * by prefix instead of expecting an empty list.
 */
package com.tencent.tbs.ad;

import static com.tencent.tbs.ad.AdExample.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdStatReporterTest {
    /**
     * Started on first use by recorderUrl and never stopped, so every later caller gets the same
     * port.
     */
    private static HttpServer recorder = null;
    /**
     * Synchronized because the server thread adds while test threads read; readers copy it before
     * streaming.
     */
    private static final List<String> hits = Collections.synchronizedList(new ArrayList<>());

    /** A loopback server that answers each GET with 200 "not json" and records its URI and headers. */
    static String recorderUrl() throws Exception {
        if (recorder == null) {
            // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
            recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            recorder.createContext("/", exchange -> {
                // A missing header prints as null, giving lines like "/plain guid=null qua2=null".
                hits.add(exchange.getRequestURI() + " guid=" + exchange.getRequestHeaders().getFirst("Q-GUID")
                        + " qua2=" + exchange.getRequestHeaders().getFirst("Q-UA2"));
                // Length 8 is the byte count of "not json"; AdManagerTest points the ad server URL
                // here to get errorno=-3.
                exchange.sendResponseHeaders(200, 8);
                exchange.getResponseBody().write("not json".getBytes());
                exchange.close();
            });
            recorder.start();
        }
        return "http://127.0.0.1:" + recorder.getAddress().getPort();
    }

    /** Whether the analytics uploader got an event whose line holds every part. */
    static boolean reported(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("X5CoreBeaconUploader")) {
            if (Arrays.stream(parts).allMatch(item.msg::contains)) {
                return true;
            }
        }
        return false;
    }

    private static long hitsOf(String prefix) {
        // Copies first so concurrent adds cannot disturb the stream.
        return new ArrayList<>(hits).stream().filter(hit -> hit.startsWith(prefix)).count();
    }

    @Test
    public void reportsCarryErrornoAndExtraOnlyWhenSet() {
        AdStatReporter.reportError(RuntimeEnvironment.getApplication(), "http://error.test/", 7, "boom");
        AdStatReporter.reportShown(RuntimeEnvironment.getApplication(), "http://shown.test/");
        // Params come out sorted by key, and errorno and extra appear only on the error report.
        assertTrue(reported("MTT_TBS_NATIVE_AD {errorno=7, extra=boom, type=3, url=http://error.test/} realTime=true"));
        assertTrue(reported("MTT_TBS_NATIVE_AD {type=4, url=http://shown.test/} realTime=true"));
    }

    @Test
    public void trackingUrlsGetOneGetEachWithGuidAndQua2OnQqDomains() throws Exception {
        TbsBaseModuleShell.setCallerContext(RuntimeEnvironment.getApplication());
        String base = recorderUrl();
        // The qq.com URL goes through the recorder as a proxy, so nothing leaves this machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Loopback addresses bypass the proxy by default, so /plain arrives directly with a path
        // URI, while the proxied qq.com request arrives with its absolute URL as the URI.
        System.setProperty("http.proxyPort", String.valueOf(recorder.getAddress().getPort()));
        try {
            AdStatReporter.sendTrackingRequests(new ArrayList<>(Arrays.asList(base + "/plain", "", "http://t.qq.com/hit")));
            // Sums both counts because the two requests may arrive in either order.
            assertTrue(runUntil(() -> hitsOf("/plain") + hitsOf("http://t.qq.com/hit") == 2));
        } finally {
            // Cleared in finally so the proxy does not leak into later tests in the same JVM.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals(1, hitsOf("/plain guid=null qua2=null"));
        // The qq.com hit must carry a 32-hex-digit GUID and a QUA2 that starts with PL=ADR and
        // ends with the app's package name.
        assertEquals(1, new ArrayList<>(hits).stream()
                .filter(hit -> hit.matches("http://t\\.qq\\.com/hit guid=[0-9a-f]{32} qua2=PL=ADR&.*&PP=" + RuntimeEnvironment.getApplication().getPackageName())).count());
    }
}
