/*
 * Checks AdFrequencyControl's domain list rules and show history using AdExample's helpers. Each
 * test resets the singleton by reflection to act like a restart, then waits until the history file
 * has been read. Because the file persists between tests, each test starts from whatever history
 * the earlier tests left behind. The domain lists are set again before every test.
 */
package com.tencent.tbs.ad;

import static com.tencent.tbs.ad.AdExample.runUntil;
import static com.tencent.tbs.ad.AdExample.setDomainList;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.smtt.webkit.HostWebView;
import com.tencent.tbs.common.utils.TbsFileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdFrequencyControlTest {
    private Context app = RuntimeEnvironment.getApplication();
    private HostWebView web = new HostWebView(app);

    @Before
    public void setUp() throws Exception {
        // Some hosts appear in more than one list, such as both.test in 344 and 346, so the tests
        // can check how the lists combine.
        setDomainList(344, "daily.test", "both.test", "fresh.test");
        setDomainList(346, "once.test", "both.test");
        // An entry with a path, so matching is checked against the path as well as the host.
        setDomainList(347, "news.test/local", "other.test");
    }

    /** A new instance, as after a restart, whose history is then read from the file. */
    private AdFrequencyControl restart() throws Exception {
        // Clearing the private static field makes the next getInstance build a new instance, which
        // then reads the history file again.
        Field instance = AdFrequencyControl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdFrequencyControl control = AdFrequencyControl.getInstance();
        // The wait ends when shouldShow for fresh.test, a host that no test records, returns true,
        // which is taken as the sign that the history has been read.
        assertTrue(runUntil(() -> control.shouldShow(app, "http://fresh.test/", web)));
        return control;
    }

    @Test
    public void listRulesDecideWhetherAnAdMayShow() throws Exception {
        AdFrequencyControl control = restart();
        // Per these assertions, the 347 entry news.test/local matches a subdomain url under that
        // path but not a url with a different path.
        assertTrue(control.matchesDomainList("http://www.news.test/local/1", 347));
        assertFalse(control.matchesDomainList("http://news.test/sport", 347));
        assertFalse(control.shouldShow(app, "http://news.test/sport", web));
        assertTrue(control.shouldShow(app, "http://a.other.test/", web));
        // A string that is not a url is expected to be refused.
        assertFalse(control.shouldShow(app, "not a url", web));
        assertTrue(control.shouldShow(app, "http://once.test/", web));
        // Once the web view is marked as having shown a screen ad, once.test is refused, while
        // both.test, which is also in list 344, is still allowed.
        web.setHasShownScreenAd(true);
        assertFalse(control.shouldShow(app, "http://once.test/", web));
        assertTrue(control.shouldShow(app, "http://both.test/", web));
    }

    @Test
    public void recordedShowRefusesTheHostForTheDayAcrossRestarts() throws Exception {
        AdFrequencyControl control = restart();
        // After a show is recorded on one page, the same host is expected to be refused for every
        // other page.
        control.recordShow(app, web, "http://www.daily.test/page");
        assertFalse(control.shouldShow(app, "http://www.daily.test/", web));
        File file = TbsFileUtils.getTbsAdDataJsonFile(app);
        // The history is written in the background, so the test waits for the file to appear.
        assertTrue(runUntil(file::exists));
        // ISO-8859-1 maps each byte to one char, so the host name would be found here if it were
        // stored as plain text.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("daily"));
        // A restarted instance still refuses the host, which shows the refusal comes from the file
        // and not from memory.
        assertFalse(restart().shouldShow(app, "http://www.daily.test/", web));
        control.recordShow(app, web, "http://once.test/");
        // Recording a show for once.test is expected to mark the web view itself.
        assertTrue(web.hasShownScreenAd());
    }

    @Test
    public void historyThatDoesNotDecryptIsDropped() throws Exception {
        File file = TbsFileUtils.getTbsAdDataJsonFile(app);
        // Writes bytes that never came from encrypt, which the restarted instance is expected to
        // discard, leaving a listed host allowed.
        Files.write(file.toPath(), new byte[48]);
        assertTrue(restart().shouldShow(app, "http://daily.test/", web));
    }
}
