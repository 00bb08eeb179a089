// Stand-in for androidx.webkit (see WebViewCompat): the page side hands one in to carry replies back.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
