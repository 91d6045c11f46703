/*
 * Drives MainActivity through Robolectric's activity controller and reads back what it did: the
 * services it asked to start, in order, and the URL its WebView loaded last. Both tests read the
 * page with default preferences, so it is the user mode's remote page under the default site.
 */
package com.pellatec.kefu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsPushServiceAndSilencesItOnlyWhileInFront() {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("http://127.0.0.1/app-user/index.html", AppHost.page(ctl.get()));

        // Started services queue in the order MainActivity sent them: first the start from
        // onCreate, then the ACTION_SILENT with true that onStart sends when setup brings the
        // activity to the front.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        assertEquals(PushService.ACTION_START, start.getAction());
        Intent front = shadowOf(app).getNextStartedService();
        assertEquals(PushService.ACTION_SILENT, front.getAction());
        assertTrue(front.getBooleanExtra("silent", false));

        // Stopping sends silent=false, so PushService notifies while the screen is behind; the
        // default of true in getBooleanExtra makes a missing extra fail the check.
        ctl.pause().stop();
        Intent behind = shadowOf(app).getNextStartedService();
        assertEquals(PushService.ACTION_SILENT, behind.getAction());
        assertFalse(behind.getBooleanExtra("silent", true));

        // Coming back to the front sends silent=true again, as onStart does on each start.
        ctl.restart().resume();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("silent", false));
    }

    @Test
    public void notificationIntentOpensItsConversation() {
        // The conv_id extra is appended to the mode's page as a query, the way a notification's
        // intent opens its conversation.
        Intent open = new Intent(app, MainActivity.class).putExtra("conv_id", "42");
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals("http://127.0.0.1/app-user/index.html?conv_id=42", AppHost.page(ctl.get()));

        // A later intent reaches the running activity through onNewIntent and reloads the page for
        // the new conversation.
        ctl.newIntent(new Intent(app, MainActivity.class).putExtra("conv_id", "7"));
        assertEquals("http://127.0.0.1/app-user/index.html?conv_id=7", AppHost.page(ctl.get()));
    }
}
