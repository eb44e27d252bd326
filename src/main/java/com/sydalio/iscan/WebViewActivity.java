/*
 * Shows a page bundled in the app's assets in a WebView, with JavaScript and DOM storage enabled,
 * a close button that finishes the activity, and an optional action bar title; the title and the
 * asset path both come from intent extras.
 */
package com.sydalio.iscan;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // 初始化 WebView
        WebView webView = findViewById(R.id.webview);

        // 初始化关闭按钮
        ImageButton btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v -> finish());

        // 获取传递的标题
        String title = getIntent().getStringExtra("title");

        // 设置 Toolbar 标题
        if (getSupportActionBar() != null && title != null) {
            getSupportActionBar().setTitle(title); // 动态设置标题
        }

        // 获取传递的文件路径（assetPath）
        String assetPath = getIntent().getStringExtra("assetPath");

        // 配置 WebSettings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 启用 JavaScript
        webSettings.setDomStorageEnabled(true); // 启用 DOM 存储

        // 加载指定的 URL 或文件
        if (assetPath != null && !assetPath.isEmpty()) {
            String fileUrl = "file:///android_asset/" + assetPath;
            webView.loadUrl(fileUrl); // 动态加载 assets 文件
        }
    }

}
