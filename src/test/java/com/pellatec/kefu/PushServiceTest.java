/*
 * Runs PushService inside AppHost against a PushServer on loopback, and checks what reaches the
 * server and the notification manager. Each test starts the server through a subclass that
 * collects its log lines. Because the service works on its own threads, tests wait on those lines
 * or on new notifications through await, which polls every 50 ms for up to 15 s. tearDown destroys
 * the service, then stops the server.
 */
package com.pellatec.kefu;

import static com.pellatec.kefu.AppHost.convId;
import static com.pellatec.kefu.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Notification;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/** PushService as MainActivity starts it, against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /**
     * No server listens on this port, so the WebSocket never connects and messages can arrive only
     * by long poll.
     */
    private static final int CLOSED_PORT = 2399;

    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Written from server threads and read by the test; iteration must hold the list's lock, as
     * awaitLine and the last test do.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private PushServer server;
    private AppHost host;

    private void startServer(boolean rewrite) throws Exception {
        server = new PushServer(rewrite) {
            @Override protected void log(String line) { lines.add(line); }
        };
        // 2345 is the default wsPort from Prefs, so tests that leave the port alone reach the
        // WebSocket.
        server.start(2345);
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.service.destroy();
        if (server != null) server.stop();
    }

    /**
     * Returns the first non-null probe result, where null means not yet; after 15 s it fails the
     * test, and the return after fail is never reached.
     */
    private static <T> T await(Supplier<T> probe, Object what) throws InterruptedException {
        for (long until = System.currentTimeMillis() + 15000; System.currentTimeMillis() < until; Thread.sleep(50)) {
            T found = probe.get();
            if (found != null) return found;
        }
        fail("timed out waiting for " + what);
        return null;
    }

    /**
     * Matches by prefix, so a check can leave out trailing parts such as the device id or the
     * socket count.
     */
    private void awaitLine(String prefix) throws InterruptedException {
        await(() -> { synchronized (lines) { return lines.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null); } },
                prefix + " in " + lines);
    }

    /**
     * Snapshots the notifications before pushing, so the result is the first one posted after this
     * input; the service must already be behind, or nothing is posted and await times out.
     */
    private Notification notified(String input) throws Exception {
        List<Notification> before = host.messages();
        server.push(input);
        return await(() -> host.messages().stream().filter(n -> !before.contains(n)).findFirst().orElse(null), input);
    }

    @Test
    public void webSocketMessagesAreNotifiedOnlyWhenNotSilent() throws Exception {
        startServer(true);
        host = new AppHost();
        String id = Prefs.deviceId(c);
        awaitLine("auth device_user_" + id);
        awaitLine("auth device_agent_" + id);

        // While the activity is in front the service stays silent: the server logs delivery to one
        // user socket, and after half a second there is still no notification.
        server.push("user 5 text 前台收到的消息");
        awaitLine("message user #1 conv 5 text: 前台收到的消息 (sent to 1 socket(s))");
        Thread.sleep(500);
        assertTrue(host.messages().isEmpty());

        host.behind();
        Notification n = notified("agent 6 text 在吗");
        assertEquals("在吗", text(n));
        assertEquals("6", convId(n));
    }

    @Test
    public void previewRules() throws Exception {
        startServer(true);
        host = new AppHost();
        awaitLine("auth device_user_");
        host.behind();
        // Tags are dropped from text; image, voice and file show a fixed bracketed label, card
        // shows its content, content that is only markup shows as given, and no content at all
        // gives a fixed preview.
        assertEquals("你好 在吗", text(notified("user 1 text <p><b>你好</b> 在吗</p>")));
        assertEquals("[图片]", text(notified("user 1 image a.png")));
        assertEquals("[语音]", text(notified("user 1 voice a.amr")));
        assertEquals("[文件]", text(notified("user 1 file a.pdf")));
        assertEquals("<br/>", text(notified("user 1 text <br/>")));
        assertEquals("名片 张三", text(notified("user 1 card 名片 张三")));
        assertEquals("您有新消息", text(notified("user 1 text")));
    }

    @Test
    public void longPollCarriesMessagesWithoutWebSocketAndSkipsTheFirstPoll() throws Exception {
        Prefs.setWsPort(c, CLOSED_PORT);
        startServer(true);
        // Pushed before the service starts, so the first poll after 0 returns it; that poll posts
        // no notification, which is why only message 21 is counted below.
        server.push("user 20 text 启动前的消息");
        host = new AppHost();
        host.behind();
        awaitLine("poll user " + Prefs.deviceId(c) + " after 0: 1 message(s), last 1");

        Notification n = notified("user 21 text 轮询到的消息");
        assertEquals("轮询到的消息", text(n));
        assertEquals("21", convId(n));
        assertEquals(1, host.messages().size());
        // Push ids count per channel from 1: message 20 got 1 and message 21 got 2, and the stored
        // cursor follows the last id.
        assertEquals(2, Prefs.lastPushId(c, "user"));

        List<String> expected = new ArrayList<>(List.of("21"));
        // Holding the server's lock keeps a waiting poll from answering until all eight messages
        // are in, because push and poll both synchronize on the server.
        synchronized (server) {   // a backlog that comes back in one poll, each with its own notification
            for (int conv = 22; conv < 30; conv++) {
                server.push("user " + conv + " text 积压的消息");
                expected.add(String.valueOf(conv));
            }
        }
        // Eight more messages after id 2 bring the cursor to 10.
        await(() -> Prefs.lastPushId(c, "user") == 10 ? true : null, "the poll of the backlog");
        // A pause before counting, so notifications posted after the cursor reached 10 are
        // included.
        Thread.sleep(500);
        List<String> convIds = new ArrayList<>();
        for (Notification m : host.messages()) convIds.add(convId(m));
        // Sorted because the order of notifications is not checked, only that 21 through 29 each
        // got exactly one.
        Collections.sort(convIds);
        assertEquals(expected, convIds);
    }

    @Test
    public void withoutUrlRewritingTheQueryRouteServesPollAndHeartbeat() throws Exception {
        // With no WebSocket and rewriting off, the service can reach poll and heartbeat only
        // through the /index.php?s= route, since the /app/... paths answer 404.
        Prefs.setWsPort(c, CLOSED_PORT);
        startServer(false);
        server.push("agent 30 text 启动前的消息");
        host = new AppHost();
        host.behind();
        // 4.8.0 is the app version the heartbeat sends.
        awaitLine("heartbeat agent " + Prefs.deviceId(c) + " 4.8.0");
        awaitLine("poll agent " + Prefs.deviceId(c) + " after 0");
        assertEquals("兼容路由", text(notified("agent 31 text 兼容路由")));
    }

    @Test
    public void heartbeatAtStartForBothChannels() throws Exception {
        startServer(true);
        host = new AppHost();
        awaitLine("heartbeat user " + Prefs.deviceId(c) + " 4.8.0");
        awaitLine("heartbeat agent " + Prefs.deviceId(c) + " 4.8.0");
    }

    @Test
    public void socketsReconnectToAServerThatStartsLater() throws Exception {
        // The service starts with no server listening; the auth lines then show its sockets
        // retried and connected once the server came up a second later.
        host = new AppHost();
        Thread.sleep(1000);
        startServer(true);
        awaitLine("auth device_user_" + Prefs.deviceId(c));
        awaitLine("auth device_agent_" + Prefs.deviceId(c));
    }

    @Test
    public void onDestroyClosesSocketsAndStopsReconnectsAndPolls() throws Exception {
        startServer(true);
        host = new AppHost();
        awaitLine("auth device_user_");
        awaitLine("auth device_agent_");
        // After destroy, the server logs a close for both sockets.
        host.service.destroy();
        host = null;
        awaitLine("close device_user_");
        awaitLine("close device_agent_");
        // Lines from this point on must hold no new auth or poll, showing that reconnects and
        // polls stopped.
        int seen = lines.size();
        Thread.sleep(4500);   // longer than the first reconnect delay and the poll pause
        synchronized (lines) {
            for (String l : lines.subList(seen, lines.size())) {
                assertTrue(l, !l.startsWith("auth") && !l.startsWith("poll"));
            }
        }
    }
}
