package com.privolor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The catalogue lists' cache: a body is served for 60 minutes (counted from the response's date), then fetched again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestManagerTest {

    @Test
    public void cachedBodyIsServedUnderAnHourThenExpires() {
        Application app = RuntimeEnvironment.getApplication();
        Cache cache = RequestManager.getInstance(app).getRequestQueue().getCache();
        cache.initialize();
        long now = System.currentTimeMillis();
        put(cache, "fresh", now - 59 * 60000L - 59000L);
        put(cache, "stale", now - 60 * 60000L - 1000L);

        assertEquals("[\"fresh\"]", RequestManager.getCachedString(app, "fresh"));
        assertEquals("", RequestManager.getCachedString(app, "stale"));
        // The stale entry is marked expired for Volley, so its next request goes to the network.
        assertTrue(cache.get("stale").isExpired());
        assertTrue(cache.get("stale").refreshNeeded());
        assertEquals("", RequestManager.getCachedString(app, "never-cached"));
    }

    /** An entry as Volley stores a response sent at that time without cache headers (softTtl 0). */
    private static void put(Cache cache, String key, long serverDate) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = ("[\"" + key + "\"]").getBytes(StandardCharsets.UTF_8);
        entry.serverDate = serverDate;
        entry.ttl = Long.MAX_VALUE;
        cache.put(key, entry);
    }
}
