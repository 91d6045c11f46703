/*
 * Stand-in for the customer-service push server, which can't be had here. OkHttp's MockWebServer
 * does the protocol work; the state and rules are this class's own, only what PushService calls:
 * - WebSocket on 127.0.0.1:<wsPort> (2345 by default): {"type":"auth","uid":"device_<channel>_<id>"}
 *   registers the socket under its channel; {"type":"ping"} is accepted.
 * - HTTP on 127.0.0.1:80: POST /app/push/poll and /app/device/heartbeat, and the same under
 *   /index.php?s=/app/...; with --no-rewrite the /app/... routes answer 404.
 * - Messages come in on standard input, one a line: <channel> <conversation_id> <msg_type> <content...>
 * It prints a line for each auth, close, heartbeat, poll and message.
 *
 * Usage: PushServer [--no-rewrite] [wsPort]
 */
package pushserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer extends Dispatcher {
    private static final String NO_REWRITE_PREFIX = "/index.php?s=";

    private final boolean rewrite;
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer ws = new MockWebServer();
    /** Each channel's messages; a message's push id is its place in the list plus one. */
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    /** Authenticated sockets and their uids. */
    private final Map<WebSocket, String> sockets = new HashMap<>();
    /** "<channel> <device_id>" of every device that sent a heartbeat, with its app version. */
    private final Map<String, String> online = new HashMap<>();
    private boolean closed;

    public PushServer(boolean rewrite) {
        this.rewrite = rewrite;
        http.setDispatcher(this);
        ws.setDispatcher(this);
    }

    public static void main(String[] args) throws Exception {
        boolean rewrite = true;
        int wsPort = 2345;
        for (String a : args) {
            if ("--no-rewrite".equals(a)) rewrite = false;
            else wsPort = Integer.parseInt(a);
        }
        PushServer server = new PushServer(rewrite);
        server.start(wsPort);
        server.log("listening on http://127.0.0.1:80" + (rewrite ? "" : " (no URL rewriting)")
                + " and ws://127.0.0.1:" + wsPort + "; type <channel> <conversation_id> <msg_type> <content...>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) server.push(line);
        }
        server.stop();
    }

    public void start(int wsPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http.start(loopback, 80);
        ws.start(loopback, wsPort);
    }

    public void stop() throws IOException {
        synchronized (this) {
            closed = true;
            notifyAll();   // 唤醒挂起的长轮询
        }
        http.shutdown();
        ws.shutdown();
    }

    protected void log(String line) {
        System.out.println(line);
    }

    /** Takes one input line: stores the message under the channel's next push id and sends it to the channel's sockets. */
    public synchronized void push(String line) throws JSONException {
        String[] p = line.trim().split("\\s+", 4);
        if (p.length < 3) {
            log("expected: <channel> <conversation_id> <msg_type> <content...>");
            return;
        }
        String content = p.length > 3 ? p[3] : "";
        List<JSONObject> list = messages.computeIfAbsent(p[0], k -> new ArrayList<>());
        list.add(new JSONObject().put("conversation_id", p[1]).put("msg_type", p[2])
                .put("title", "会话 " + p[1]).put("body", content));
        String event = new JSONObject().put("type", "message").put("message", new JSONObject()
                .put("conversation_id", p[1]).put("msg_type", p[2]).put("content", content)).toString();
        int sent = 0;
        for (Map.Entry<WebSocket, String> s : sockets.entrySet()) {
            if (s.getValue().startsWith("device_" + p[0] + "_") && s.getKey().send(event)) sent++;
        }
        notifyAll();
        log("message " + p[0] + " #" + list.size() + " conv " + p[1] + " " + p[2] + ": " + content
                + " (sent to " + sent + " socket(s))");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new Socket());
        }
        String path = request.getPath();
        if (path.startsWith(NO_REWRITE_PREFIX)) path = path.substring(NO_REWRITE_PREFIX.length());
        else if (!rewrite) return new MockResponse().setResponseCode(404);
        try {
            Map<String, String> form = form(request.getBody().readUtf8());
            if ("/app/push/poll".equals(path)) return ok(poll(form));
            if ("/app/device/heartbeat".equals(path)) return ok(heartbeat(form));
        } catch (JSONException | NumberFormatException e) {
            return new MockResponse().setResponseCode(400);
        }
        return new MockResponse().setResponseCode(404);
    }

    /** Answers the channel's messages above last_push_id, waiting up to wait seconds for one. */
    private synchronized JSONObject poll(Map<String, String> form) throws JSONException, InterruptedException {
        String channel = form.get("channel");
        long after = Long.parseLong(form.get("last_push_id"));
        long until = System.currentTimeMillis() + 1000 * Long.parseLong(form.get("wait"));
        List<JSONObject> list = messages.computeIfAbsent(channel, k -> new ArrayList<>());
        for (long left; list.size() <= after && !closed && (left = until - System.currentTimeMillis()) > 0; ) {
            wait(left);
        }
        JSONArray out = new JSONArray();
        for (int i = (int) Math.min(after, list.size()); i < list.size(); i++) out.put(list.get(i));
        log("poll " + channel + " " + form.get("device_id") + " after " + after + ": "
                + out.length() + " message(s), last " + list.size());
        return new JSONObject().put("code", 0)
                .put("data", new JSONObject().put("messages", out).put("last_push_id", list.size()));
    }

    private synchronized JSONObject heartbeat(Map<String, String> form) throws JSONException {
        online.put(form.get("channel") + " " + form.get("device_id"), form.get("app_version"));
        log("heartbeat " + form.get("channel") + " " + form.get("device_id") + " " + form.get("app_version")
                + " (" + online.size() + " online)");
        return new JSONObject().put("code", 0);
    }

    private static MockResponse ok(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private class Socket extends WebSocketListener {
        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject o = new JSONObject(text);
                if (!"auth".equals(o.optString("type"))) return;   // ping 等无需应答
                String uid = o.getString("uid");
                synchronized (PushServer.this) { sockets.put(socket, uid); }
                log("auth " + uid);
            } catch (JSONException ignored) {}
        }
        @Override public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
            String uid;
            synchronized (PushServer.this) { uid = sockets.remove(socket); }
            log("close " + uid);
        }
        @Override public void onFailure(WebSocket socket, Throwable t, okhttp3.Response r) {
            synchronized (PushServer.this) { sockets.remove(socket); }
        }
    }
}
