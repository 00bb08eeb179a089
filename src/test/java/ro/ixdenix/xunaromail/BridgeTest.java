package ro.ixdenix.xunaromail;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.ixdenix.xunaromail.Harness.call;
import static ro.ixdenix.xunaromail.Harness.json;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String MAIL = "https://mail.mailsuite.example", ERROR = "Could not complete the request. Please try again.";
    private MainActivity app;
    private WebView mail;

    @Before public void start() throws Exception { TestServer.start(); app = Harness.start(); mail = Harness.active(app); }
    private static String base64(String text) { return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP); }
    private static String text(JSONObject reply) { return new String(Base64.decode(reply.optString("body"), Base64.DEFAULT), UTF_8); }
    private String[] cacheFiles() { return app.getCacheDir().list((folder, name) -> name.startsWith("mail-")); }
    /** The sign-in page opens a second view; the mail view is shown again. */
    private WebView openAuthAndReturn() { Harness.open(app, MAIL + "/login/"); WebView auth = Harness.active(app); Harness.open(app, MAIL + "/inbox"); return auth; }

    @Test public void fetchCarriesOriginCookiesAndAllowedHeadersAndStoresCookies() throws Exception {
        TestServer.on("/api/me", 200, "application/json", "{\"name\":\"Ana\"}".getBytes(UTF_8), "Set-Cookie", "session=s1; Path=/", "Content-Disposition", "inline", "X-Other", "no");
        CookieManager.getInstance().setCookie(MAIL + "/", "pref=dark");
        JSONObject reply = call(mail, json("op", "fetch", "id", "7", "url", MAIL + "/api/me", "headers", new JSONArray("[[\"X-CSRF-Token\",\"t1\"],[\"X-Evil\",\"e\"]]")));
        assertEquals("7", reply.getString("id"));
        assertEquals(200, reply.getInt("status"));
        assertEquals(new JSONArray("[[\"Content-Type\",\"application/json\"],[\"Content-Disposition\",\"inline\"],[\"Content-Length\",\"14\"]]").toString(), reply.getJSONArray("headers").toString());
        assertEquals("{\"name\":\"Ana\"}", text(reply));
        TestServer.Request got = TestServer.last("/api/me");
        assertEquals("GET", got.method());
        assertEquals(MAIL, got.headers().getFirst("Origin"));
        assertEquals("application/json", got.headers().getFirst("Accept"));
        assertTrue(got.headers().getFirst("Cookie").contains("pref=dark"));
        assertEquals("t1", got.headers().getFirst("X-CSRF-Token"));
        assertNull(got.headers().getFirst("X-Evil"));
        assertTrue(CookieManager.getInstance().getCookie(MAIL + "/api/me").contains("session=s1"));

        call(mail, json("op", "fetch", "id", "8", "url", MAIL + "/api/me", "method", "POST", "body", base64("{\"a\":1}")));
        assertEquals("POST", TestServer.last("/api/me").method());
        assertEquals("{\"a\":1}", new String(TestServer.last("/api/me").body(), UTF_8));

        JSONObject refused = call(mail, json("op", "fetch", "id", "9", "url", "https://example.org/api/me"));
        assertEquals(503, refused.getInt("status"));
        assertEquals("{\"error\":\"Could not connect. Check your internet connection and try again.\"}", text(refused));
    }

    @Test public void aSignInWithAnAccountOrASignOutDropsTheOtherViews() throws Exception {
        WebView auth = openAuthAndReturn();
        TestServer.on("/api/me/login", 200, "application/json", "{}".getBytes(UTF_8));
        call(mail, json("op", "fetch", "id", "1", "url", MAIL + "/api/me/login", "method", "POST"));
        assertEquals(2, Harness.views(app).size());
        TestServer.on("/api/me/login", 200, "application/json", "{\"account\":{\"id\":1}}".getBytes(UTF_8));
        call(mail, json("op", "fetch", "id", "2", "url", MAIL + "/api/me/login", "method", "POST"));
        assertTrue(shadowOf(auth).wasDestroyCalled());
        assertEquals(1, Harness.views(app).size());
        Harness.open(app, MAIL + "/login/");
        assertTrue(shadowOf(mail).wasDestroyCalled());

        WebView login = Harness.active(app); Harness.open(app, MAIL + "/");
        WebView home = Harness.active(app); assertNotEquals(login, home);
        TestServer.on("/api/logout", 200, "application/json", "{}".getBytes(UTF_8));
        call(home, json("op", "fetch", "id", "3", "url", MAIL + "/api/logout", "method", "POST"));
        assertTrue(shadowOf(login).wasDestroyCalled());

        // The reply lands after the user has moved to another view: that view stays on screen.
        Harness.open(app, MAIL + "/login/"); WebView shown = Harness.active(app);
        Harness.open(app, MAIL + "/"); WebView sender = Harness.active(app); Harness.open(app, MAIL + "/login/");
        call(sender, json("op", "fetch", "id", "4", "url", MAIL + "/api/me/login", "method", "POST"));
        assertFalse(shadowOf(shown).wasDestroyCalled());
        assertEquals(shown, Harness.active(app));
    }

    @Test public void uploadsSendTheirChunksAndAreBoundToViewOriginAndCount() throws Exception {
        TestServer.on("/api/upload", 201, "application/json", "{}".getBytes(UTF_8));
        JSONObject start = json("op", "uploadStart", "id", "1", "url", MAIL + "/api/upload", "method", "POST");
        String token = call(mail, start).getString("token");
        call(mail, json("op", "uploadChunk", "id", "2", "token", token, "body", base64("hello ")));
        call(mail, json("op", "uploadChunk", "id", "3", "token", token, "body", base64("world")));
        assertEquals(201, call(mail, json("op", "uploadSend", "id", "4", "token", token)).getInt("status"));
        assertEquals("hello world", new String(TestServer.last("/api/upload").body(), UTF_8));
        Harness.await(() -> cacheFiles().length == 0);
        assertEquals(0, cacheFiles().length);

        String cancelled = call(mail, start).getString("token");
        call(mail, json("op", "uploadCancel", "id", "5", "token", cancelled));
        assertEquals(0, cacheFiles().length);

        String open = call(mail, start).getString("token");
        WebView auth = openAuthAndReturn();
        JSONObject chunk = json("op", "uploadChunk", "id", "6", "token", open, "body", base64("x"));
        assertEquals(ERROR, call(auth, chunk).getString("error"));
        Harness.Replies replies = new Harness.Replies();
        Harness.post(mail, "https://account.mailsuite.example", true, chunk.toString(), replies);
        assertEquals(ERROR, replies.list.get(0).getString("error"));
        for (int i = 0; i < 3; i++) call(mail, start);
        JSONObject fifth = call(mail, start);
        assertEquals(ERROR, fifth.getString("error"));
        assertEquals("1", fifth.getString("id"));
        // Uploads go with their page: a reload, a chunk that fails to decode, an invalidated view.
        shadowOf(mail).getWebViewClient().onPageStarted(mail, MAIL + "/", null);
        assertEquals(0, cacheFiles().length);
        String bad = call(mail, start).getString("token");
        assertEquals(ERROR, call(mail, json("op", "uploadChunk", "id", "7", "token", bad, "body", "A")).getString("error"));
        assertEquals(0, cacheFiles().length);
        call(auth, start);
        TestServer.on("/api/logout", 200, "application/json", "{}".getBytes(UTF_8));
        call(mail, json("op", "fetch", "id", "8", "url", MAIL + "/api/logout", "method", "POST"));
        assertEquals(0, cacheFiles().length);
    }

    @Test public void saveCopiesTheBodyToTheChosenDocumentOrDropsIt() throws Exception {
        call(mail, json("op", "save", "id", "1", "body", base64("report"), "type", "text/csv", "name", "report.csv"));
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("text/csv", create.getType());
        assertEquals("report.csv", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/report.csv"); ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, written);
        shadowOf(app).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        Harness.await(() -> cacheFiles().length == 0);
        assertEquals("report", written.toString(UTF_8));

        call(mail, json("op", "save", "id", "2", "body", base64("draft")));
        assertEquals(1, cacheFiles().length);
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, cacheFiles().length);
        assertEquals(ERROR, call(mail, json("op", "save", "id", "3", "body", "A")).getString("error"));
        assertEquals(0, cacheFiles().length);
    }

    @Test public void copyPutsTextOnTheClipboardUpToItsCap() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        call(mail, json("op", "copy", "id", "1", "text", "alias@mail.mailsuite.example"));
        assertEquals("alias@mail.mailsuite.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("2", call(mail, json("op", "copy", "id", "2", "text", "x".repeat(10001))).getString("id"));
        assertEquals("alias@mail.mailsuite.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void externalLinksAskFirstAndSupportOpensDirectly() throws Exception {
        call(mail, json("op", "external", "id", "1", "url", "https://example.org/a?b=1"));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://example.org/a?b=1", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a?b=1", view.getDataString());
        call(mail, json("op", "external", "id", "2", "url", "javascript:alert(1)"));
        call(mail, json("op", "external", "id", "3", "url", "file:///etc/hosts"));
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        call(mail, json("op", "external", "id", "4", "url", "https://account.mailsuite.example/support/contact?x=1"));
        assertEquals("https://account.mailsuite.example/support", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void routeResultLoadsOnlyTheLatestUnhandledRoute() throws Exception {
        openAuthAndReturn();
        String route = shadowOf(mail).getLastEvaluatedJavascript();
        long latest = Long.parseLong(route.replaceAll(".*,(\\d+)\\),true\\):false$", "$1"));
        Harness.script(mail, "true");
        call(mail, json("op", "routeResult", "id", "1", "routeId", latest - 1, "handled", false, "url", MAIL + "/sent"));
        call(mail, json("op", "routeResult", "id", "2", "routeId", latest, "handled", true, "url", MAIL + "/sent"));
        assertEquals(MAIL + "/", mail.getUrl());
        call(mail, json("op", "routeResult", "id", "3", "routeId", latest, "handled", false, "url", MAIL + "/sent"));
        assertEquals(MAIL + "/sent", mail.getUrl());
    }

    @Test public void onlyTheMainFrameOfAnAllowedOriginIsAnswered() throws Exception {
        Harness.Replies replies = new Harness.Replies();
        String copy = json("op", "copy", "id", "1", "text", "t").toString();
        Harness.post(mail, MAIL, false, copy, replies);
        assertFalse(Harness.post(mail, "https://example.org", true, copy, replies));
        ShadowLooper.idleMainLooper();
        assertTrue(replies.list.isEmpty());
    }

    @Test public void networkRules() throws Exception {
        assertEquals(4, NetworkClient.read(new ByteArrayInputStream(new byte[4]), 4).length);
        assertThrows(IOException.class, () -> NetworkClient.read(new ByteArrayInputStream(new byte[5]), 4));
        assertTrue(NetworkClient.allowedHeader("X-Xunaro-Security") && NetworkClient.allowedHeader("CONTENT-TYPE"));
        assertFalse(NetworkClient.allowedHeader("Authorization"));
        assertThrows(IOException.class, () -> NetworkClient.fetch(json("url", MAIL + "/inbox"), MAIL));
        assertThrows(IOException.class, () -> NetworkClient.fetch(json("url", MAIL + "/api/me", "method", "PUT"), MAIL));
    }
}
