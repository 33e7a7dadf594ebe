/*
 * Sets up the Capacitor bridge's WebView and connects the page to Android for file downloads, a
 * multi-line text dialog and clipboard access. onCreate paints the window dark before
 * super.onCreate. It then tunes the WebView, tags its user agent and exposes ShensuBridge to
 * JavaScript. It also hooks the download listener and URL loading, so both WebView downloads and
 * .mp4 links on one host go to triggerDownload. triggerDownload queues a DownloadManager request
 * that carries the page's User-Agent and cookies. Dialog answers and clipboard reads both return
 * to the page through deliverInputResult, which calls window.__shensuOnNativeInput with the
 * callback id, the text and a canceled flag.
 */
package com.jalnodex.shensu;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 在 super.onCreate 之前把窗口背景设为深色，避免启动时白屏
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#07030F")));
        // 状态栏、导航栏与 DecorView 统一为深紫色
        getWindow().setStatusBarColor(Color.parseColor("#07030F"));
        getWindow().setNavigationBarColor(Color.parseColor("#07030F"));
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#07030F"));

        // super.onCreate creates the bridge, so this.bridge and its WebView are only read after
        // this call.
        super.onCreate(savedInstanceState);

        WebView webView = this.bridge.getWebView();
        // If the bridge has no WebView, nothing below runs, including the JavaScript interface and
        // both download hooks.
        if (webView != null) {
            WebSettings settings = webView.getSettings();

            // 允许 Cookie，包括第三方 Cookie
            android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Third-party cookies are enabled per WebView, which is why this call takes the view
            // and setAcceptCookie does not.
            cm.setAcceptThirdPartyCookies(webView, true);

            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            // 混合内容兼容模式
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // 硬件加速
            webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);

            // 默认缓存策略
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setLoadsImagesAutomatically(true);
            settings.setBlockNetworkImage(false);

            // === 输入法与复制粘贴 ===
            settings.setNeedInitialFocus(true);
            settings.setSaveFormData(true);
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.requestFocus(android.view.View.FOCUS_DOWN);
            // 允许复制粘贴与选区
            webView.setLongClickable(true);
            webView.setHapticFeedbackEnabled(true);

            // 关闭越界滚动效果，背景设为深紫色
            webView.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
            webView.setBackgroundColor(Color.parseColor("#07030F"));

            // UA 标记：让 Web 前端识别原生 App
            String ua = settings.getUserAgentString();
            // The contains check keeps the marker from being appended twice when the current agent
            // string already carries it.
            if (ua != null && !ua.contains("ShensuAndroid")) {
                settings.setUserAgentString(ua + " ShensuAndroid/1.9");
            }

            // 原生桥接：JS 触发下载、输入框与剪贴板
            webView.addJavascriptInterface(new ShensuBridge(this), "ShensuBridge");

            // 接住 WebView 自己识别到的下载地址
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                // guessFileName builds the name from the Content-Disposition header, the URL path
                // and the MIME type, in that order of preference.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                triggerDownload(url, userAgent, fileName, mimetype);
            });

            // 继承 Capacitor 的 BridgeWebViewClient，保留其默认行为，
            // 同时在 shouldOverrideUrlLoading 里截获指定视频主机的 .mp4
            this.bridge.setWebViewClient(new BridgeWebViewClient(this.bridge) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        Uri uri = request.getUrl();
                        String host = (uri != null) ? uri.getHost() : null;
                        String path = (uri != null) ? uri.getPath() : null;

                        // All conditions must hold: a host and path exist, the path ends in .mp4
                        // in any letter case, and the host matches exactly, ignoring case. getPath
                        // excludes the query, so "/v/a.mp4?x=1" still matches.
                        if (host != null && path != null
                                && path.toLowerCase().endsWith(".mp4")
                                && host.equalsIgnoreCase("media.shortclip.example")) {
                            // 视频链接 → 走原生下载
                            String userAgent = view.getSettings().getUserAgentString();
                            triggerDownload(
                                    uri.toString(),
                                    userAgent,
                                    URLUtil.guessFileName(uri.toString(), null, "video/mp4"),
                                    "video/mp4");
                            // Returning true marks the navigation as handled, so the page stays
                            // put while DownloadManager fetches the file.
                            return true; // 拦下，不让 WebView 真去加载
                        }
                    } catch (Exception ignored) {
                    }
                    // Any other URL, or any exception while inspecting one, falls back to
                    // Capacitor's own routing.
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
        }
    }

    /**
     * 把文件交给系统 DownloadManager，带通知，能在下载管理器看到
     */
    private void triggerDownload(String url, String userAgent, String fileName, String mimeType) {
        try {
            // proxy-download 链接追加 cdn302=1 参数
            if (url != null && url.contains("proxy-download") && !url.contains("cdn302=")) {
                // For example, ".../proxy-download?id=7" becomes
                // ".../proxy-download?id=7&cdn302=1". A URL that already carries cdn302= is left
                // unchanged.
                url = url + "&cdn302=1";
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if (mimeType != null) {
                request.setMimeType(mimeType);
            }
            if (userAgent != null) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            // 附带 WebView 中的 Cookie
            String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDescription("正在下载: " + fileName);
            request.setTitle(fileName);
            request.allowScanningByMediaScanner();
            // The file is saved in the public Downloads directory under fileName. A null mimeType
            // skips setMimeType above and leaves the type to DownloadManager.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // If the service is unavailable, nothing is queued and no toast appears. The toasts go
            // through runOnUiThread because this method is also reached from JavaScript interface
            // calls, which do not run on the UI thread.
            if (dm != null) {
                dm.enqueue(request);
                runOnUiThread(() ->
                        Toast.makeText(this, "📥 已开始下载 " + fileName, Toast.LENGTH_SHORT).show()
                );
            }
        } catch (Exception e) {
            // Any exception, such as DownloadManager.Request rejecting a non-HTTP(S) Uri, is shown
            // as a long toast instead of propagating.
            runOnUiThread(() ->
                    Toast.makeText(this, "下载失败: " + e.getMessage(), Toast.LENGTH_LONG).show()
            );
        }
    }

    /**
     * 弹一个原生多行输入框
     *
     * @param title    对话框标题
     * @param initial  初始文本
     * @param callbackId Web 端用来匹配请求的标记
     */
    private void showInputDialog(String title, String initial, String callbackId) {
        android.widget.EditText edit = new android.widget.EditText(this);
        // The multi-line flag lets Enter insert a newline instead of ending the input.
        edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        edit.setMinLines(8);
        edit.setMaxLines(20);
        edit.setText(initial);
        if (initial != null && initial.length() > 0) {
            // Places the cursor after the prefilled text. An empty initial string skips this.
            edit.setSelection(initial.length());
        }
        edit.setHint("在这里输入中文…");

        // 给 edit 加点边距（dp）
        android.widget.FrameLayout wrapper = new android.widget.FrameLayout(this);
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        // Converts 16dp to pixels. For example, at density 2.75 the margin is 16 * 2.75 = 44px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        lp.setMargins(pad, 0, pad, 0);
        edit.setLayoutParams(lp);
        wrapper.addView(edit);

        // The negative button dismisses the dialog without firing the cancel listener, so each
        // path reports exactly once. "OK" sends the text, while "Cancel", back and an outside tap
        // send null with canceled true.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(wrapper)
                .setPositiveButton("确定", (dialog, which) -> {
                    String input = edit.getText().toString();
                    deliverInputResult(callbackId, input, false);
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    deliverInputResult(callbackId, null, true);
                })
                .setOnCancelListener(dialog -> deliverInputResult(callbackId, null, true))
                .show();
    }

    /**
     * 把输入结果回调给 Web 端
     */
    private void deliverInputResult(String callbackId, String text, boolean canceled) {
        WebView webView = (this.bridge != null) ? this.bridge.getWebView() : null;
        // Without an id the page cannot match the answer, so nothing is sent. Bridge methods
        // replace a null id with "", which also ends here.
        if (webView == null || callbackId == null || callbackId.isEmpty()) {
            return;
        }
        // Backslashes are doubled first so the escapes added afterwards are not doubled again. For
        // example, the text it's plus a newline becomes 'it\'s\n', and null becomes the bare
        // literal null.
        String payload = text == null ? "null" :
                "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
        // The leading test makes the whole expression a no-op when the page has not defined
        // window.__shensuOnNativeInput.
        String js = "window.__shensuOnNativeInput && window.__shensuOnNativeInput("
                + "'" + callbackId.replace("'", "\\'") + "'"
                + ", " + payload
                + ", " + (canceled ? "true" : "false")
                + ")";
        // post queues the evaluation on the WebView's thread, so it runs after the current dialog
        // or clipboard callback returns.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * 原生桥接：Web 端通过 window.ShensuBridge.xxx 调用
     */
    public class ShensuBridge {
        /**
         * The activity whose bridge, download and dialog helpers every call forwards to.
         */
        private final MainActivity activity;

        ShensuBridge(MainActivity activity) {
            this.activity = activity;
        }

        @android.webkit.JavascriptInterface
        public void downloadFile(String url, String fileName) {
            // Starting from "" instead of null means triggerDownload always adds a User-Agent
            // header, which is blank if the WebView is gone.
            String userAgent = "";
            if (activity.bridge != null && activity.bridge.getWebView() != null) {
                userAgent = activity.bridge.getWebView().getSettings().getUserAgentString();
            }
            // The null MIME type lets DownloadManager decide the type. A missing name falls back
            // to "video.mp4".
            activity.triggerDownload(url, userAgent, fileName != null ? fileName : "video.mp4", null);
        }

        /**
         * 呼出原生多行输入框，结果通过回调传递
         */
        @android.webkit.JavascriptInterface
        public void requestNativeInput(String title, String initial, String callbackId) {
            // JavaScript interface methods run off the UI thread, so the dialog must be built
            // inside runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showInputDialog(
                            title != null ? title : "输入文案",
                            initial != null ? initial : "",
                            callbackId != null ? callbackId : ""
                    );
                }
            });
        }

        /**
         * 读取系统剪贴板。返回通过回调传递
         */
        @android.webkit.JavascriptInterface
        public void readClipboardAsync(String callbackId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = "";
                    try {
                        android.content.ClipboardManager cm =
                                (android.content.ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null && cm.hasPrimaryClip()) {
                            android.content.ClipData clip = cm.getPrimaryClip();
                            if (clip != null && clip.getItemCount() > 0) {
                                // Only the first clip item is read, and coerceToText turns
                                // non-text items such as a URI into text.
                                CharSequence cs = clip.getItemAt(0).coerceToText(activity);
                                text = cs != null ? cs.toString() : "";
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // The result is sent with canceled false even when the clipboard is empty, so
                    // the page receives '' rather than null.
                    activity.deliverInputResult(callbackId != null ? callbackId : "", text, false);
                }
            });
        }

        /**
         * 写入系统剪贴板
         */
        @android.webkit.JavascriptInterface
        public void writeClipboard(String text) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.content.ClipboardManager cm =
                                (android.content.ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null) {
                            // "text" is only the clip's label. A null argument is stored as an
                            // empty string.
                            cm.setPrimaryClip(android.content.ClipData.newPlainText("text",
                                    text != null ? text : ""));
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }
}
