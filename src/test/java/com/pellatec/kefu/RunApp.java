package com.pellatec.kefu;

import android.app.Notification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its Android host, against the push server stand-in; run on
 * demand, not by `mvn -B test`: `mvn -B -q test -Dtest=RunApp -Dseconds=60`. The app goes behind,
 * every message notification is printed as it is posted, then the last one printed is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        System.out.println("app started: " + AppHost.page(host.activity.get()));
        host.behind();
        long seconds = Long.getLong("seconds", 60);
        System.out.println("app behind; showing notifications for " + seconds + " s");
        List<Notification> seen = new ArrayList<>();
        for (long until = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < until; ) {
            for (Notification n : host.messages()) {
                if (seen.contains(n)) continue;
                seen.add(n);
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + AppHost.text(n) + " | conv_id " + AppHost.convId(n));
            }
            Thread.sleep(200);
        }
        if (!seen.isEmpty()) {
            host.tap(seen.get(seen.size() - 1));
            System.out.println("tapped the last notification printed: " + AppHost.page(host.activity.get()));
        }
        host.service.destroy();
    }
}
