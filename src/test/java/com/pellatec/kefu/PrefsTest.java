/*
 * Checks the settings Prefs stores and the rules it applies on read and write. The first read in
 * each test expects the default, before any setter has run.
 */
package com.pellatec.kefu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void siteDefaultsToResourceTrimsAndIgnoresEmpty() {
        assertEquals("http://127.0.0.1", Prefs.site(c));
        Prefs.setSite(c, " https://kf.example.com// ");
        assertEquals("https://kf.example.com", Prefs.site(c));
        // An empty or null site leaves the stored value as it was instead of going back to the
        // default.
        Prefs.setSite(c, "");
        Prefs.setSite(c, null);
        assertEquals("https://kf.example.com", Prefs.site(c));
    }

    @Test
    public void deviceIdIsStableAndStartsWithKf() {
        String id = Prefs.deviceId(c);
        // 24 characters: the "kf" prefix plus 22 more, and a second call returns the same id.
        assertEquals(24, id.length());
        assertTrue(id, id.startsWith("kf"));
        assertEquals(id, Prefs.deviceId(c));
    }

    @Test
    public void wsPortAndCursorsKeepTheirRules() {
        assertEquals(2345, Prefs.wsPort(c));
        // Zero and negative ports are not taken, so the default 2345 still reads back.
        Prefs.setWsPort(c, 0);
        Prefs.setWsPort(c, -1);
        assertEquals(2345, Prefs.wsPort(c));
        Prefs.setWsPort(c, 9502);
        assertEquals(9502, Prefs.wsPort(c));

        // Each mode keeps its own cursor: setting the user one leaves agent at 0, and a negative
        // value reads back as 0.
        Prefs.setLastPushId(c, "user", 17);
        assertEquals(0, Prefs.lastPushId(c, "agent"));
        Prefs.setLastPushId(c, "agent", -5);
        assertEquals(0, Prefs.lastPushId(c, "agent"));
        assertEquals(17, Prefs.lastPushId(c, "user"));
    }

    @Test
    public void modeIsCoercedAndPicksThePages() {
        assertEquals("user", Prefs.mode(c));
        Prefs.setMode(c, "agent");
        assertEquals("agent", Prefs.mode(c));
        // Any mode other than "agent", null included, reads back as "user".
        Prefs.setMode(c, "admin");
        assertEquals("user", Prefs.mode(c));
        Prefs.setMode(c, "agent");
        Prefs.setMode(c, null);
        assertEquals("user", Prefs.mode(c));

        assertEquals("https://appassets.androidplatform.net/assets/www-agent/index.html", Prefs.pageUrl(c, "agent"));
        assertEquals("https://appassets.androidplatform.net/assets/www-user/index.html", Prefs.pageUrl(c, "user"));
        assertEquals("http://127.0.0.1/app-agent/index.html", Prefs.remotePageUrl(c, "agent"));
        assertEquals("http://127.0.0.1/app-user/index.html", Prefs.remotePageUrl(c, "user"));
    }
}
