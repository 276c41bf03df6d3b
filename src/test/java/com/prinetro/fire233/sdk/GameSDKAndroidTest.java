/*
 * Helpers shared by the other tests: start the activity, reach its WebView, that view's shadow,
 * its JS API object and its web client, and feed the client a request. A single test checks what a
 * fresh start loads.
 */
package com.prinetro.fire233.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.prinetro.fire233.sdk.plugin.GameExposedJsApi;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

// The start as Android does it: the launcher Activity built and resumed. The other tests start the app through start().
@RunWith(RobolectricTestRunner.class)
public class GameSDKAndroidTest {

    public static GameSDKAndroid start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prinetro.fire233.sdk");
        // setup() takes the activity through create, start and resume, so the WebView and its
        // client exist when this returns.
        return Robolectric.buildActivity(GameSDKAndroid.class, launcher).setup().get();
    }

    public static WebView view(GameSDKAndroid activity) {
        // Assumes the WebView is the first child of the content view; with any other layout this
        // cast fails.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static ShadowWebView webView(GameSDKAndroid activity) {
        return Shadows.shadowOf(view(activity));
    }

    public static GameExposedJsApi jsApi(GameSDKAndroid activity) {
        // Returns null if nothing is registered under that name; the cast fails if an object of
        // another type is registered there.
        return (GameExposedJsApi) webView(activity).getJavascriptInterface(GameSDKAndroid.JS_INTERFACE_NAME);
    }

    // A request as the engine hands it to the WebView's client.
    public static WebResourceRequest request(final String url) {
        // Only getUrl carries data; the other methods describe a plain sub-resource GET with no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }

    public static WebResourceResponse intercept(GameSDKAndroid activity, String url) {
        // Calls the client's hook directly, as the engine would; a null result means the client
        // did not answer the request itself.
        return webView(activity).getWebViewClient().shouldInterceptRequest(view(activity), request(url));
    }

    @Test
    public void startLoadsTheGamePageWithTheJsApi() {
        GameSDKAndroid activity = start();
        ShadowWebView webView = webView(activity);
        System.out.println("loaded: " + webView.getLastLoadedUrl());
        System.out.println("JS interface: " + GameSDKAndroid.JS_INTERFACE_NAME + " -> "
                + webView.getJavascriptInterface(GameSDKAndroid.JS_INTERFACE_NAME));

        assertEquals("https://d.gamehost.example/game/index.html", webView.getLastLoadedUrl());
        // The game id is read through a static getter, not from the activity instance.
        assertEquals("200186", GameSDKAndroid.gethGameMicroClientGameId());
        assertTrue(jsApi(activity) != null);
        assertTrue(webView.getWebViewClient() != null);
    }
}
