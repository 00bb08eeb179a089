/*
 * Exercises the update check against TestServer, which serves a latest.json manifest and one APK
 * under RELEASES. A manifest with a higher versionCode and an APK URL on the account host must
 * lead to an offer dialog, then to the unknown-sources settings screen, and, once installs are
 * allowed and the activity resumes, to an installer intent whose content URI reads back the served
 * bytes. A manifest that is not newer, or that points at another host, must raise no dialog and
 * fetch no APK.
 */
package ro.ixdenix.xunaromail;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private static final String RELEASES = "/application/xunaromail/android/releases/";
    private final byte[] apk = "new release".getBytes(UTF_8);

    @Before public void serve() throws Exception { TestServer.start(); TestServer.on(RELEASES + "XunaroMail-Android-1.0.29.apk", 200, "application/vnd.android.package-archive", apk); }
    /**
     * The JSON is built by concatenation with no escaping, so latest(30, u) sends
     * {"versionCode":30,"url":"u"} and u must not hold quotes or backslashes.
     */
    private static void latest(int versionCode, String url) { TestServer.on(RELEASES + "latest.json", 200, "application/json", ("{\"versionCode\":" + versionCode + ",\"url\":\"" + url + "\"}").getBytes(UTF_8)); }

    @Test public void aNewerReleaseIsOfferedDownloadedAndInstalledOnceAllowed() throws Exception {
        latest(30, "https://account.mailsuite.example" + RELEASES + "XunaroMail-Android-1.0.29.apk");
        MainActivity app = Harness.start();
        // The dialog need not exist when start returns, so it is polled for.
        Harness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of Xunaro Mail is available.", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ro.ixdenix.xunaromail", settings.getDataString());
        // Installs are allowed only now, so the first tap could only lead to settings, and the
        // installer intent is expected right after the pause and resume.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Harness.controller.pause().resume();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver checks that the file is exposed by URI with the
        // bytes TestServer served.
        assertArrayEquals(apk, app.getContentResolver().openInputStream(installer.getData()).readAllBytes());
    }

    @Test public void anOlderReleaseOrARefusedUrlIsNotOffered() throws Exception {
        MainActivity app = Harness.start();
        // Case one offers versionCode 29 from the account host, which must not count as newer, and
        // case two offers 30 from the mail host, whose URL must be refused.
        for (String[] release : new String[][]{{"29", "https://account.mailsuite.example" + RELEASES + "XunaroMail-Android-1.0.29.apk"}, {"30", "https://mail.mailsuite.example" + RELEASES + "XunaroMail-Android-1.0.29.apk"}}) {
            latest(Integer.parseInt(release[0]), release[1]);
            // A fresh single-thread pool per case lets shutdown and awaitTermination wait out the
            // check, and idling the main looper then runs anything it posted, so a missing dialog
            // means none was made.
            ExecutorService pool = Executors.newSingleThreadExecutor();
            new UpdateManager(app, pool).check();
            pool.shutdown(); assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS)); ShadowLooper.idleMainLooper();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        assertTrue(TestServer.requests.stream().noneMatch(request -> request.path().endsWith(".apk")));
    }
}
