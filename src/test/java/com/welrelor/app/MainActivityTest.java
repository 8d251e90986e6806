/*
 * Robolectric tests for MainActivity. Before each test, a local HTTP server starts that returns
 * fixed bytes for /app.apk and 404 for anything else, https URLs are routed to it, and the
 * activity is built and its WebView captured. The tests cover the first page load, the JavaScript
 * interface, reloading after time in the background, and the interface's update method, which they
 * call by reflection. Downloads finish off the main thread, so the tests poll while draining the
 * main looper.
 */
package com.welrelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.net.*;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.welrelor.app")
public class MainActivityTest {

    private static final byte[] APK = "served apk bytes".getBytes();
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private HttpServer store;
    /**
     * The server's handler thread writes this while the test thread reads it, hence volatile.
     */
    private volatile int requests;

    @Before
    public void start() throws Exception {
        PackageInfo deviceWebView = new PackageInfo();
        deviceWebView.packageName = "com.android.webview";
        deviceWebView.versionName = "120.0.0";
        // Gives the shadow WebView a current package with a version before the activity is built.
        ShadowWebView.setCurrentWebViewPackage(deviceWebView);
        // Stand-in for the store server: every https URL comes here
        store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store.createContext("/", exchange -> {
            requests++;
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            // A length of -1 sends no body, so a 404 carries only headers.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
            if (found) exchange.getResponseBody().write(APK);
            exchange.close();
        });
        store.start();
        // The JVM accepts a URL stream handler factory only once, so the property also marks that
        // the factory is already installed in an earlier test.
        if (System.getProperty("store.port") == null) {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws java.io.IOException {
                    // The port is read per connection, so each test's new server port is used.
                    // Returning null for other protocols keeps their default handlers.
                    return new URL("http", "127.0.0.1", Integer.getInteger("store.port"), url.getFile()).openConnection();
                }
            });
        }
        System.setProperty("store.port", String.valueOf(store.getAddress().getPort()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
    }

    @After
    public void stopStore() {
        store.stop(0);
    }

    @Test
    public void startLoadsDashboardAndRegistersNativeBridge() {
        assertEquals("https://store.example/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("WELRELOR_NATIVE"));
    }

    @Test
    public void reloadsOnlyAfterTenSecondsInBackground() {
        // The reload count adds up on the same WebView, so 0 then 1 shows that only the 10,000 ms
        // pause reloaded. The threshold includes exactly ten seconds.
        assertEquals(0, reloadsAfterBackground(9_999));
        assertEquals(1, reloadsAfterBackground(10_000));
    }

    @Test
    public void updateDownloadsApkAndOpensInstaller() throws Exception {
        update("https://store.example/app.apk");
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent install = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reads the installer's URI back through the content resolver to prove that the saved file
        // holds the served bytes.
        assertArrayEquals(APK, controller.get().getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void updateIgnoresOffSiteUrlsAndReportsFailedDownload() throws Exception {
        update(null);
        update("https://elsewhere.example/app.apk");
        update("https://store.example/missing.apk");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Echec de la mise a jour.", ShadowToast.getTextOfLatestToast());
        // Every https URL reaches this server, so one request means that the null and off-site
        // URLs were never fetched.
        assertEquals(1, requests);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    private int reloadsAfterBackground(long millis) {
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        controller.resume();
        // Runs whatever the resume posted before the reloads are counted.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getReloadInvocations();
    }

    private void update(String url) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("WELRELOR_NATIVE");
        bridge.getClass().getMethod("update", String.class).invoke(bridge, url);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 200 × 50 ms, about ten seconds. On timeout it returns quietly, and the
        // caller's assertions then fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
