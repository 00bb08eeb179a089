// Stand-in for androidx.webkit (see WebViewCompat): the text of one message a page posted.
package androidx.webkit;

public class WebMessageCompat {
    private final String data;
    public WebMessageCompat(String data) { this.data = data; }

    public String getData() { return data; }
}
