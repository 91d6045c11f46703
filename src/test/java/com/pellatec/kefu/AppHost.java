package com.pellatec.kefu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app under Robolectric: launches MainActivity and hands PushService
 * every intent that MainActivity sends it, as the system would.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    final ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
    private int startId;

    AppHost() {
        deliver();
    }

    void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    /** The app goes behind: MainActivity stops, and PushService gets the ACTION_SILENT it sends. */
    void behind() {
        activity.pause().stop();
        deliver();
    }

    /** A tap on a notification: MainActivity comes back to the front with its intent. */
    void tap(Notification n) {
        activity.restart().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
        deliver();
    }

    /** The message notifications posted so far (the foreground service's own is left out). */
    List<Notification> messages() {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("kf_message".equals(n.getChannelId())) out.add(n);
        }
        return out;
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String convId(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("conv_id");
    }

    /** The page MainActivity's WebView loaded last. */
    static String page(MainActivity a) {
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }
}
