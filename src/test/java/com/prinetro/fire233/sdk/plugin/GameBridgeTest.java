/*
 * Tests both directions of the JS bridge. Page-to-app calls go through JS API methods; app-to-page
 * events are set off by a key press, lifecycle changes and broadcasts. Each check reads the
 * JavaScript the activity last evaluated in the WebView. Failed page calls come back as
 * hdJsConn.callback with an error status, and app events arrive as hdJsConn.<event> calls that
 * carry a status and a message.
 */
package com.prinetro.fire233.sdk.plugin;

import static com.prinetro.fire233.sdk.GameSDKAndroidTest.jsApi;
import static com.prinetro.fire233.sdk.GameSDKAndroidTest.start;
import static com.prinetro.fire233.sdk.GameSDKAndroidTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.prinetro.fire233.sdk.GameSDKAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

// Page calls through the JS bridge, and the app's events as hdJsConn.* calls in the page.
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {

    @Test
    public void pageCallsReachTheirPluginOrAreAnsweredWithAnError() throws Exception {
        GameSDKAndroid activity = start();

        // A web URL is opened outside the app with ACTION_VIEW.
        jsApi(activity).goToUrl("https://d.gamehost.example/help");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://d.gamehost.example/help", intent.getDataString());
        // checkInterface lists the App plugin's actions as JSON, keyed by the plugin's name.
        assertEquals("{\"App\":[\"backToApp\",\"checkInterface\",\"goToUrl\",\"screenshot\",\"channelDataSend\",\"paySuccess\"]}",
                jsApi(activity).checkInterface());

        // This call ends in an error callback that names the plugin and the action.
        jsApi(activity).showLoginView();
        String js = webView(activity).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("hdJsConn.callback(") && js.contains("\"status\":\"error\"")
                && js.contains("Login.showLoginView"));

        // Makes Robolectric throw ActivityNotFoundException when no activity resolves an intent,
        // as a device would.
        shadowOf(activity.getApplication()).checkActivities(true);
        jsApi(activity).goToUrl("nosuchapp://open");
        js = webView(activity).getLastEvaluatedJavascript();
        // The exception's class name reaches the page inside the error message.
        assertTrue(js, js.contains("\"status\":\"error\"") && js.contains("App.goToUrl: android.content.ActivityNotFoundException"));
    }

    @Test
    public void appEventsReachThePage() {
        // Built without the launch intent and kept as a controller, so the test can drive pause,
        // resume and destroy.
        ActivityController<GameSDKAndroid> controller = Robolectric.buildActivity(GameSDKAndroid.class).setup();
        GameSDKAndroid activity = controller.get();

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back reaches the page as a success event with an empty message.
        assertEquals("hdJsConn.backButton({\"status\":\"success\",\"message\":\"\"})", webView(activity).getLastEvaluatedJavascript());

        controller.pause();
        assertTrue(webView(activity).getLastEvaluatedJavascript().startsWith("hdJsConn.pause("));
        controller.resume();
        assertTrue(webView(activity).getLastEvaluatedJavascript().startsWith("hdJsConn.resume("));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a connected Wi-Fi network, the next connectivity broadcast is reported as online
        // with the message "wifi".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so the looper is idled before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hdJsConn.online({\"status\":\"success\",\"message\":\"wifi\"})", webView(activity).getLastEvaluatedJavascript());

        // No active network is reported as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView(activity).getLastEvaluatedJavascript().startsWith("hdJsConn.offline("));

        // A phone-state broadcast with the ringing state becomes startCallButton.
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView(activity).getLastEvaluatedJavascript().startsWith("hdJsConn.startCallButton("));

        // Two receivers are registered while the activity runs, and none remain after it is
        // destroyed.
        assertEquals(2, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
