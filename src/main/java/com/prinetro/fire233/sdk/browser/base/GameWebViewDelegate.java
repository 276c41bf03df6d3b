package com.prinetro.fire233.sdk.browser.base;

import android.app.Activity;
import android.graphics.Bitmap;

import com.prinetro.fire233.sdk.plugin.core.GamePluginResult;

/**
 * 游戏容器: the web client's delegate, and the plugins' activity and WebView
 */
public interface GameWebViewDelegate {

	Activity getActivity();

	void onPageStarted(String url, Bitmap favicon);

	// 关闭游戏
	void onCloseApp();

	/**
	 * Runs the result in the page: type "1" calls the page function named by callback,
	 * any other type answers the call whose callback id it is through hdJsConn.callback.
	 */
	void sendPluginResult(GamePluginResult result, String callback, String type);
}
