package com.sellelix.videoae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import analytics.NotificationCenter;
import app.cache2.CacheManager;

import java.time.Duration;

import login.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's own upkeep: the sign-in prompt when a request needs one, the cache's eviction. */
@RunWith(RobolectricTestRunner.class)
public class MainHousekeepingTest {

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    static long loginPages(VideoAEMainActivity main) {
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LoginFragment).count();
    }

    /** "NeedLogin" opens the sign-in page; another within ten seconds does not open a second one. */
    @Test
    public void aRequestThatNeedsSignInOpensTheSignInPageOnceInTenSeconds() {
        VideoAEMainActivity main = MainScreen.open();
        NotificationCenter.postNotification("NeedLogin", null);
        MainScreen.settle();
        assertEquals(1, loginPages(main));
        assertTrue(MainScreen.top(main) instanceof LoginFragment);
        NotificationCenter.postNotification("NeedLogin", null);
        MainScreen.settle();
        assertEquals(1, loginPages(main));
    }

    /** Every five seconds the main screen drops the cache's entries that have expired. */
    @Test
    public void theCacheDropsExpiredEntriesEveryFiveSeconds() throws Exception {
        MainScreen.open();
        CacheManager cache = CacheManager.getInstance();
        cache.putWithExpiry("album-short", "a", 1);
        cache.putWithExpiry("album-long", "b", 600);
        Thread.sleep(1100);
        assertTrue(cache.values.containsKey("album-short"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(cache.values.containsKey("album-short"));
        assertTrue(cache.values.containsKey("album-long"));
    }
}
