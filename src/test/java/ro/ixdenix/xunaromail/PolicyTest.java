package ro.ixdenix.xunaromail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolicyTest {
    private static final String MAIL = "https://mail.mailsuite.example", ME = "https://account.mailsuite.example";

    @Test public void trustedAndApiUrls() {
        assertTrue(AppPolicy.trusted(MAIL + ":443/x"));
        for (String url : new String[]{"http://mail.mailsuite.example/", "https://a@mail.mailsuite.example/", MAIL + ":8443/", "https://mail.mailsuite.example.evil/", "https://bad host/"}) assertFalse(url, AppPolicy.trusted(url));
        assertTrue(AppPolicy.api(ME + "/api/me/security_2"));
        for (String url : new String[]{MAIL + "/api/m%65", MAIL + "/api/", MAIL + "/inbox", "https://example.org/api/me"}) assertFalse(url, AppPolicy.api(url));
    }

    @Test public void pageKeysNormalFormsAndKinds() {
        assertEquals("mail.mailsuite.example/", AppPolicy.id(ME + "/"));
        assertEquals("mail.mailsuite.example/login/", AppPolicy.id(ME + "/recovery/code/"));
        assertNull(AppPolicy.id(ME + "/support/faq"));
        assertEquals("mail.mailsuite.example/", AppPolicy.id(MAIL + "/labels/12"));
        assertEquals("account.mailsuite.example/settings", AppPolicy.id(ME + "/settings/email"));
        assertEquals("mail.mailsuite.example/labels/x", AppPolicy.id(MAIL + "/labels/x"));
        assertNull(AppPolicy.id("https://example.org/"));
        assertEquals(MAIL + "/", AppPolicy.normalize(ME + "/"));
        assertEquals(MAIL + "/signup?a=1#b", AppPolicy.normalize(ME + "/signup?a=1#b"));
        assertEquals(ME + "/settings?tab=2", AppPolicy.normalize(MAIL + "/settings/?tab=2"));
        assertEquals(ME + "/support", AppPolicy.normalize(MAIL + "/report"));
        assertEquals("http://example.org/x", AppPolicy.normalize("http://example.org/x"));
        assertEquals("settings", AppPolicy.kind(MAIL + "/settings"));
        assertEquals("mail", AppPolicy.kind(MAIL + "/sent/"));
        assertEquals("auth", AppPolicy.kind(MAIL + "/login"));
        assertEquals("auth", AppPolicy.kind("https://example.org/"));
        assertNull(AppPolicy.supportURL(MAIL + "/support"));
        assertNull(AppPolicy.supportURL("https://example.org/report"));
    }

    @Test public void updatesAndIdentityChanges() {
        assertTrue(AppPolicy.update(ME + "/application/xunaromail/android/releases/XunaroMail-Android-1.2.3.apk"));
        assertFalse(AppPolicy.update(MAIL + "/application/xunaromail/android/releases/XunaroMail-Android-1.2.3.apk"));
        assertFalse(AppPolicy.update(ME + "/application/xunaromail/android/releases/XunaroMail-Android-1.2b.apk"));
        assertTrue(AppPolicy.identityChange("/api/me/security/challenge/verify", true));
        assertFalse(AppPolicy.identityChange("/api/me/qr/redeem", false));
        assertTrue(AppPolicy.identityChange("/api/mailboxes/switch", false));
        assertFalse(AppPolicy.identityChange("/api/me", true));
    }

    @Test public void theCameraIsOnlyForOneVideoCaptureFromTheSignInPage() {
        String[] video = {"android.webkit.resource.VIDEO_CAPTURE"};
        assertTrue(QrCameraPolicy.allowed(MAIL, MAIL + "/login/?next=mail", video));
        assertFalse(QrCameraPolicy.allowed(MAIL, MAIL + "/login", null));
        assertFalse(QrCameraPolicy.allowed(MAIL, MAIL + "/login", new String[]{video[0], video[0]}));
        assertFalse(QrCameraPolicy.allowed(MAIL, MAIL + "/login", new String[]{"android.webkit.resource.AUDIO_CAPTURE"}));
        assertFalse(QrCameraPolicy.allowed("https://example.org", MAIL + "/login", video));
        assertFalse(QrCameraPolicy.allowed(MAIL + "/login", MAIL + "/login", video));
        assertFalse(QrCameraPolicy.allowed(MAIL + "/?a", MAIL + "/login", video));
        assertFalse(QrCameraPolicy.allowed(ME, MAIL + "/login", video));
        assertFalse(QrCameraPolicy.allowed(MAIL, MAIL + "/inbox", video));
    }
}
