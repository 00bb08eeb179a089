// Stand-in for androidx.webkit, which no registry serves: a plain stand-in for the WebView provider's
// message channel. It keeps each listener with its allowed origins and, as the page side, delivers a
// page's message to the listener only from an allowed origin.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    public interface WebMessageListener { void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy); }
    private static final Map<WebView, Map<String, Channel>> channels = new WeakHashMap<>();
    private WebViewCompat() {}

    /**
     * Rules are stored unchecked, whereas androidx.webkit throws IllegalArgumentException for a
     * malformed rule.
     */
    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
        channels.computeIfAbsent(webView, view -> new HashMap<>()).put(jsObjectName, new Channel(allowedOriginRules, listener));
    }

    /**
     * Page side: a page at sourceOrigin posts data through the object jsObjectName. Delivered only when
     * that object was added to the view and the origin is one of its allowed origins; says whether it was.
     */
    public static boolean postMessageFromPage(WebView webView, String jsObjectName, Uri sourceOrigin, boolean isMainFrame, String data, JavaScriptReplyProxy replyProxy) {
        Channel channel = channels.getOrDefault(webView, Map.of()).get(jsObjectName);
        // Only "*" or the exact origin text matches here, whereas androidx.webkit also accepts
        // subdomain wildcard rules.
        if (channel == null || !(channel.origins.contains("*") || channel.origins.contains(sourceOrigin.toString()))) return false;
        channel.listener.onPostMessage(webView, new WebMessageCompat(data), sourceOrigin, isMainFrame, replyProxy);
        return true;
    }

    private static final class Channel {
        final Set<String> origins; final WebMessageListener listener;
        Channel(Set<String> origins, WebMessageListener listener) { this.origins = origins; this.listener = listener; }
    }
}
