/*
 * Checks MainActivity's start-up under Robolectric: which URL the bridge WebView loads, which
 * runtime permissions it requests with code 7301, when the overlay-permission dialog appears and
 * where it leads, and how a "yol" extra on the launching or a later Intent picks the page. Every
 * launch goes through baslat, which runs setup and drains the main looper before any assertion
 * reads state.
 */
package com.dorririo.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The base every expected load starts with; relative paths from "yol" are appended to it.
     */
    private static final String PANEL = "https://panel.example/panel/";
    /**
     * assertArrayEquals compares by position, so this order must match the order in which the
     * activity requests them.
     */
    private static final String[] IZINLER = {
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.POST_NOTIFICATIONS};

    private static ActivityController<MainActivity> baslat(Intent intent) {
        // A null intent is allowed here and gives a plain launch with no "yol" extra.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static String sonUrl(MainActivity a) {
        return shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
    }

    private static void izinVer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(IZINLER);
    }

    @Test
    public void launchLoadsShellAndRequestsPermissions() {
        MainActivity a = baslat(null).get();
        assertEquals(PANEL, sonUrl(a));
        ShadowActivity.PermissionsRequest istek = shadowOf(a).getLastRequestedPermission();
        assertEquals(7301, istek.requestCode);
        assertArrayEquals(IZINLER, istek.requestedPermissions);
    }

    @Test
    public void overlayPromptFollowsPermissionRoundOnceAndOpensSetting() {
        MainActivity a = baslat(null).get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Reporting all four as denied (-1 is PERMISSION_DENIED) ends the permission round, and
        // only then does the overlay dialog appear.
        a.onRequestPermissionsResult(7301, IZINLER, new int[]{-1, -1, -1, -1});
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Consumes the start intent recorded for the permission request, so the next read returns
        // the dialog's intent.
        shadowOf(a).getNextStartedActivity(); // the permission request itself
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ayar = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ayar.getAction());
        // The settings screen opens for this app's own package.
        assertEquals(Uri.parse("package:com.dorririo.panel"), ayar.getData());

        // Yalnız bir kez: the next start, with nothing missing, asks no more.
        ShadowAlertDialog.reset();
        izinVer();
        // Every permission is granted and overlay is still off, which would normally bring the
        // dialog at once, so its absence shows the app remembers having asked.
        baslat(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void overlayPromptComesAtOnceWhenNothingMissingButNotWhenAllowed() {
        izinVer();
        ShadowSettings.setCanDrawOverlays(true);
        baslat(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = baslat(null).get();
        // With nothing missing no permission request is made, and the dialog comes straight away.
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals("Asistana devret düğmesi",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void notificationPathOpensPageAtStartAndWhileRunning() {
        Intent bildirim = new Intent().putExtra("yol", "voip.php?ara=905321234567");
        ActivityController<MainActivity> c = baslat(bildirim);
        // The relative path is appended to the base.
        assertEquals(PANEL + "voip.php?ara=905321234567", sonUrl(c.get()));

        // A leading slash is dropped: "/arama.php" opens the base plus "arama.php".
        c.newIntent(new Intent().putExtra("yol", "/arama.php"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PANEL + "arama.php", sonUrl(c.get()));
    }

    @Test
    public void pathOutsideAllowListIsIgnored() {
        // An absolute URL on another host is not loaded; the shell stays on the base page.
        MainActivity a = baslat(new Intent().putExtra("yol", "https://kotu.example/x.php")).get();
        assertEquals(PANEL, sonUrl(a));
    }
}
