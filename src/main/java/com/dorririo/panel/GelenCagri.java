/*
 * Shows and clears the incoming-call prompt: a silent, high-importance, ongoing notification with
 * a hand-off action, plus a floating button over other apps when that permission is granted.
 * goster and kaldir post all window work to a main-thread handler, so the overlay field is touched
 * only there and shows and removals run in call order. Both the action and the button lead to
 * DevretAlici.devret. The single static overlay reference prevents duplicate buttons and lets each
 * 60-second timer remove only the button it created.
 */
package com.dorririo.panel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Gelen çağrı bildirimi + üst katman düğmesi. Çalarken göster; düğmesine basılınca
 * aramayı asistana devret (DevretAlici).
 *
 * İki gösterim yolu, birlikte:
 *  • Bildirim: kilit ekranında da görünen "Asistana devret" düğmeli uyarı.
 *  • Üst-katman düğmesi: iznimiz varsa ekranın üstünde de gösterilir.
 */
final class GelenCagri {

    /**
     * Kept separate from the missed-call channel so its high importance and silence apply only to
     * this prompt.
     */
    static final String KANAL = "gelen_cagri_devret";
    /**
     * DevretAlici checks this action before acting.
     */
    static final String EYLEM = "com.dorririo.panel.ASISTANA_DEVRET";
    /**
     * A fixed id lets kaldir cancel without tracking anything; it differs from the missed-call id
     * 4201.
     */
    static final int BILDIRIM_ID = 4202;

    /**
     * The attached overlay, or null; it is read and written only on the main thread through el.
     */
    private static TextView katman;
    private static final Handler el = new Handler(Looper.getMainLooper());

    private GelenCagri() {}

    /** Arama çalarken: bildirim (kilit ekranında düğmeli uyarı) + varsa üst-katman düğmesi. */
    static void goster(Context ctx, String numara) {
        // Matches devret, which also does nothing below Android 9.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return; // yalnız Android 9+
        final Context app = ctx.getApplicationContext();

        // Re-registering on every ring leaves an existing channel's importance and sound
        // unchanged.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel ch = new NotificationChannel(KANAL, "Gelen aramayı asistana devret",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Telefon çalarken aramayı asistanınıza devretme düğmesi");
            // A null sound and disabled vibration keep the channel silent, leaving the ringtone as
            // the only alert.
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }

        // Request code 0 with UPDATE_CURRENT reuses one pending intent for every ring; it carries
        // no extras, only the action.
        PendingIntent git = PendingIntent.getBroadcast(app, 0,
                new Intent(app, DevretAlici.class).setAction(EYLEM),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A blank or missing number becomes null, which gives the plain title.
        String kim = (numara == null || numara.trim().isEmpty()) ? null : numara.trim();
        // setTimeoutAfter cancels the notification after 60 seconds, the same span as the overlay
        // timer, even if no later state broadcast clears it.
        Notification b = new NotificationCompat.Builder(app, KANAL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(kim != null ? "Arama geliyor — " + kim : "Arama geliyor")
                .setContentText("Açamayacaksanız asistanınız karşılasın")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)        // çalarken kaydırarak silinmesin; düğmeye basınca kapanır
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(60000L)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // kilitli ekranda düğme görünsün
                .addAction(0, "Asistana devret", git)
                .build();
        // A SecurityException from posting is swallowed; the overlay is still attempted below.
        try { NotificationManagerCompat.from(app).notify(BILDIRIM_ID, b); } catch (SecurityException ignored) {}

        // Window views are added on the main thread, so overlay creation is posted there.
        el.post(() -> katmanGoster(app));
    }

    /** Çalma bitti/açıldı/reddedildi: bildirimi + varsa üst-katman düğmesini topla. */
    static void kaldir(Context ctx) {
        final Context app = ctx.getApplicationContext();
        // Cancelling a notification that is not shown does nothing, so every non-ringing broadcast
        // can call kaldir.
        try { NotificationManagerCompat.from(app).cancel(BILDIRIM_ID); } catch (Exception ignored) {}
        // Queued behind any pending katmanGoster, so a show followed by a remove ends with no
        // overlay.
        el.post(() -> katmanKaldir(app));
    }

    private static void katmanGoster(Context ctx) {
        // Repeated ringing broadcasts do not stack buttons.
        if (katman != null) return;
        if (!Settings.canDrawOverlays(ctx)) return; // izin yok → yalnız bildirim gösterilir
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;
        // Pixels per dp; e.g. at density 2.75 the 26 dp padding becomes (int) 71.5, which is 71
        // px.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, ctx.getResources().getDisplayMetrics());

        TextView t = new TextView(ctx);
        t.setText("Asistana devret");
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding((int) (26 * dp), (int) (14 * dp), (int) (26 * dp), (int) (14 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF047857);
        // A radius far larger than half the height rounds both ends fully.
        bg.setCornerRadius(999 * dp); // hap
        bg.setStroke((int) (2 * dp), Color.WHITE);
        t.setBackground(bg);
        t.setElevation(8 * dp);
        t.setContentDescription("Aramayı asistana devret");
        // The click runs devret on the main thread, and devret's call to kaldir removes this
        // button.
        t.setOnClickListener(v -> DevretAlici.devret(ctx));

        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission checked above;
        // NOT_FOCUSABLE leaves key input to the window below, and SHOW_WHEN_LOCKED asks to show
        // over the lock screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        // With CENTER gravity, a negative y lifts the button 40 dp above the middle.
        lp.y = (int) (-40 * dp);
        // katman is set only after addView succeeds, so a failed add leaves the next ring free to
        // try again.
        try { wm.addView(t, lp); katman = t; } catch (Exception e) { katman = null; return; }
        // Her ihtimale karşı çalma daha uzun bitse bile üzerimizde asılı kalmasın. Only this
        // overlay: a later call's overlay gets its own timer.
        el.postDelayed(() -> { if (katman == t) katmanKaldir(ctx); }, 60000);
    }

    /**
     * Clears the field even if removeView throws, so a later katmanGoster is not blocked by a
     * stale reference.
     */
    private static void katmanKaldir(Context ctx) {
        if (katman == null) return;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) { try { wm.removeView(katman); } catch (Exception ignored) {} }
        katman = null;
    }
}
