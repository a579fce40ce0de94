/*
 * Launches MainActivity under Robolectric, runs the main looper dry, and prints the URL the bridge
 * WebView reports and the last runtime permission request, so one run shows what the app opens and
 * asks for at start.
 */
package com.dorririo.panel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Starts the app in its host: Robolectric launches MainActivity, and this prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    @Test
    public void ac() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Idling runs the work MainActivity posted during setup before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MainActivity WebView: " + a.getBridge().getWebView().getUrl());
        ShadowActivity.PermissionsRequest istek = shadowOf(a).getLastRequestedPermission();
        System.out.println("İzin istendi (" + istek.requestCode + "): " + Arrays.toString(istek.requestedPermissions));
    }
}
