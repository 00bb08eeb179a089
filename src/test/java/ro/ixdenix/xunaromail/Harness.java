package ro.ixdenix.xunaromail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the launcher does and talks to it as its pages would. */
final class Harness {
    /** The last app started, to drive its lifecycle. */
    static ActivityController<MainActivity> controller;
    static MainActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("ro.ixdenix.xunaromail", MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup(); controller.windowFocusChanged(true); return controller.get();
    }
    static ViewGroup frame(MainActivity app) { return (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0); }
    static List<WebView> views(MainActivity app) { List<WebView> views = new ArrayList<>(); ViewGroup frame = frame(app); for (int i = 0; i < frame.getChildCount(); i++) if (frame.getChildAt(i) instanceof WebView web) views.add(web); return views; }
    /** The WebView on top, which navigate() makes the active one. */
    static WebView active(MainActivity app) { List<WebView> views = views(app); return views.get(views.size() - 1); }
    static void await(BooleanSupplier done) throws InterruptedException { for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); } ShadowLooper.idleMainLooper(); }
    /** Answers the view's last evaluateJavascript callback as the page would. */
    static void script(WebView web, String value) { shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value); }

    /** Replies that the app posted back to one page message. */
    static final class Replies extends JavaScriptReplyProxy { final List<JSONObject> list = new ArrayList<>(); @Override public void postMessage(String message) { try { list.add(new JSONObject(message)); } catch (Exception e) { throw new AssertionError(e); } } }
    static boolean post(WebView web, String origin, boolean main, String message, Replies replies) { return WebViewCompat.postMessageFromPage(web, "XunaroNative", Uri.parse(origin), main, message, replies); }
    /** Posts from the mail page's main frame and waits for the reply. */
    static JSONObject call(WebView web, JSONObject message) throws Exception { Replies replies = new Replies(); post(web, "https://" + AppPolicy.MAIL, true, message.toString(), replies); await(() -> !replies.list.isEmpty()); return replies.list.get(0); }

    /** A link followed in a view, as its WebViewClient is asked; open() follows one in the active view's main frame. */
    static boolean follow(WebView web, String url, boolean mainFrame) { return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, "GET", Map.of(), mainFrame)); }
    static boolean open(MainActivity app, String url) { return follow(active(app), url, true); }
    /** What the view's WebViewClient serves for a GET. */
    static WebResourceResponse serve(WebView web, String url, Map<String, String> headers) { return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, "GET", headers, true)); }
    static JSONObject json(Object... pairs) throws Exception { JSONObject json = new JSONObject(); for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]); return json; }

    private static WebResourceRequest request(String url, String method, Map<String, String> headers, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
