// Stand-in for androidx.webkit (see WebViewCompat): the stand-in's message channel is always there.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    private WebViewFeature() {}

    /**
     * Only this one name reports supported, whatever the device's WebView offers.
     */
    public static boolean isFeatureSupported(String feature) { return WEB_MESSAGE_LISTENER.equals(feature); }
}
