/*
 * Drives MainActivity's WebViews through Harness and TestServer to check how links are routed,
 * downloads saved, images and files served, and camera access granted, and how back, recents and
 * renderer crashes are handled. Before each test the server and activity start, and the first
 * active view is held as mail, the view every other view is compared with. Links on the mail
 * origin are expected to land in one view per kind, reusing an existing one, while outside links
 * and downloads stop at a confirmation dialog. Many outcomes depend on a script answer handed in
 * with Harness.script, so each test fixes that answer before asserting.
 */
package ro.ixdenix.xunaromail;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static final String MAIL = "https://mail.mailsuite.example";
    private MainActivity app;
    private WebView mail;

    @Before public void start() throws Exception { TestServer.start(); app = Harness.start(); mail = Harness.active(app); }

    @Test public void linksOpenOneViewPerKindAndAskBeforeLeaving() throws Exception {
        // Opening the sign-in page is expected to make a second view and hide mail rather than
        // navigate it.
        assertTrue(Harness.open(app, MAIL + "/login/"));
        WebView auth = Harness.active(app);
        assertEquals(MAIL + "/login/", auth.getUrl());
        assertEquals(View.GONE, mail.getVisibility());
        // Returning to a mail page must reuse the existing view, and the route is first offered to
        // the page by calling window.XunaroMobileRoute with the JSON-quoted URL.
        Harness.open(app, MAIL + "/inbox");
        assertSame(mail, Harness.active(app));
        assertEquals(2, Harness.views(app).size());
        assertTrue(shadowOf(mail).getLastEvaluatedJavascript().contains("window.XunaroMobileRoute(" + JSONObject.quote(MAIL + "/inbox")));
        // With the answer false, the view is expected to end up at the inbox URL itself.
        Harness.script(mail, "false");
        assertEquals(MAIL + "/inbox", mail.getUrl());
        // Following the login link from mail and a settings link from the sign-in view must give
        // false and true, and neither may add a third view.
        assertFalse(Harness.follow(mail, MAIL + "/login/", false));
        assertTrue(Harness.follow(auth, MAIL + "/settings", true));
        assertEquals(2, Harness.views(app).size());
        // A host outside the mail domain is not loaded but shown in a confirmation dialog with
        // Open and Cancel.
        Harness.open(app, "https://example.org/news");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://example.org/news", shadowOf(ask).getMessage().toString());
        assertEquals("Open", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // A new-window request takes its URL from the anchor under the last hit test, returns
        // false so no window is made, and asks the same question.
        shadowOf(mail).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/new"));
        assertFalse(shadowOf(mail).getWebChromeClient().onCreateWindow(mail, false, true, null));
        assertEquals("https://example.org/new", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A download of an outside file stops at the same dialog instead of starting.
        shadowOf(mail).getDownloadListener().onDownloadStart("https://example.org/file.zip", "", "", "application/zip", 3);
        assertEquals("https://example.org/file.zip", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The report page is expected to open outside the app at the account host's support URL.
        Harness.open(app, MAIL + "/report");
        assertEquals("https://account.mailsuite.example/support", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void attachmentsAreDownloadedAndSavedUnderTheirName() throws Exception {
        byte[] pdf = "%PDF-1.4".getBytes(UTF_8);
        // The response carries both filename and filename*, and the test expects filename* to win:
        // percent-decoded as UTF-8, r%C3%A9sum%C3%A9%2Fx.pdf becomes résumé/x.pdf, the slash then
        // becomes an underscore, and the MIME parameter is dropped from application/pdf; x=y.
        TestServer.on("/api/attachments/5", 200, "application/pdf; x=y", pdf, "Content-Disposition", "attachment; filename=\"plain.pdf\"; filename*=UTF-8''r%C3%A9sum%C3%A9%2Fx.pdf");
        assertTrue(Harness.open(app, MAIL + "/api/attachments/5"));
        // The create-document intent need not exist at once, so it is polled for.
        Harness.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", create.getType());
        assertEquals("résumé_x.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(MAIL, TestServer.last("/api/attachments/5").headers().getFirst("Origin"));
        Uri target = Uri.parse("content://documents/resume.pdf"); ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registering a stream for the picked URI captures what the app writes there once the
        // result arrives.
        shadowOf(app.getContentResolver()).registerOutputStream(target, written);
        shadowOf(app).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        // The write is awaited until it reaches the full length, as it need not be done when
        // receiveResult returns.
        Harness.await(() -> written.size() == pdf.length);
        assertArrayEquals(pdf, written.toByteArray());

        // No route is registered for this path, and the test expects the failure toast rather than
        // a save.
        Harness.open(app, MAIL + "/api/messages/6/download");
        Harness.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not download attachment.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void remoteImagesAreFetchedOverHttpsAndNothingElse() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // Builds a chain of five redirects, /img/1 through /img/5 and then /img/logo.png, each
        // with a relative Location.
        for (int hop = 1; hop <= 5; hop++) TestServer.on("/img/" + hop, 302, null, new byte[0], "Location", hop == 5 ? "/img/logo.png" : "/img/" + (hop + 1));
        TestServer.on("/img/logo.png", 200, "image/png", png);
        TestServer.on("/img/page", 200, "text/html", "<p>".getBytes(UTF_8));
        // Requested as http with an image Accept header, the image must still come back after
        // every hop, as 200 with the final type.
        WebResourceResponse image = serve("http://mail.mailsuite.example/img/1", "image/webp,*/*");
        assertEquals(200, image.getStatusCode());
        assertEquals("image/png", image.getMimeType());
        assertArrayEquals(png, image.getData().readAllBytes());
        assertEquals(403, serve(MAIL + "/img/logo.png", "text/html").getStatusCode());
        // An image Accept header that meets an HTML response gives 404 with a short text body
        // instead of the page.
        WebResourceResponse page = serve(MAIL + "/img/page", "image/*");
        assertEquals(404, page.getStatusCode());
        assertEquals("Image unavailable.", new String(page.getData().readAllBytes(), UTF_8));
    }
    /**
     * Every request goes through the mail view with only an Accept header.
     */
    private WebResourceResponse serve(String url, String accept) { return Harness.serve(mail, url, Map.of("Accept", accept)); }

    @Test public void theFileChooserAnswersThePickedFilesOrNull() {
        List<Uri[]> answers = new ArrayList<>(); ValueCallback<Uri[]> callback = answers::add;
        // createIntent returns null, so the open-document intent asserted below cannot come from
        // it and must be built from mode and accept types.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/png", "application/pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        WebChromeClient chrome = shadowOf(mail).getWebChromeClient();
        // Returning true means the callback is now owed one answer for this chooser.
        assertTrue(chrome.onShowFileChooser(mail, callback, params));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertArrayEquals(new String[]{"image/png", "application/pdf"}, open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The two picked files arrive as ClipData, the way a multiple pick returns them, and must
        // be answered in order.
        Intent picked = new Intent(); ClipData clip = ClipData.newRawUri("", Uri.parse("content://files/1")); clip.addItem(new ClipData.Item(Uri.parse("content://files/2"))); picked.setClipData(clip);
        shadowOf(app).receiveResult(open, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1"), Uri.parse("content://files/2")}, answers.get(0));
        chrome.onShowFileChooser(mail, callback, params);
        // A cancelled pick must still answer the callback, with null, as the second entry.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
    }

    /** A camera request as the sign-in page makes it; answer is null while pending. */
    private static final class Camera extends PermissionRequest {
        Boolean granted;
        @Override public Uri getOrigin() { return Uri.parse(MAIL + "/"); }
        @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }
    /**
     * Hands a fresh camera request to the view's chrome client and returns it for checking.
     */
    private Camera ask(WebView web) { Camera camera = new Camera(); shadowOf(web).getWebChromeClient().onPermissionRequest(camera); return camera; }
    /**
     * Replays the last runtime permission request to the activity with a single result.
     */
    private void answerPermission(int result) { ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission(); app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result}); }

    @Test public void theSignInCameraIsGrantedOnlyWhileTheSignInPageScans() {
        // A request from the mail view is denied at once, because only the sign-in view may use
        // the camera.
        assertFalse(ask(mail).granted);
        Harness.open(app, MAIL + "/login/"); WebView login = Harness.active(app);
        // With the sign-in page answering true, the request leads to a runtime CAMERA request.
        Camera scanning = ask(login); Harness.script(login, "true");
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        // A second request while that runtime request is open is denied at once rather than
        // queued.
        assertFalse(ask(login).granted);
        // After the grant and another true answer, the first request is granted.
        answerPermission(PackageManager.PERMISSION_GRANTED); Harness.script(login, "true");
        assertTrue(scanning.granted);

        // An answer of false denies the request.
        Camera idle = ask(login); Harness.script(login, "false");
        assertFalse(idle.granted);
        // A refused runtime request denies too.
        Camera refused = ask(login); Harness.script(login, "true"); answerPermission(PackageManager.PERMISSION_DENIED);
        assertFalse(refused.granted);
        // A cancelled request leaves no answer behind, so the next one is still waiting with
        // neither grant nor deny.
        Camera cancelled = ask(login); shadowOf(login).getWebChromeClient().onPermissionRequestCanceled(cancelled);
        Camera next = ask(login);
        assertNull(next.granted);
    }

    @Test public void backClosesThePageOverlayThenLeavesSettingsThenGoesBack() {
        Runnable back = () -> app.getOnBackPressedDispatcher().onBackPressed();
        // The first back press is offered to the page, and an answer of true keeps the app in
        // front.
        back.run(); Harness.script(mail, "true");
        assertFalse(shadowOf(app).isTaskMovedToBack());
        // With false and no history, the task moves to the back instead of finishing.
        back.run(); Harness.script(mail, "false");
        assertTrue(shadowOf(app).isTaskMovedToBack());
        // With history, false leads to exactly one goBack call.
        shadowOf(mail).setCanGoBack(true);
        back.run(); Harness.script(mail, "false");
        assertEquals(1, shadowOf(mail).getGoBackInvocations());
        // Back from a settings view answered false returns to the mail view.
        Harness.open(app, "https://account.mailsuite.example/settings"); WebView settings = Harness.active(app);
        back.run(); Harness.script(settings, "false");
        assertSame(mail, Harness.active(app));
    }

    @Test public void theRecentsCoverHidesTheMailWhileTheAppIsNotInFront() {
        // The cover is found by tag in the activity's frame and starts hidden.
        View cover = Harness.frame(app).findViewWithTag("xunaro-recents-cover");
        assertEquals(View.GONE, cover.getVisibility());
        // Pausing shows the cover and makes mail invisible rather than gone, so its layout is
        // kept.
        Harness.controller.pause();
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.INVISIBLE, mail.getVisibility());
        Harness.controller.resume();
        assertEquals(View.VISIBLE, mail.getVisibility());
        // Losing window focus also shows the cover, and userLeaving keeps it shown even with focus
        // back.
        Harness.controller.windowFocusChanged(false);
        assertEquals(View.VISIBLE, cover.getVisibility());
        Harness.controller.windowFocusChanged(true).userLeaving();
        assertEquals(View.VISIBLE, cover.getVisibility());
        // Drawing the cover at a full-screen size must paint the logo drawable.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888));
        cover.layout(0, 0, 1080, 2400); cover.draw(canvas);
        assertTrue(shadowOf(canvas).getDescription().contains("drawable/logo"));
    }

    @Test public void aDeadRendererIsDroppedAndItsPageReopened() {
        // Returning true tells WebView the crash was handled, so the app process survives, and the
        // dead view must be destroyed.
        assertTrue(shadowOf(mail).getWebViewClient().onRenderProcessGone(mail, null));
        assertTrue(shadowOf(mail).wasDestroyCalled());
        // One replacement view takes its place, at the mail root.
        WebView reopened = Harness.active(app);
        assertEquals(MAIL + "/", reopened.getUrl());
        assertEquals(1, Harness.views(app).size());
        // After a crash on an outside page, the replacement opens the sign-in page with next=mail
        // instead of that page.
        reopened.loadUrl("https://example.org/");
        shadowOf(reopened).getWebViewClient().onRenderProcessGone(reopened, null);
        assertEquals(MAIL + "/login/?next=mail", Harness.active(app).getUrl());
    }
}
