/*
 * The app's start and only screen: a WebView that shows the current mode's remote page. It starts
 * PushService, and tells it to stay silent while the screen is in front and to notify once it has
 * gone behind. A notification's tap brings it back with a conv_id extra, which opens that
 * conversation's page.
 */
package com.pellatec.kefu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 主界面：WebView 加载客服页面，并启动后台推送服务。
 */
public class MainActivity extends Activity {

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());   // 站内跳转留在 WebView
        setContentView(web);
        load(getIntent());

        Intent start = new Intent(this, PushService.class).setAction(PushService.ACTION_START);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(start);
        } else {
            startService(start);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    // 点击通知回到已打开的界面
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        load(intent);
    }

    // 前台时静默，退到后台后新消息走系统通知
    @Override
    protected void onStart() {
        super.onStart();
        setSilent(true);
    }

    @Override
    protected void onStop() {
        setSilent(false);
        super.onStop();
    }

    private void load(Intent intent) {
        String url = Prefs.remotePageUrl(this, Prefs.mode(this));
        String convId = intent == null ? null : intent.getStringExtra("conv_id");
        if (convId != null) url += "?conv_id=" + Uri.encode(convId);
        web.loadUrl(url);
    }

    private void setSilent(boolean s) {
        startService(new Intent(this, PushService.class)
                .setAction(PushService.ACTION_SILENT)
                .putExtra("silent", s));
    }
}
