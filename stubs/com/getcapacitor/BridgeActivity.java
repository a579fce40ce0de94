package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Capacitor's BridgeActivity (@capacitor/android): an Activity that makes a WebView,
 * shows it, and loads the server.url of assets/capacitor.config.json into it, as Capacitor does.
 * No plugins, no local web assets.
 */
public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(webView);
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            webView.loadUrl(config.getJSONObject("server").getString("url"));
        } catch (Exception e) {
            throw new IllegalStateException("capacitor.config.json has no server.url", e);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }
}
