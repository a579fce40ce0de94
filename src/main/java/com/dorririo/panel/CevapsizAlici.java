/*
 * Watches phone-state broadcasts to show or clear the incoming-call prompt on every state, and to
 * detect a missed call as a ringing-to-idle transition. The previous state is kept in a static
 * field between broadcasts. When a miss is detected, it waits 1.5 seconds on the main thread. It
 * then reads the newest missed entry from the call log and posts a notification whose tap or
 * action opens MainActivity with a voip.php path carrying the digits-only number.
 */
package com.dorririo.panel;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Cevapsız arama algılayıcı. Telefon durumunu (çalıyor → boş) izler; geçiş "çalan"dan "boşa"
 * dönüyorsa bir cevapsız aramanın sonu demektir → kütükteki son cevapsız aramaya
 * "Dorririo ile ara" bildirimi gösterir.
 */
public class CevapsizAlici extends BroadcastReceiver {

    /**
     * Channel id for missed-call notifications; bildir registers it each time, and registering an
     * existing channel does not duplicate it.
     */
    private static final String KANAL = "cevapsiz_cagri";
    /**
     * Fixed id, so a newer missed call replaces the previous notification instead of stacking; it
     * differs from GelenCagri's 4202.
     */
    private static final int BILDIRIM_ID = 4201;
    /**
     * Starts at idle so the first broadcast can never look like the end of a ring.
     */
    private static String sonDurum = TelephonyManager.EXTRA_STATE_IDLE;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
        String durum = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (durum == null) return;

        // Gelen çağrı bildirimi (üst-katman düğmesi): çalıyorken göster, diğer her durumda
        // kaldır. Durum geçiş mantığından bağımsız, her çalma için çalışır.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(durum)) {
            // The incoming number extra may be null; goster then falls back to a title without a
            // number.
            GelenCagri.goster(ctx, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        } else {
            GelenCagri.kaldir(ctx);
        }

        // Idle counts as a miss only right after ringing; an answered call goes ringing, offhook,
        // idle, so its idle follows offhook and is skipped.
        boolean cevapsiz = TelephonyManager.EXTRA_STATE_IDLE.equals(durum)
                && TelephonyManager.EXTRA_STATE_RINGING.equals(sonDurum);
        // Stored before the early return so every broadcast updates the previous state.
        sonDurum = durum;
        if (!cevapsiz) return;

        // Kütüğe düşmesi için kısa gecikmeyle sor.
        new Handler(Looper.getMainLooper()).postDelayed(() -> bildir(ctx), 1500);
    }

    /**
     * Returns silently when call-log permission is missing, the query throws or finds nothing, or
     * the number fails the length check; otherwise it posts one notification.
     */
    private void bildir(Context ctx) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) return;
        String numara = null, isim = null;
        try {
            // Filters to missed calls, and appends LIMIT 1 to the provider's default newest-first
            // order, so only the latest miss is read.
            Cursor c = ctx.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{ CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE },
                    CallLog.Calls.TYPE + " = ?",
                    new String[]{ String.valueOf(CallLog.Calls.MISSED_TYPE) },
                    CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 1");
            // Indexes follow the projection, with 0 as the number and 1 as the cached name; the
            // cursor is closed even if reading throws.
            if (c != null) { try { if (c.moveToFirst()) { numara = c.getString(0); isim = c.getString(1); } } finally { c.close(); } }
            if (numara == null) return;
        } catch (Exception e) { return; }

        // Strips every non-digit, e.g. +1 (555) 010-0199 becomes 15550100199, which is 11 digits
        // and passes the 7 to 15 range below.
        String n = numara.replaceAll("[^0-9]", "");
        if (n.length() < 7 || n.length() > 15) return;

        // SINGLE_TOP lets a running MainActivity take this in onNewIntent; there the yol extra
        // must match its allowed-path pattern.
        Intent git = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("yol", "voip.php?ara=" + n);
        // The request code is the number's hash, so different numbers get distinct pending
        // intents, and UPDATE_CURRENT refreshes the extra for a repeat.
        PendingIntent pi = PendingIntent.getActivity(ctx, n.hashCode(), git,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0, so older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(KANAL, "Cevapsız aramalar", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Cevapsız aramayı asistanla geri arama seçeneği");
            nm.createNotificationChannel(ch);
        }

        // Falls back to the logged number when there is no cached contact name.
        String kim = (isim != null && !isim.trim().isEmpty()) ? isim : numara;
        Notification b = new NotificationCompat.Builder(ctx, KANAL)
                .setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle("Cevapsız arama — " + kim)
                .setContentText("Asistanınız arasın, siz dinleyin")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .addAction(0, "Dorririo ile ara", pi)
                .setContentIntent(pi)
                .build();
        // A SecurityException from posting is swallowed, leaving no notification.
        try { NotificationManagerCompat.from(ctx).notify(BILDIRIM_ID, b); } catch (SecurityException ignored) {}
    }
}
