/*
 * Keeps the app's settings in one private SharedPreferences file: the server site root, a
 * generated device ID, the WebSocket port, a poll cursor per channel and the current mode. It also
 * builds the local and remote page URLs for a mode. Every accessor goes through the application
 * context, so any Context can be passed in.
 */
package com.pellatec.kefu;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 存储：站点地址、设备 ID、WS 端口、轮询游标、当前模式。
 */
public class Prefs {
    private static final String FILE = "kf_app";

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // 服务器站点根，不带尾斜杠
    public static String site(Context c) {
        String s = sp(c).getString("site", "");
        if (s == null || s.isEmpty()) s = c.getString(R.string.default_site);
        return trimSlash(s);
    }
    public static void setSite(Context c, String s) {
        // Null or empty input is ignored, so this method never clears the stored site.
        if (s == null || s.isEmpty()) return;
        sp(c).edit().putString("site", trimSlash(s)).apply();
    }

    // 持久化 24 字符设备 ID，首次生成后保存
    public static synchronized String deviceId(Context c) {
        SharedPreferences p = sp(c);
        String id = p.getString("device_id", "");
        if (id == null || id.isEmpty()) {
            // "kf" plus a dashless UUID is 34 characters, and the first 24 are kept, so the ID
            // always starts with "kf"; synchronized stops two first callers in this process from
            // saving different IDs.
            id = ("kf" + UUID.randomUUID().toString()).replace("-", "").substring(0, 24);
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static int wsPort(Context c) { return sp(c).getInt("ws_port", 2345); }
    /**
     * Zero or negative ports are ignored, so reads keep returning the stored value or the 2345
     * default.
     */
    public static void setWsPort(Context c, int p) { if (p > 0) sp(c).edit().putInt("ws_port", p).apply(); }

    // 轮询游标：按频道独立
    public static long lastPushId(Context c, String channel) { return sp(c).getLong("lp_" + channel, 0); }
    public static void setLastPushId(Context c, String channel, long id) {
        // A negative cursor is stored as 0, which pollOnce treats as a first poll.
        sp(c).edit().putLong("lp_" + channel, Math.max(id, 0)).apply();
    }

    // 当前模式 user | agent
    public static String mode(Context c) { return sp(c).getString("mode", "user"); }
    /**
     * Any value other than "agent", including null, is stored as "user".
     */
    public static void setMode(Context c, String m) { sp(c).edit().putString("mode", "agent".equals(m) ? "agent" : "user").apply(); }

    // 当前模式对应的本地离线包页面 URL
    public static String pageUrl(Context c, String mode) {
        return "https://appassets.androidplatform.net/assets/"
                + ("agent".equals(mode) ? "www-agent" : "www-user") + "/index.html";
    }
    public static String remotePageUrl(Context c, String mode) {
        return site(c) + ("agent".equals(mode) ? "/app-agent/index.html" : "/app-user/index.html");
    }

    private static String trimSlash(String s) {
        // The string is trimmed before slashes are stripped, so "a/ " also loses its slash.
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
