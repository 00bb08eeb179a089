package ro.ixdenix.xunaromail;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startOpensTheMailHomeInOneMailViewOverTheCover() {
        MainActivity app = Harness.start();
        List<WebView> views = Harness.views(app);
        assertEquals(1, views.size());
        assertEquals("https://mail.mailsuite.example/", views.get(0).getUrl());
        assertTrue(Harness.frame(app).findViewWithTag("xunaro-recents-cover") instanceof RecentsCover);
    }

    @Test public void bundledPagesAreServedWithTheirPolicyAndUnlistedOnesAreNot() throws Exception {
        MainActivity app = Harness.start(); WebView web = Harness.active(app);
        WebResourceResponse home = Harness.serve(web, "https://mail.mailsuite.example/inbox", Map.of());
        assertEquals(200, home.getStatusCode());
        assertEquals("text/html", home.getMimeType());
        assertEquals("no-store", home.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", home.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(home.getResponseHeaders().get("Content-Security-Policy").contains("frame-src 'self'; object-src 'none'"));
        assertTrue(new String(home.getData().readAllBytes(), UTF_8).contains("<title>Mail</title>"));
        assertTrue(Harness.serve(web, "https://account.mailsuite.example/settings/email", Map.of()).getResponseHeaders().get("Content-Security-Policy").contains("frame-src 'self' https://mail.mailsuite.example/appearance-bridge.html;"));
        assertTrue(Harness.serve(web, "https://mail.mailsuite.example/appearance-bridge.html", Map.of()).getResponseHeaders().get("Content-Security-Policy").endsWith("; frame-ancestors https://account.mailsuite.example"));
        assertEquals("text/javascript", Harness.serve(web, "https://mail.mailsuite.example/android-app.js", Map.of()).getMimeType());
        WebResourceResponse unlisted = new LocalAssets(app).response("https://mail.mailsuite.example/api/other");
        assertEquals(404, unlisted.getStatusCode());
        assertEquals("Not available in Xunaro Mail.", new String(unlisted.getData().readAllBytes(), UTF_8));
    }
}
