/*
 * Exercises the web client of a started activity: which links leave the app, how game files are
 * fetched from the network and kept in a cache, and how bundled assets are served once a game id
 * selects them. It also covers two static helpers, one for query parsing and one for fetching
 * JSON. MockWebServer plays the game host.
 */
package com.prinetro.fire233.sdk;

import static com.prinetro.fire233.sdk.GameSDKAndroidTest.intercept;
import static com.prinetro.fire233.sdk.GameSDKAndroidTest.start;
import static com.prinetro.fire233.sdk.GameSDKAndroidTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.prinetro.fire233.sdk.browser.x5webview.GameX5WebViewClient;

import java.io.InputStream;
import java.util.Scanner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The web client of a started app, given links and requests as the engine gives them.
@RunWith(RobolectricTestRunner.class)
public class GameX5WebViewClientTest {

    private static String read(WebResourceResponse response) {
        InputStream data = response.getData();
        // The "\A" delimiter makes the whole stream a single token; an empty body makes next()
        // throw.
        return new Scanner(data, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void deepLinksOpenOutsideOtherLinksLoadInTheView() {
        GameSDKAndroid activity = start();
        // Clears the activities started during launch, so the checks below see only those started
        // by the links.
        shadowOf(activity).clearNextStartedActivities();
        WebView view = GameSDKAndroidTest.view(activity);
        // A non-web scheme is claimed by the client (true) and opened with an ACTION_VIEW intent
        // that carries the link.
        assertTrue(webView(activity).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(webView(activity).getWebViewClient().shouldOverrideUrlLoading(view, "mqqopensdkapi://bizAgent/qm/qr?url=x"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        webView(activity).performSuccessfulPageLoadClientCallbacks();
        // A web link also returns true, but it loads in the same view and no other app is started.
        assertTrue(webView(activity).getWebViewClient().shouldOverrideUrlLoading(view, "https://d.gamehost.example/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://d.gamehost.example/next", webView(activity).getLastLoadedUrl());

        // Runs queued main-thread work before reading the last line logged under the tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onPageStarted: https://d.gamehost.example/next", ShadowLog.getLogsForTag("sss").get(ShadowLog.getLogsForTag("sss").size() - 1).msg);
    }

    @Test
    public void microClientGameFilesComeFromGameCache() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("var game = 200186;"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        GameSDKAndroid activity = start();

        // The first request for main.js reaches the server, and the server's body becomes the
        // response.
        assertEquals("var game = 200186;", read(intercept(activity, server.url("/game/main.js").toString())));
        // A 404 yields null, which leaves the request to the view.
        assertNull(intercept(activity, server.url("/game/gone.js").toString()));
        String cached = server.url("/game/main.js").toString();
        // With the server down the same URL still answers, and the request count of 2 shows the
        // answer came from the cache.
        server.shutdown();
        WebResourceResponse again = intercept(activity, cached);
        assertEquals("var game = 200186;", read(again));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void assetGameServesImagesAndScriptsFromAssets() {
        GameSDKAndroid activity = start();
        // Setting the game id to "1" makes the client serve these paths from the app's assets.
        GameSDKAndroid.microClientGameId = "1";

        // The query is ignored, so the lookup uses the path /game/logo.png.
        WebResourceResponse image = intercept(activity, "https://d.gamehost.example/game/logo.png?v=2");
        assertEquals("image/png", image.getMimeType());
        assertEquals("logo", read(image));
        WebResourceResponse script = intercept(activity, "https://d.gamehost.example/game/main.js");
        assertEquals("application/javascript", script.getMimeType());
        assertEquals("var game = 1;", read(script));
        assertEquals("application/octet-stream", intercept(activity, "https://d.gamehost.example/game/scene.modo").getMimeType());
        // A script with no matching asset gets no response.
        assertNull(intercept(activity, "https://d.gamehost.example/game/other.js"));
    }

    @Test
    public void getParameterAndLoadJSON() throws Exception {
        // Values are percent-decoded, so "x%3Dy" becomes "x=y".
        assertEquals("x=y", GameX5WebViewClient.getParameter("https://d.gamehost.example/p?a=1&b=x%3Dy").get("b"));
        assertTrue(GameX5WebViewClient.getParameter("https://d.gamehost.example/p").isEmpty());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"code\":0,\n\"order\":\"G1\"}"));
        server.start();
        // The line break in the body is gone, so lines are joined with no separator.
        assertEquals("{\"code\":0,\"order\":\"G1\"}", GameX5WebViewClient.loadJSON(server.url("/checkorder").toString()));
        server.shutdown();
        // A failed fetch returns the empty string instead of throwing.
        assertEquals("", GameX5WebViewClient.loadJSON(server.url("/checkorder").toString()));
    }
}
