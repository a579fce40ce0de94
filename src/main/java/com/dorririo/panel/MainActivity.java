package com.dorririo.panel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    /**
     * yol is appended directly after the trailing slash, so yol must not start with "/".
     */
    private static final String PANEL = "https://panel.example/panel/";

    // Bildirimden gelen yol — katı izin listesinden geçer, dışsa sessizce yok sayılır.
    private static final Pattern GUVENLI_YOL =
            Pattern.compile("^[a-z_\\-]+\\.php(\\?[A-Za-z0-9_=&%.@:\\-]*)?$");

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        yoluAc(intent); // uygulama çalışırken gelen bildirim yolu
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        yoluAc(getIntent()); // uygulama kapalıyken gelen bildirim yolu
        // "Cevapsız aramada asistan ara" özelliği için —sessizce, sistem kendi penceresini açar:
        //  • kütük izni: cevapsız aramanın numarasını çağrı kütüğünden okumak için
        //  • telefon-durum: çekirdek algılayıcıyı (BroadcastReceiver) etkinleştirir
        //  • çağrı devri izni (Android 9+): "Asistana devret" düğmesiyle gelen aramayı devralır
        //  • bildirim izni (Android 13+): cevapsız aramadan sonra "geri arat" bildirimi
        List<String> izinler = new ArrayList<>();
        // Each permission is requested only if missing. When none are missing, the overlay prompt
        // runs straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) izinler.add(Manifest.permission.READ_CALL_LOG);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) izinler.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS)
                != PackageManager.PERMISSION_GRANTED)
            izinler.add(Manifest.permission.ANSWER_PHONE_CALLS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            izinler.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!izinler.isEmpty()) {
            ActivityCompat.requestPermissions(this, izinler.toArray(new String[0]), 7301);
        } else {
            katmanIzniSor();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever the user granted or denied, so the overlay prompt always follows the
        // permission round.
        if (requestCode == 7301) katmanIzniSor(); // "Asistana devret" de üst katman izni ister
    }

    /**
     * "Asistana devret" düğmesi üst ekran düğmesi olarak göstertmek için "Diğer uygulamaların
     * üzerinde" izni. En fazla BİR KEZ bir diyalogla açıklayıp sorar;
     * verilmezse düğme yalnızca bildirimde görünür.
     */
    private void katmanIzniSor() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return; // yalnız Android 9+
        if (Settings.canDrawOverlays(this)) return; // zaten verilmiş
        SharedPreferences tercih = getSharedPreferences("cvp", MODE_PRIVATE);
        if (tercih.getBoolean("katman_soruldu", false)) return; // yalnız bir kez sor
        // Saved before the dialog shows, so dismissing or "Şimdi değil" also counts as the one
        // allowed ask.
        tercih.edit().putBoolean("katman_soruldu", true).apply();
        try {
            new AlertDialog.Builder(this)
                    .setTitle("Asistana devret düğmesi")
                    .setMessage("Telefonunuz çalarken “Asistana devret” düğmesinin arama ekranının üstünde "
                            + "görünmesi için “Diğer uygulamaların üzerinde göster” iznini açın. Açmazsanız düğme "
                            + "yalnız bildirimde görünür.")
                    .setPositiveButton("İzni aç", (d, w) -> {
                        try {
                            // The "package:" URI opens the overlay setting for this app directly.
                            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception ignored) {}
                    })
                    .setNegativeButton("Şimdi değil", null)
                    .show();
        } catch (Exception ignored) {}
    }

    /** Bildirimden gelen "yol" ekstrasını güvenli kontrolden geçirip kabuktaki sayfada açar. */
    private void yoluAc(Intent intent) {
        // The bridge can be null before Capacitor finishes setup; the path is then dropped.
        if (intent == null || getBridge() == null) return;
        Bundle ex = intent.getExtras();
        if (ex == null) return;
        String yol = ex.getString("yol");
        if (yol == null) return;
        // Strips leading slashes so "/voip.php" also matches and no "//" follows PANEL.
        yol = yol.replaceFirst("^/+", "");
        if (!GUVENLI_YOL.matcher(yol).matches()) return;
        dene(getBridge().getWebView(), PANEL + yol, 0);
    }

    /**
     * Yolu kabuktaki sayfada aç; kabuk sayfası henüz hazır değilse kısa aralıklarla
     * tekrar dener.
     */
    private void dene(WebView wv, String url, int n) {
        // At most 17 tries: the first at once, then 16 × 500 ms, about 8 s.
        if (n > 16) return;
        wv.postDelayed(() -> {
            String u = wv.getUrl();
            // Loads only once the WebView already shows a panel page, so the shell has finished
            // loading.
            if (u != null && u.startsWith("https://panel.example")) {
                wv.loadUrl(url);
            } else {
                dene(wv, url, n + 1);
            }
        }, n == 0 ? 0 : 500);
    }
}
