/*
 * Hosts the game in a single activity. onCreate copies game.properties from the assets into static
 * state: the micro client id, the report identity in ThirdDataReport, and the cache directory and
 * permission flag in GameCache. It then builds the WebView with its client, the JS bridge and the
 * plugin manager, and loads game_url last. After that, key presses, keyboard height changes,
 * rotation and lifecycle events go to every plugin through GamePluginManager, and plugin results
 * come back through sendPluginResult as script run in the page.
 */
package com.prinetro.fire233.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.tencent.smtt.sdk.WebView;
import com.prinetro.fire233.sdk.browser.base.GameWebViewDelegate;
import com.prinetro.fire233.sdk.browser.cache.GameCache;
import com.prinetro.fire233.sdk.browser.x5webview.GameX5WebViewClient;
import com.prinetro.fire233.sdk.plugin.GameAppPlugin;
import com.prinetro.fire233.sdk.plugin.GameExposedJsApi;
import com.prinetro.fire233.sdk.plugin.core.GameBridge;
import com.prinetro.fire233.sdk.plugin.core.GamePluginManager;
import com.prinetro.fire233.sdk.plugin.core.GamePluginResult;
import com.prinetro.fire233.sdk.plugin.ext.app.AppResult;
import com.prinetro.fire233.sdk.util.ThirdDataReport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

/**
 * 游戏容器: reads game.properties, shows the game page in the X5 WebView and hands its events to the plugins
 */
public class GameSDKAndroid extends Activity implements GameWebViewDelegate {
	public static final String SETTINGS = "game.properties";
	public static final String JS_INTERFACE_NAME = "GameJsApi";

	/**
	 * Package-visible and static, so the tests can set it. Each onCreate sets it from
	 * micro_client_game_id, and it is null when that entry is missing or the file fails to load.
	 */
	static String microClientGameId;

	private WebView mWebView;
	private GamePluginManager mPluginManager;
	/**
	 * Holds the last height posted to the plugins, so the layout listener posts only when the
	 * height changes.
	 */
	private int mKeyboardHeight = 0;

	public static String gethGameMicroClientGameId() {
		return microClientGameId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Properties settings = new Properties();
		// A missing or unreadable settings file is only logged. Every getProperty below then falls
		// back to its default, so the report fields stay "" and isNewPt is false.
		try {
			InputStream in = getAssets().open(SETTINGS);
			settings.load(in);
			in.close();
		} catch (IOException e) {
			Log.e("sss", "no " + SETTINGS, e);
		}
		microClientGameId = settings.getProperty("micro_client_game_id");
		ThirdDataReport.appId = settings.getProperty("app_id", "");
		ThirdDataReport.gameId = settings.getProperty("game_id", "");
		ThirdDataReport.adid = settings.getProperty("adid", "");
		ThirdDataReport.gameKey = settings.getProperty("game_key", "");
		ThirdDataReport.report_appid = settings.getProperty("report_appid", "");
		ThirdDataReport.report_appkey = settings.getProperty("report_appkey", "");
		ThirdDataReport.report_gameid = settings.getProperty("report_gameid", "");
		ThirdDataReport.report_gamekey = settings.getProperty("report_gamekey", "");
		ThirdDataReport.isNewPt = Boolean.parseBoolean(settings.getProperty("is_new_pt"));
		// GameCache needs this set: interceptRequest returns null while cacheDir is null.
		GameCache.cacheDir = getDir("gamecache", MODE_PRIVATE);

		// 存储权限 (截图)
		GameCache.hasPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		// The answer arrives later in onRequestPermissionsResult, and hasPermission stays false
		// until then.
		if (!GameCache.hasPermission) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new GameX5WebViewClient(this));
		// The manager exists before the bridge that wraps it. The App plugin is added before the
		// page loads, so the page's first calls can find it.
		mPluginManager = new GamePluginManager(this);
		mWebView.addJavascriptInterface(new GameExposedJsApi(new GameBridge(mPluginManager)), JS_INTERFACE_NAME);
		mPluginManager.addPlugin("App", new GameAppPlugin());
		setContentView(mWebView);

		// 键盘高度
		final View root = getWindow().getDecorView();
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				root.getWindowVisibleDisplayFrame(visible);
				// The part of the window below the visible frame is taken as the keyboard. For
				// example, a root 1920 high with a visible bottom of 1120 gives 800, and a closed
				// keyboard gives 0. max keeps the value from going negative.
				int height = Math.max(0, root.getHeight() - visible.bottom);
				if (height != mKeyboardHeight) {
					mKeyboardHeight = height;
					mPluginManager.postMessage(GameAppPlugin.POST_ACTION_KEYBOARD, String.valueOf(height));
				}
			}
		});

		// Loaded last, once the bridge, the plugin and the listener are all in place.
		mWebView.loadUrl(settings.getProperty("game_url"));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read, whatever the request code. An empty array, as from a
		// cancelled request, counts as denied.
		GameCache.hasPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, menu and search are consumed here (true) and reach only the plugins. Back goes out
		// as a posted result rather than a message.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mPluginManager.postResult(GameAppPlugin.POST_ACTION_BACK_BUTTON, new AppResult(AppResult.Status.SUCCESS, ""));
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			mPluginManager.postMessage(GameAppPlugin.POST_ACTION_MENU_BUTTON, null);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			mPluginManager.postMessage(GameAppPlugin.POST_ACTION_SEARCH, null);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Volume keys are reported but not consumed: they fall through to super.
			mPluginManager.postMessage(GameAppPlugin.POST_ACTION_VOLUME_BUTTON, keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down");
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mPluginManager.postMessage(GameAppPlugin.POST_ACTION_ROTATION,
				newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPluginManager.onResume(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPluginManager.onPause(false);
	}

	@Override
	protected void onDestroy() {
		// Plugins are destroyed before the WebView so their onDestroy can still reach it.
		mPluginManager.onDestroy();
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		Log.i("sss", "onPageStarted: " + url);
	}

	@Override
	public void onCloseApp() {
		finish();
	}

	@Override
	public void sendPluginResult(GamePluginResult result, String callback, String type) {
		// With type "1", callback names a page function: onPay gives
		// onPay({"status":"success","message":"ok"}). Any other type goes through
		// hdJsConn.callback, with the id quoted and escaped by JSONObject.quote.
		final String js = "1".equals(type) ? callback + "(" + result.toJSONString() + ")"
				: "hdJsConn.callback(" + JSONObject.quote(callback) + "," + result.toJSONString() + ")";
		// Posted to the UI thread because results can come from jsExecSync, which runs on the
		// caller's thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.evaluateJavascript(js, null);
			}
		});
	}
}
