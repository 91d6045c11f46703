/*
 * Runs a sticky foreground service that turns server push events for the "user" and "agent"
 * channels into system notifications. On start it opens one WebSocket per channel and
 * authenticates each with a channel-specific uid; a dropped socket reconnects after a doubling
 * delay. A poll thread long-polls over HTTP only for channels whose socket is not open. A
 * 30-second timer pings open sockets and posts a device heartbeat every tenth tick. Both paths
 * feed notifyMessage unless silent is set, and the running flag gates every loop, timer and
 * reconnect until onDestroy clears it.
 */
package com.pellatec.kefu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台推送服务
 * - 前台 Service：尽量保活
 * - 主通道：WebSocket 长连接
 * - 兜底通道：长轮询 POST /app/push/poll（WS 未连通时使用）
 * - 任一通道收到 message 事件 -> 系统通知
 */
public class PushService extends Service {

    public static final String ACTION_START = "com.pellatec.kefu.START";
    public static final String ACTION_SILENT = "com.pellatec.kefu.SILENT";   // 切换静默状态

    private static final String CH_SERVICE = "kf_service";
    private static final String CH_MESSAGE = "kf_message";
    private static final String[] CHANNELS = new String[]{"user", "agent"};
    private static final String TAG = "KfPush";

    /**
     * One client is shared by both WebSockets, the heartbeat posts and the blocking poll calls.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)   // 轮询 wait 25s + 余量
            .build();

    /**
     * One holder per channel, in the same order as CHANNELS; both arrays must change together if a
     * channel is added.
     */
    private final WsHolder[] holders = new WsHolder[]{new WsHolder("user"), new WsHolder("agent")};
    private Thread pollThread;
    private Timer pingTimer;
    /**
     * Starts true, so nothing is shown until an ACTION_SILENT intent arrives carrying
     * silent=false.
     */
    private volatile boolean silent = true;       // 默认静默
    private volatile boolean running = false;
    /** Added to the time-based notification id, so messages handled in the same millisecond differ. */
    private final AtomicInteger notifySeq = new AtomicInteger();

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart by the system, is treated as ACTION_START, so
        // foreground state and the loops are set up again.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_SILENT.equals(action)) {
            // A missing extra reads as true, which silences notifications.
            silent = intent.getBooleanExtra("silent", true);
            return START_STICKY;
        }
        // 前台保活（Android 10+ 显式带 dataSync）
        Notification notif = buildServiceNotification();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1001, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1001, notif);
        }
        // Repeated start commands only refresh the foreground notification; the guard stops
        // duplicate sockets, poll threads and timers.
        if (!running) {
            running = true;
            for (WsHolder h : holders) connectWs(h);
            startPollLoop();
            startPing();
        }
        return START_STICKY;   // 被系统杀后尝试重建
    }

    @Override
    public void onDestroy() {
        // Cleared before the sockets close so the onClosed callbacks they trigger find running
        // false and do not schedule reconnects.
        running = false;
        for (WsHolder h : holders) closeWs(h);
        if (pollThread != null) pollThread.interrupt();
        if (pingTimer != null) pingTimer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ===================== WebSocket =====================

    private String wsUrl() {
        // 站点 http(s)://host -> ws(s)://host:port
        String site = Prefs.site(this);
        String host = site.replaceFirst("^https?://", "");
        int port = Prefs.wsPort(this);
        return (site.startsWith("https") ? "wss://" : "ws://") + host + ":" + port;
    }

    private void connectWs(final WsHolder h) {
        if (!running) return;
        // Gives e.g. "device_user_<deviceId>", so each channel's socket authenticates as its own
        // uid.
        final String uid = "device_" + h.channel + "_" + Prefs.deviceId(this);
        Request req = new Request.Builder().url(wsUrl()).build();
        h.ws = http.newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) {
                h.open = true;
                // A successful open resets the delay to 3 seconds, so the next drop reconnects
                // quickly.
                h.backoff = 3;
                try {
                    JSONObject auth = new JSONObject().put("type", "auth").put("uid", uid);
                    ws.send(auth.toString());
                } catch (Exception ignored) {}
            }
            @Override public void onMessage(WebSocket ws, String text) { handlePush(text); }
            @Override public void onMessage(WebSocket ws, ByteString bytes) {}
            // Both failure and close schedule a reconnect; open is cleared first so the poll loop
            // covers this channel in the meantime.
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) {
                h.open = false; scheduleReconnect(h);
            }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                h.open = false; scheduleReconnect(h);
            }
        });
    }

    private void scheduleReconnect(final WsHolder h) {
        if (!running) return;
        final long delay = h.backoff;
        // The delay doubles with a 60-second cap: 3, 6, 12, 24, 48, 60, 60 seconds; each attempt
        // creates its own Timer, cancelled once its task has run so its thread ends.
        h.backoff = Math.min(h.backoff * 2, 60);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override public void run() { timer.cancel(); if (running) connectWs(h); }
        }, delay * 1000);
    }

    private void closeWs(WsHolder h) {
        // Close code 1000 is a normal closure; any exception is swallowed so shutdown continues.
        try { if (h.ws != null) h.ws.close(1000, "bye"); } catch (Exception ignored) {}
        h.open = false;
    }

    private void startPing() {
        if (pingTimer != null) return;
        pingTimer = new Timer();
        // A one-element array gives the anonymous task a mutable counter; at 30 s per tick, every
        // tenth tick is 300 s.
        final int[] tick = {0};
        pingTimer.schedule(new TimerTask() {
            @Override public void run() {
                if (!running) return;
                for (WsHolder h : holders) {
                    try {
                        // WebSocket 心跳
                        if (h.open && h.ws != null) h.ws.send("{\"type\":\"ping\"}");
                    } catch (Exception ignored) {}
                }
                // 设备在线心跳（每 ~5 分钟一次上报）
                tick[0]++;
                if (tick[0] % 10 == 0) deviceHeartbeat();
            }
        }, 30000, 30000);
        // The timer first fires after 30 s, so this call reports the device online straight away.
        deviceHeartbeat();   // 进服务立即上报一次在线
    }

    // 上报设备在线
    private void deviceHeartbeat() {
        // Posts a heartbeat form for each channel asynchronously; failures and non-404 responses
        // are ignored.
        String site = Prefs.site(this);
        for (String ch : CHANNELS) {
            try {
                final FormBody body = new FormBody.Builder()
                        .add("channel", ch)
                        .add("device_id", Prefs.deviceId(this))
                        .add("app_version", "4.8.0")
                        .build();
                Request req = new Request.Builder().url(site + "/app/device/heartbeat").post(body).build();
                http.newCall(req).enqueue(new Callback() {
                    @Override public void onResponse(Call c, Response r) throws IOException {
                        int code = r.code();
                        try { r.close(); } catch (Exception ignored) {}
                        // Only a 404 triggers one retry of the same body on the query-style route;
                        // the response is closed first.
                        if (code == 404) { // 兼容无重写
                            try {
                                Request q = new Request.Builder().url(site + "/index.php?s=/app/device/heartbeat").post(body).build();
                                http.newCall(q).enqueue(new Callback() {
                                    @Override public void onResponse(Call cc, Response rr) throws IOException { try { rr.close(); } catch (Exception ee) {} }
                                    @Override public void onFailure(Call cc, IOException e) {}
                                });
                            } catch (Exception ignored) {}
                        }
                    }
                    @Override public void onFailure(Call c, IOException e) {}
                });
            } catch (Exception ignored) {}
        }
    }

    // ===================== 消息 -> 通知 =====================

    private void handlePush(String text) {
        try {
            JSONObject root = new JSONObject(text);
            // Only events of type "message" that carry a message object lead to a notification;
            // pings, other types and parse errors are dropped.
            if (!"message".equals(root.optString("type", ""))) return;
            JSONObject m = root.optJSONObject("message");
            if (m == null) return;
            // While silent, the message is discarded rather than held for later.
            if (silent) return;                 // 静默时不弹
            notifyMessage(
                    m.optString("conversation_id", "0"),
                    m.optString("msg_type", "text"),
                    m.optString("content", ""));
        } catch (Exception ignored) {}
    }

    private void handlePollBody(String text, boolean initial) {
        try {
            JSONObject root = new JSONObject(text);
            // The body must have code 0 and a data object, otherwise it is ignored.
            if (root.optInt("code", -1) != 0) return;
            JSONObject data = root.optJSONObject("data");
            if (data == null) return;
            JSONArray arr = data.optJSONArray("messages");
            // 首次无游标轮询不弹系统通知，避免刷屏
            if (arr == null || initial) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.getJSONObject(i);
                // While silent, messages are skipped. Preview text falls back from body to title
                // to a default.
                if (silent) continue;
                notifyMessage(
                        m.optString("conversation_id", "0"),
                        m.optString("msg_type", "text"),
                        m.optString("body", m.optString("title", "您有新消息")));
            }
        } catch (Exception ignored) {}
    }

    private void notifyMessage(String convId, String msgType, String content) {
        String preview = prettyContent(msgType, content);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent open = new Intent(this, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        open.putExtra("conv_id", convId);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the current time plus a running count, mod 100000 (0 to 99999), so
        // each notification gets a separate PendingIntent with its own conv_id extra.
        int id = (int) ((System.currentTimeMillis() + notifySeq.getAndIncrement()) % 100000);
        PendingIntent pi = PendingIntent.getActivity(this,
                id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        // On API 26+ the high-importance message channel sets the urgency; older versions set the
        // priority directly.
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(this, CH_MESSAGE);
        } else {
            b = new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH);
        }
        Notification n = b
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("嘉楠客服")
                .setContentText(preview)
                .setStyle(new Notification.BigTextStyle().bigText(preview))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        // The notification id is the same value, so separate messages do not replace each other;
        // errors are swallowed.
        try { nm.notify(id, n); } catch (Exception ignored) {}
    }

    private String prettyContent(String type, String content) {
        // text 用去标签后的纯文本预览
        if ("text".equals(type) && content != null && !content.isEmpty()) {
            // Strips anything in angle brackets, e.g. "<b>hi</b> " becomes "hi"; if nothing
            // remains, the type switch below decides.
            String plain = content.replaceAll("<[^>]+>", "").trim();
            if (!plain.isEmpty()) return plain;
        }
        switch (type == null ? "" : type) {
            case "image": return "[图片]";
            case "voice": return "[语音]";
            case "file":  return "[文件]";
        }
        // Unknown types show the raw content, or the default text when it is empty.
        return (content == null || content.isEmpty()) ? "您有新消息" : content;
    }

    // ===================== 长轮询兜底 =====================

    private void startPollLoop() {
        pollThread = new Thread(this::runPoll, "kf-poll");
        pollThread.start();
    }

    private void runPoll() {
        while (running) {
            try {
                boolean anyPolled = false;
                for (WsHolder h : holders) {
                    // Only channels without an open socket are polled; each pollOnce can block for
                    // up to the 25 s wait.
                    if (!h.open) { anyPolled = true; pollOnce(h.channel); }
                }
                // E.g. with the user socket down, the loop polls user, then sleeps 1.5 s before
                // the next round.
                Thread.sleep(anyPolled ? 1500 : 60000);   // WS 都通时长睡，省电
            } catch (InterruptedException ignored) {
                return;
            } catch (Exception ignored) { }
        }
    }

    private void pollOnce(String channel) {
        try {
            // Cursor 0 means a first poll: wait is 0 so the server answers at once, and
            // handlePollBody shows no notifications for it.
            boolean first = Prefs.lastPushId(this, channel) == 0;
            String site = Prefs.site(this);
            FormBody form = new FormBody.Builder()
                    .add("device_id", Prefs.deviceId(this))
                    .add("channel", channel)
                    .add("last_push_id", String.valueOf(Prefs.lastPushId(this, channel)))
                    .add("wait", first ? "0" : "25")
                    .build();
            // 路由重写优先，404 时走兼容 query 风格
            String url = site + "/app/push/poll";
            Request req = new Request.Builder().url(url).post(form).build();
            Response res = http.newCall(req).execute();
            // A 404 retries the same form on the query-style route.
            if (res.code() == 404) {
                res.close();
                res = http.newCall(new Request.Builder().url(site + "/index.php?s=/app/push/poll").post(form).build())
                        .execute();
            }
            if (res.code() == 200 && res.body() != null) {
                String body = res.body().string();
                handlePollBody(body, first);
                try {
                    JSONObject r = new JSONObject(body);
                    JSONObject d = r.optJSONObject("data");
                    // The cursor becomes the server's data.last_push_id; if that field is missing,
                    // it returns to 0 and the next poll counts as a first poll again.
                    if (d != null) Prefs.setLastPushId(this, channel, d.optLong("last_push_id", 0));
                } catch (Exception ignored) {}
            }
            if (res.body() != null) res.close();
        } catch (Exception ignored) {
            // 断网/超时：下一轮重试
        }
    }

    // ===================== 通知渠道 & 前台通知 =====================

    private void createChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on API 26+; older versions use the builder priority instead.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel svc = new NotificationChannel(CH_SERVICE, "后台保活",
                    NotificationManager.IMPORTANCE_MIN);
            svc.setDescription("保持连接以实时接收消息");
            nm.createNotificationChannel(svc);

            NotificationChannel msg = new NotificationChannel(CH_MESSAGE, "新消息通知",
                    NotificationManager.IMPORTANCE_HIGH);
            msg.enableVibration(true);
            nm.createNotificationChannel(msg);
        }
    }

    private Notification buildServiceNotification() {
        Intent open = new Intent(this, MainActivity.class);
        // Request code 0 is fixed, so this intent is reused for the ongoing notification.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH_SERVICE)
                : new Notification.Builder(this).setPriority(Notification.PRIORITY_MIN);
        return b.setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    // ===================== 内部小结构 =====================

    private static class WsHolder {
        final String channel;
        /**
         * Fields are volatile because OkHttp callbacks write them while the poll thread, ping
         * timer and reconnect timers read them.
         */
        volatile boolean open = false;
        volatile long backoff = 3;
        volatile WebSocket ws;
        WsHolder(String c) { channel = c; }
    }
}
