/*
 * Tests UrlChecker.checkUrl against a local RatingServer. The server's address is written into the
 * PageListener preferences, and each test sets its host ratings first. Every test starts with safe
 * surfing on at level 1 and parental control off. It then changes these prefs or the allow and
 * deny lists to show which rule decides. The boolean result means blocked, and the CheckResult
 * fields record score, block type and exceptions. Each check within a test uses its own host, so
 * no earlier check of that host is in the cache.
 */
package app.urlcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.parentalcontrol.ParentalControlPrefs;
import app.wtp.store.PcAllowList;
import app.wtp.store.PcDenyList;
import app.wtp.store.WtpAllowList;
import app.wtp.store.WtpDenyList;
import com.pelsavio.tmmssuite.consumer.ActionRegistry;
import ixvelio.RegisterBlockerAction;
import listener.PageListener;
import ratingservice.RatingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of UrlChecker: lists, then cache, then the rating service (libtmwtp stand-in and
 * RatingServer on loopback, given the ratings below; a host without one is unrated, score 71),
 * judged at the safe-surf and parental-control levels.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlCheckerTest {
    private RatingServer server;
    private ParentalControlPrefs prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for any free port; the address stored below comes from getUrl,
        // not from a fixed port.
        server = RatingServer.start(0);
        // All four dangerous hosts get the same rating, whose score of 30 the blocking tests read
        // back.
        for (String dangerous : new String[] {"malware-r1", "phishing-r1", "dangerous-r2", "malware-r4e"}) {
            server.put(dangerous + ".example", 0, 30, 1);
        }
        server.put("news-r1.example", 0, 91, 0);
        server.put("suspicious-r4a.example", 0, 60, 2);
        server.put("suspicious-r4b.example", 0, 60, 2);
        server.put("adult-r5a.example", 1 << 24, 81, 0);
        server.put("adult-r5b.example", 1 << 24, 81, 0);
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the checker finds the server URL on its first lookup.
        app.getSharedPreferences(PageListener.PREFS, Context.MODE_PRIVATE).edit()
                .putString(PageListener.KEY_PU_URL, server.getUrl()).commit();
        ActionRegistry.register(new RegisterBlockerAction());
        prefs = ParentalControlPrefs.getInstance();
        prefs.put(ParentalControlPrefs.wrsStatus, true);
        prefs.put(ParentalControlPrefs.wrsLevel, 1);
        prefs.put(ParentalControlPrefs.pcStatus, false);
    }

    @After
    public void tearDown() throws Exception {
        // The tests that stop the server start a new one before returning, so this always stops a
        // server that is running.
        server.stop();
    }

    /**
     * parseUrl splits the URL into four parts: checkUrl takes the first three as its first
     * arguments and the fourth after the result, with the same null and flags every time.
     */
    private static boolean check(String url, CheckResult result) {
        String[] data = UrlChecker.parseUrl(url);
        return UrlChecker.getInstance().checkUrl(data[0], data[1], data[2], result, data[3], null, true, true);
    }

    @Test
    public void dangerousIsBlockedSafeIsNotApprovedIsNot() throws Exception {
        CheckResult dangerous = new CheckResult();
        assertTrue(check("http://malware-r1.example/login", dangerous));
        assertEquals(30, dangerous.score);
        assertEquals(0, dangerous.blockedType);

        CheckResult safe = new CheckResult();
        assertFalse(check("http://news-r1.example/", safe));
        assertEquals(91, safe.score);

        Context app = RuntimeEnvironment.getApplication();
        // Approving the host in both allow lists overrides its dangerous rating, and both
        // exception flags record that approval.
        new WtpAllowList(app).addUrl("phishing-r1.example/*", "");
        new PcAllowList(app).addUrl("phishing-r1.example/*", "");
        CheckResult approved = new CheckResult();
        assertFalse(check("http://phishing-r1.example/pay", approved));
        assertTrue(approved.wrsException && approved.pcException);
    }

    @Test
    public void cachedRatingIsUsedWithoutTheService() throws Exception {
        // The first check caches the rating; with the server stopped, the second still blocks with
        // score 30, which can then come only from the cache.
        assertTrue(check("http://dangerous-r2.example/", new CheckResult()));
        server.stop();
        CheckResult again = new CheckResult();
        assertTrue(check("http://dangerous-r2.example/", again));
        assertEquals(30, again.score);
        server = RatingServer.start(0);
    }

    @Test
    public void noServiceOrNoAnswerAllows() throws Exception {
        // The host is rated but the server stops before any check, so nothing is cached; with no
        // answer the checker allows the page.
        server.put("malware-r3.example", 0, 30, 1);
        server.stop();
        assertFalse(check("http://malware-r3.example/", new CheckResult()));
        server = RatingServer.start(0);
    }

    @Test
    public void safeSurfLevelDecidesSuspiciousAndUnrated() throws Exception {
        // Suspicious hosts (score 60) pass at level 0 and are blocked at level 2; each level uses
        // a fresh host so the earlier verdict plays no part.
        prefs.put(ParentalControlPrefs.wrsLevel, 0);
        assertFalse(check("http://suspicious-r4a.example/", new CheckResult()));
        prefs.put(ParentalControlPrefs.wrsLevel, 2);
        assertTrue(check("http://suspicious-r4b.example/", new CheckResult()));
        // Unrated hosts follow wrsUnratedStatus alone, and with safe surfing off even a dangerous
        // host passes.
        prefs.put(ParentalControlPrefs.wrsUnratedStatus, false);
        assertFalse(check("http://unrated-r4c.example/", new CheckResult()));
        prefs.put(ParentalControlPrefs.wrsUnratedStatus, true);
        assertTrue(check("http://unrated-r4d.example/", new CheckResult()));
        prefs.put(ParentalControlPrefs.wrsStatus, false);
        assertFalse(check("http://malware-r4e.example/", new CheckResult()));
    }

    @Test
    public void parentalControlBlocksCategoriesOnlyWhenOn() throws Exception {
        // The adult hosts differ from the others only by the category value 1 << 24; it blocks,
        // with blockedType 1, only once parental control is on.
        assertFalse(check("http://adult-r5a.example/", new CheckResult()));
        prefs.put(ParentalControlPrefs.pcStatus, true);
        prefs.put(ParentalControlPrefs.pcLevel, 0);
        CheckResult adult = new CheckResult();
        assertTrue(check("http://adult-r5b.example/", adult));
        assertEquals(1, adult.blockedType);
    }

    @Test
    public void denyListsBlockWithoutRatingAndApprovalOfOneFeatureSkipsItsDenyList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Neither deny-listed host has a rating, so these blocks come from the lists: type 2 for
        // web protection, type 3 for parental control.
        new WtpDenyList(app).addUrl("shop-r6.example/*", "");
        CheckResult wrsDenied = new CheckResult();
        assertTrue(check("http://shop-r6.example/cart", wrsDenied));
        assertEquals(2, wrsDenied.blockedType);

        prefs.put(ParentalControlPrefs.pcStatus, true);
        new PcDenyList(app).addUrl("games-r6.example/*", "");
        CheckResult pcDenied = new CheckResult();
        assertTrue(check("http://games-r6.example/", pcDenied));
        assertEquals(3, pcDenied.blockedType);

        // An allow entry for the same pattern wins over the web protection deny list.
        new WtpAllowList(app).addUrl("shop-r6.example/*", "");
        assertFalse(check("http://shop-r6.example/cart", new CheckResult()));
    }

    @Test
    public void denyListDomainWithoutPathBlocksItsPages() throws Exception {
        // The pattern has no path part, yet it still matches a page under that domain.
        new WtpDenyList(RuntimeEnvironment.getApplication()).addUrl("shop-r7.example", "");
        CheckResult denied = new CheckResult();
        assertTrue(check("http://shop-r7.example/cart", denied));
        assertEquals(2, denied.blockedType);
    }
}
