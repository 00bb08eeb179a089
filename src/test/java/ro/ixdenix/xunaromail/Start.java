package ro.ixdenix.xunaromail;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: MainActivity from its launcher intent in Robolectric, the host, then what it
 * shows. The plain test run skips this class; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity app = Harness.start(); WebView web = Harness.active(app); String url = web.getUrl();
        WebResourceResponse page = Harness.serve(web, url, Map.of());
        String html = new String(page.getData().readAllBytes(), UTF_8);
        System.out.println("Xunaro Mail shows " + url + ": " + page.getStatusCode() + " " + page.getMimeType() + ", title \"" + html.replaceAll("(?s).*<title>(.*)</title>.*", "$1") + "\"");
    }
}
