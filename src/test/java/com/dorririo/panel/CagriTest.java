/*
 * Drives the app's phone-state handling under Robolectric by broadcasting call-state changes,
 * letting the main looper run, then checking posted notifications, WindowManager overlay views,
 * toasts and started activities. An in-memory ContentProvider registered under the call-log
 * authority supplies the rows the app reads after a call, and a TelecomManager shadow models a
 * ringing call that endCall can end. The tests read notification 4202 for the ringing call with
 * its handoff action, and 4201 for the missed-call notice. Before each test the receiver is walked
 * through OFFHOOK and IDLE so that no earlier test's state carries over.
 */
package com.dorririo.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CagriTest.CalanTelefon.class)
public class CagriTest {

    /** The phone's call log: an in-memory calls table, queried as the provider would. */
    public static class Kutuk extends ContentProvider {
        /**
         * Made in onCreate with SQLiteDatabase.create(null), an in-memory database, so each
         * provider instance starts with an empty calls table.
         */
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The column names match the CallLog.Calls constants NUMBER, CACHED_NAME, TYPE and
            // DATE that kutugeYaz writes and the app queries.
            db.execSQL("CREATE TABLE calls (number TEXT, name TEXT, type INTEGER, date INTEGER)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String sira) {
            // Ignores the URI and passes projection, selection, arguments and sort order straight
            // to SQLite, so the app's own filter and ordering decide which row it gets.
            return db.query("calls", p, s, a, null, null, sira);
        }
        /**
         * Returns the given URI rather than a row URI; only the insert matters to the tests.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { db.insert("calls", null, v); return uri; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Deletes nothing and reports zero rows.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A phone with a ringing call: endCall ends it (Robolectric's own endCall always fails). */
    @Implements(TelecomManager.class)
    public static class CalanTelefon extends ShadowTelecomManager {
        static boolean caliyor;

        @Implementation
        @Override
        public boolean endCall() {
            // Succeeds only while a call is ringing and then clears the flag, so a second endCall
            // returns false.
            boolean bitti = caliyor;
            caliyor = false;
            return bitti;
        }
    }

    private Application app;
    private Kutuk kutuk;

    @Before
    public void telefon() {
        app = RuntimeEnvironment.getApplication();
        // A new Kutuk per test, registered under CallLog.AUTHORITY so the app's call-log queries
        // reach this table.
        kutuk = Robolectric.setupContentProvider(Kutuk.class, CallLog.AUTHORITY);
        // CevapsizAlici's last state and GelenCagri's overlay outlive a test: settle them.
        durum(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // OFFHOOK comes first so the following IDLE reads as the end of an answered call rather
        // than a missed one, matching the RINGING, OFFHOOK, IDLE case that posts no 4201.
        durum(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    private void durum(String durum, String numara) {
        // Only RINGING leaves a call for endCall to end; every other state clears it.
        CalanTelefon.caliyor = TelephonyManager.EXTRA_STATE_RINGING.equals(durum);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, durum)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, numara));
        // Runs the receiver and anything it posted with no delay; delayed work such as the
        // missed-call check still needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void kutugeYaz(String numara, String isim, int tip, long tarih) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, numara);
        v.put(CallLog.Calls.CACHED_NAME, isim);
        v.put(CallLog.Calls.TYPE, tip);
        v.put(CallLog.Calls.DATE, tarih);
        // The number may be null to stand for a hidden caller.
        kutuk.insert(CallLog.Calls.CONTENT_URI, v);
    }

    private Notification bildirim(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id is showing, which the assertNull checks rely on.
        return shadowOf(nm).getNotification(id);
    }

    private static String baslik(Notification n) {
        // Callers pass a notification known to be posted; the title is what the app set as
        // EXTRA_TITLE.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private List<View> katmanlar() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The overlay shows up as a view added through WindowManager; the list is empty when none
        // is attached.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** RINGING then IDLE, and the receiver's 1.5 s wait for the call log. */
    private Notification cevapsizArama() {
        durum(TelephonyManager.EXTRA_STATE_RINGING, "05321234567");
        durum(TelephonyManager.EXTRA_STATE_IDLE, null);
        // idleFor moves the looper clock past the 1.5 s delay; a plain idle would run only tasks
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return bildirim(4201);
    }

    private void gonder(PendingIntent pi) throws Exception {
        // Sending the action's PendingIntent works like a tap; the idle then runs the receiver or
        // activity start it triggers.
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The handoff's outcome: call ended, notification and overlay gone. */
    private void devredildi() {
        // False here means endCall ran and succeeded, since it clears the flag only then.
        assertFalse(CalanTelefon.caliyor);
        assertNull(bildirim(4202));
        assertTrue(katmanlar().isEmpty());
    }

    @Test
    public void incomingCallShowsNotificationAndOverlayUntilRingingStops() {
        // Overlay permission is off by default in the shadow, so it is switched on for this test.
        ShadowSettings.setCanDrawOverlays(true);
        durum(TelephonyManager.EXTRA_STATE_RINGING, "05321234567");
        Notification n = bildirim(4202);
        // With a known number the title is the heading, an em dash and the number;
        // overlayNeedsOverlayPermission shows the bare heading when the number is null.
        assertEquals("Arama geliyor — 05321234567", baslik(n));
        assertEquals("Asistana devret", n.actions[0].title.toString());
        // The overlay is a single TextView carrying the same label as the notification action.
        assertEquals("Asistana devret", ((TextView) katmanlar().get(0)).getText().toString());

        // Leaving RINGING for any other state removes both the notification and the overlay.
        durum(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertNull(bildirim(4202));
        assertTrue(katmanlar().isEmpty());
    }

    @Test
    public void overlayNeedsOverlayPermission() {
        // Without setCanDrawOverlays the notification still appears, but no overlay is added.
        durum(TelephonyManager.EXTRA_STATE_RINGING, null);
        assertEquals("Arama geliyor", baslik(bildirim(4202)));
        assertTrue(katmanlar().isEmpty());
    }

    @Test
    public void missedCallNotifiesNewestMissedCallAndCallsBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Of the two missed rows the one at date 3000 is newer, and the incoming row at 4000 is
        // newer still but not missed, so the app has to pick the date-3000 row and show its cached
        // name.
        kutugeYaz("+90 (555) 000 11 22", "Eski", CallLog.Calls.MISSED_TYPE, 1000);
        kutugeYaz("+90 (532) 123 45 67", "Ayşe", CallLog.Calls.MISSED_TYPE, 3000);
        kutugeYaz("+90 (544) 999 88 77", "Açılan", CallLog.Calls.INCOMING_TYPE, 4000);
        Notification n = cevapsizArama();
        assertEquals("Cevapsız arama — Ayşe", baslik(n));

        gonder(n.actions[0].actionIntent);
        Intent git = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), git.getComponent().getClassName());
        // The stored number "+90 (532) 123 45 67" is reduced to its digits, 905321234567, in the
        // "yol" extra handed to MainActivity.
        assertEquals("voip.php?ara=905321234567", git.getStringExtra("yol"));
    }

    @Test
    public void noMissedCallNotificationForAnsweredHiddenOddOrUnreadableCalls() {
        kutugeYaz("+90 (532) 123 45 67", null, CallLog.Calls.MISSED_TYPE, 1000);
        // A missed row exists, but without READ_CALL_LOG no notice is posted.
        assertNull("kütük izni yok", cevapsizArama());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // RINGING, OFFHOOK, IDLE is an answered call, so nothing is posted even with the
        // permission granted.
        durum(TelephonyManager.EXTRA_STATE_RINGING, null);
        durum(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        durum(TelephonyManager.EXTRA_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull("açılan arama", bildirim(4201));

        kutugeYaz("12345", null, CallLog.Calls.MISSED_TYPE, 2000);
        // "12345" has five digits, below the seven-digit minimum, so the newest missed row is
        // skipped.
        assertNull("7–15 hane dışı", cevapsizArama());
        kutugeYaz(null, null, CallLog.Calls.MISSED_TYPE, 3000);
        // A null number, the hidden-caller case, gives no notice either.
        assertNull("gizli numara", cevapsizArama());

        kutugeYaz("0532 765 43 21", null, CallLog.Calls.MISSED_TYPE, 4000);
        // With no cached name the title falls back to the number exactly as stored, spaces kept;
        // at date 4000 this row is the newest.
        assertEquals("Cevapsız arama — 0532 765 43 21", baslik(cevapsizArama()));
    }

    @Test
    public void handoffActionEndsRingingCall() throws Exception {
        // ANSWER_PHONE_CALLS is what lets the handoff end the call;
        // handoffWithoutPermissionSaysSoAndOpensApp shows the path without it.
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        ShadowSettings.setCanDrawOverlays(true);
        durum(TelephonyManager.EXTRA_STATE_RINGING, "05321234567");

        gonder(bildirim(4202).actions[0].actionIntent);
        devredildi();
        assertEquals("Arama asistanınıza devrediliyor", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlayTapHandsOverLikeTheAction() {
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        ShadowSettings.setCanDrawOverlays(true);
        durum(TelephonyManager.EXTRA_STATE_RINGING, "05321234567");

        // Clicking the overlay view has to reach the same outcome as sending the notification
        // action.
        katmanlar().get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        devredildi();
    }

    @Test
    public void handoffWithoutPermissionSaysSoAndOpensApp() throws Exception {
        durum(TelephonyManager.EXTRA_STATE_RINGING, "05321234567");
        gonder(bildirim(4202).actions[0].actionIntent);
        // Without ANSWER_PHONE_CALLS endCall is never reached, so the call keeps ringing and the
        // app opens instead.
        assertTrue(CalanTelefon.caliyor);
        assertEquals("Önce Dorririo’ya telefon izni verin, sonra yeniden deneyin.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
