package com.welrelor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * MainActivity WELRELOR.
 *
 * Particularites :
 *  1. Un widget WebView (via Capacitor).
 *  2. "Sticky" : recharge la page quand on revient apres >= 10 s en arriere-plan.
 *  3. Pont JS natif "WELRELOR_NATIVE" : permet au dashboard web de lancer le
 *     telechargement et l'installation d'un nouvel APK en natif.
 */
public class MainActivity extends BridgeActivity {

    // 10 s de tolerance avant le reload "sticky"
    private static final long RELOAD_AFTER_MS = 10_000L;
    private long backgroundSince = 0;

    @Override
    public void onPause() {
        super.onPause();
        backgroundSince = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (backgroundSince > 0) {
            long elapsed = System.currentTimeMillis() - backgroundSince;
            backgroundSince = 0;
            if (elapsed >= RELOAD_AFTER_MS && getBridge() != null) {
                getBridge().getWebView().post(() -> {
                    if (getBridge() != null && getBridge().getWebView() != null) {
                        getBridge().getWebView().reload();
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pont JS natif : le dashboard peut appeler
        // window.WELRELOR_NATIVE.update("https://.../file.apk")
        getBridge().getWebView().addJavascriptInterface(new WelreLorUpdater(), "WELRELOR_NATIVE");
    }

    /** Objet expose au JavaScript dans la page WELRELOR. */
    private class WelreLorUpdater {

        @JavascriptInterface
        public void update(final String apkUrl) {
            // On n'execute que pour les URLs du site autorise (securite)
            if (apkUrl == null || !apkUrl.startsWith("https://store.example/")) return;
            new Thread(() -> {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(apkUrl).openConnection();
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(60000);
                    con.setInstanceFollowRedirects(true);
                    con.connect();
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new Exception("HTTP");

                    File out = new File(getCacheDir(), "WELRELOR-update.apk");
                    try (InputStream in = con.getInputStream();
                         FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) fos.write(buf, 0, n);
                    }

                    // Ouvre le dialogue d'installation Android
                    Uri apkUri = FileProvider.getUriForFile(
                            MainActivity.this,
                            getPackageName() + ".fileprovider",
                            out);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    runOnUiThread(() -> startActivity(install));
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this,
                            "Echec de la mise a jour.", Toast.LENGTH_LONG).show());
                } finally {
                    if (con != null) con.disconnect();
                }
            }).start();
        }
    }
}
