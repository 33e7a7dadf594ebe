/*
 * Robolectric tests that build MainActivity with a registered WebView package and then drive its
 * WebView from outside. They push data in through the download listener, the WebView client's URL
 * override, and the JavaScript interface registered as ShensuBridge. They then check what comes
 * out: DownloadManager requests, toasts, started intents, clipboard contents and the last script
 * evaluated in the page. Most actions post work to the main looper, so each step idles it before
 * asserting.
 */
package com.jalnodex.shensu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected colour of the decor view background, status bar and navigation bar after setup.
     */
    private static final int DARK = Color.parseColor("#07030F");
    private MainActivity activity;
    private WebView webView;
    private MainActivity.ShensuBridge bridge;
    private ShadowDownloadManager downloads;

    @Before
    public void launch() {
        // Registers a current WebView package with the shadow before the activity is built, so it
        // is already in place while setup runs.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // Looks the bridge up by the name it was registered under; the result is null if nothing
        // was registered, which the first test checks.
        bridge = (MainActivity.ShensuBridge) shadowOf(webView).getJavascriptInterface("ShensuBridge");
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void startDarkensWindowAndSetsUpWebView() {
        assertEquals(DARK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(DARK, activity.getWindow().getStatusBarColor());
        assertEquals(DARK, activity.getWindow().getNavigationBarColor());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        String ua = webView.getSettings().getUserAgentString();
        assertTrue(ua.endsWith(" ShensuAndroid/1.9"));
        // The marker must appear exactly once, so the test fails if setup appends it a second
        // time.
        assertEquals(ua.indexOf("ShensuAndroid"), ua.lastIndexOf("ShensuAndroid"));
        assertNotNull(bridge);
        assertNotNull(shadowOf(webView).getDownloadListener());
        // Checks that the installed client is a class nested inside MainActivity.
        assertEquals(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
    }

    @Test
    public void pageDownloadOfProxyUrlIsQueuedWithCdnFlagAndCookie() {
        String url = "https://cdn.example/proxy-download?id=7";
        CookieManager.getInstance().setCookie(url, "sid=abc");
        shadowOf(webView).getDownloadListener().onDownloadStart(
                url, "TestAgent", "attachment; filename=\"clip.mp4\"", "video/mp4", 10);
        // Runs the posted work so the request and the toast exist before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // A proxy-download URL gains an extra query flag, so ?id=7 is expected to become
        // ?id=7&cdn302=1.
        assertEquals(url + "&cdn302=1", request.getUri().toString());
        assertEquals("video/mp4", request.getMimeType());
        // The title comes from the filename in the Content-Disposition value.
        assertEquals("clip.mp4", request.getTitle());
        assertEquals("正在下载: clip.mp4", request.getDescription());
        assertTrue(request.getDestination().toString().endsWith("/Download/clip.mp4"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        // The cookie set for this URL through CookieManager must be copied onto the request as a
        // Cookie header.
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
        assertEquals("📥 已开始下载 clip.mp4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoLinkIsDownloadedAndOtherHostsGoToCapacitor() {
        // Mixed-case host and extension still count as a video download, and the URL is queued
        // exactly as given, without the flag.
        assertTrue(open("https://MEDIA.ShortClip.example/v/Clip.MP4"));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("video/mp4", request.getMimeType());
        assertEquals("https://MEDIA.ShortClip.example/v/Clip.MP4", request.getUri().toString());

        // The same path on another host is handed off as an ACTION_VIEW intent, but it is still
        // reported as overridden.
        assertTrue(open("https://other.example/v/clip.mp4"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://other.example/v/clip.mp4", viewer.getDataString());
        // Expects false for this URL, and no further download request is queued.
        assertFalse(open("https://localhost/page"));
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void bridgeDownloadNamesFileVideoMp4AndReportsRefusedUrl() {
        // A null filename falls back to video.mp4.
        bridge.downloadFile("https://cdn.example/a", null);
        assertEquals("video.mp4", shadowOf(downloads.getRequest(0)).getTitle());

        // An ftp URL must not be queued; the count stays at 1, and the failure toast is only
        // visible after idling.
        bridge.downloadFile("ftp://cdn.example/a.mp4", "a.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloads.getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败: "));
    }

    @Test
    public void nativeInputHandsTextOrCancelToThePage() {
        AlertDialog dialog = input("cb1");
        assertEquals("输入文案", shadowOf(dialog).getTitle().toString());
        EditText field = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // The field is prefilled with the second argument passed to requestNativeInput.
        assertEquals("起", field.getText().toString());
        // The text holds an apostrophe, a backslash, a newline and double quotes. Expected
        // escaping: ' becomes \', a backslash becomes \\, a newline becomes \n, and double quotes
        // are left alone.
        field.setText("it's\\\n\"ok\"");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("window.__shensuOnNativeInput && window.__shensuOnNativeInput('cb1', 'it\\'s\\\\\\n\"ok\"', false)",
                shadowOf(webView).getLastEvaluatedJavascript());

        // Cancelling passes null text with the cancelled flag set to true.
        press(input("cb2"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("window.__shensuOnNativeInput && window.__shensuOnNativeInput('cb2', null, true)",
                shadowOf(webView).getLastEvaluatedJavascript());
        // A back press cancels the same way as the negative button.
        input("cb3").onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__shensuOnNativeInput && window.__shensuOnNativeInput('cb3', null, true)",
                shadowOf(webView).getLastEvaluatedJavascript());

        // With an empty callback id, the last script evaluated must still name cb3, so no call for
        // the empty id reaches the page.
        press(input(""), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'cb3'"));
    }

    @Test
    public void clipboardWrittenByPageIsReadBack() {
        bridge.writeClipboard("复制的文字");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制的文字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Clipboard text comes back through the same page callback as dialog input, with the
        // cancelled flag false; idling lets the asynchronous read finish.
        bridge.readClipboardAsync("cb9");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__shensuOnNativeInput && window.__shensuOnNativeInput('cb9', '复制的文字', false)",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    /**
     * Opens the input dialog with a null first argument and "起" as the prefill, then returns the
     * latest dialog shown.
     */
    private AlertDialog input(String callbackId) {
        bridge.requestNativeInput(null, "起", callbackId);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the script evaluation posted by the button handler has run.
     */
    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a main-frame GET with a user gesture to the installed client and returns whether it
     * overrode loading, after flushing any downloads, intents or toasts that it posted.
     */
    private boolean open(String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        boolean overridden = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
        shadowOf(Looper.getMainLooper()).idle();
        return overridden;
    }
}
