/*
 * Handles the hand-off action by clearing the incoming-call prompt. On Android 9+ with the
 * answer-calls permission, it ends the ringing call through TelecomManager and reports the result
 * in a toast. The notification's broadcast and the overlay button both reach the same static
 * devret.
 */
package com.dorririo.panel;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * "Asistana devret" düğmesi → aramayı asistana devret. Android 9+ üzerinde gelen arama
 * kapatılır. Bildirim düğmesinin yayınından gelir.
 */
public class DevretAlici extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Only the action that GelenCagri's pending intent sets is accepted.
        if (intent == null || !GelenCagri.EYLEM.equals(intent.getAction())) return;
        devret(ctx.getApplicationContext());
    }

    /** Devretme eylemi — üst-katman düğmesi veya bildirim düğmesi tarafından çağrılır. */
    static void devret(Context ctx) {
        // Önce bildirimi/katmanı toplat
        GelenCagri.kaldir(ctx);
        // TelecomManager.endCall is available only from Android 9, so on older versions only the
        // prompt is cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;

        // Without the permission, the user is told and MainActivity is opened, whose onCreate
        // requests the missing permissions.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ANSWER_PHONE_CALLS)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(ctx, "Önce Dorririo’ya telefon izni verin, sonra yeniden deneyin.", Toast.LENGTH_LONG).show();
            try {
                ctx.startActivity(new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
            return;
        }
        boolean ok = false;
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            // endCall returns false when no call was ended; that result, a null service, or any
            // exception gives the failure toast.
            if (tm != null) ok = tm.endCall();
        } catch (Exception ignored) {}
        Toast.makeText(ctx, ok ? "Arama asistanınıza devrediliyor" : "Arama devredilemedi; telefondan reddedin.",
                Toast.LENGTH_LONG).show();
    }
}
